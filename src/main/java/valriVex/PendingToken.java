package valriVex;

import java.util.List;

import nortaVia.SchedulableNode;

/**
 * Source lists that a source node hands to a destination, delivered once their time is reached
 */
public class PendingToken {
    private final int time;
    private final SchedulableNode node;
    private final List<List<ScheduledNode>> sources;

    /**
     * @param time    Time at which the token is delivered
     * @param node    Source node that produced the token
     * @param sources One list of source nodes per destination run that the token allows
     */
    public PendingToken(int time, SchedulableNode node, List<List<ScheduledNode>> sources) {
        this.time = time;
        this.node = node;
        this.sources = sources;
    }

    public int getTime() {
        return time;
    }

    public SchedulableNode getNode() {
        return node;
    }

    public List<List<ScheduledNode>> getSources() {
        return sources;
    }
}
