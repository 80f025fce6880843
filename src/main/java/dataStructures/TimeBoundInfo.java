package dataStructures;

/**
 * The start, end and execution time bounds of a scheduled node
 */
public class TimeBoundInfo {
    public TimeInterval startTimeBound;
    public TimeInterval endTimeBound;
    public TimeInterval execTimeBound;
}
