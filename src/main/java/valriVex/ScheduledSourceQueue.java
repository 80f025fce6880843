package valriVex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Queue of source lists of one incoming edge, one list per destination run
 */
public class ScheduledSourceQueue {
    private final LinkedList<List<ScheduledNode>> sources = new LinkedList<>();

    /**
     * Number of runs that the initial tokens serve
     */
    private int feedbackCount = 0;

    public void setHasFeedback(int feedbackCount) {
        this.feedbackCount = feedbackCount;
    }

    /**
     * Empties the queue and puts in one empty list per run that the initial tokens serve.
     */
    public void initializeWithTokens() {
        sources.clear();
        for (int i = 0; i < feedbackCount; i++) {
            sources.add(new ArrayList<>());
        }
    }

    public void addAll(List<List<ScheduledNode>> sourceLists) {
        sources.addAll(sourceLists);
    }

    public boolean hasSourcesAvailable() {
        return !sources.isEmpty();
    }

    /**
     * Takes the first list and adds its nodes to the sources of the given node; nothing when empty.
     */
    public void assignSources(ScheduledNode node) {
        if (!sources.isEmpty()) {
            node.getSrcNodes().addAll(sources.poll());
        }
    }

    public boolean isFeedback() {
        return feedbackCount > 0;
    }

    /**
     * Drops the lists left over.
     */
    public void finish() {
        sources.clear();
    }
}
