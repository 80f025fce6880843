package valriVex;

import java.util.ArrayList;
import java.util.List;

import nortaVia.SchedulableNode;

/**
 * Outgoing edge of a source node that turns its finished runs into source lists for the destination
 */
public class ForwardConnection {
    private final SchedulableNode source;
    private final SchedulableNode destination;

    /**
     * Number of passForward calls the source makes in one schedule
     */
    private final int passedForwardCount;

    /**
     * Number of source lists the destination takes in one schedule
     */
    private final int incomingCount;

    private boolean feedbackArc = false;
    private int passedCount = 0;
    private int releasedCount = 0;
    private List<ScheduledNode> keptNodes = new ArrayList<>();

    public ForwardConnection(SchedulableNode source, SchedulableNode destination, int passedForwardCount,
                             int incomingCount) {
        this.source = source;
        this.destination = destination;
        this.passedForwardCount = passedForwardCount;
        this.incomingCount = incomingCount;
    }

    /**
     * Keeps the node and releases the source lists that the calls so far allow, floor(n * incomingCount /
     * passedForwardCount) in all. Example: 2 calls for 1 destination run release one list holding both nodes
     * on the second call; 1 call for 3 runs releases three lists at once.
     *
     * @param time Time at which the released lists reach the destination
     * @param node Scheduled run of the source
     */
    public void passForward(int time, ScheduledNode node) {
        passedCount++;
        keptNodes.add(node);
        int allowed = passedCount * incomingCount / passedForwardCount;
        if (allowed <= releasedCount) {
            return;
        }
        List<List<ScheduledNode>> lists = new ArrayList<>();
        for (; releasedCount < allowed; releasedCount++) {
            lists.add(new ArrayList<>(keptNodes));
        }
        destination.scheduleToken(new PendingToken(time, source, lists));
        keptNodes = new ArrayList<>();
    }

    public void setFeedbackArc(boolean feedbackArc) {
        this.feedbackArc = feedbackArc;
    }

    /**
     * @return false for a feedback arc, which starts with initial tokens
     */
    public boolean isTrueDestination() {
        return !feedbackArc;
    }

    public SchedulableNode getDestination() {
        return destination;
    }

    /**
     * Forgets the count and the kept nodes for a new schedule.
     */
    public void clear() {
        passedCount = 0;
        releasedCount = 0;
        keptNodes = new ArrayList<>();
    }
}
