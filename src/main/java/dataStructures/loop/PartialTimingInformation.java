package dataStructures.loop;

/**
 * A busy block of a processor, given by its start relative to an offset and its length
 */
public class PartialTimingInformation {
    private final int start;
    private final int executionTime;

    public PartialTimingInformation(int start, int executionTime) {
        this.start = start;
        this.executionTime = executionTime;
    }

    /**
     * @return The start placed at the given offset
     */
    public int getStart(int offset) {
        return start + offset;
    }

    public int getExecutionTime() {
        return executionTime;
    }
}
