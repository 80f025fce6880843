/*
 * Mutable pair of int time points with setters, an in-place shift and a copying clone; the setters
 * accept any pair.
 */
package dataStructures;

/**
 * Closed range of time points [min, max]
 */
public class TimeInterval implements Cloneable {
    private int min;
    private int max;

    public TimeInterval() {
        this(0, 0);
    }

    public TimeInterval(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Moves both ends by the offset.
     */
    public void shift(int offset) {
        // Example: [2,5] shifted by 3 becomes [5,8]; a negative offset moves it earlier.
        min += offset;
        max += offset;
    }

    @Override
    public Object clone() {
        return new TimeInterval(min, max);
    }
}
