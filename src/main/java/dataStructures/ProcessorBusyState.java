package dataStructures;

import dataStructures.loop.PartialTimingInformation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valriVex.ScheduledNode;

/**
 * Tracks one processor's occupancy as busy time up to finalBusyTime, with free gaps listed before
 * it. The gaps stay in start order: they are built in time order, new trailing gaps are appended,
 * and split remainders go right after the gap they came from.
 */
public class ProcessorBusyState {
    private List<NonBusyInterval> nonBusyIntervals = new ArrayList<>();
    private int finalBusyTime = 0;
    private int progressedTo = 0;
    private int usedScheduleTime = 0;

    public ProcessorBusyState(){

    }

    /**
     * Copies the nodes, sorts them by start and records each gap between one node's end and the
     * next start. Example: nodes [0,3) and [5,8) give the gap (3,5) and finalBusyTime 8; an empty
     * list gives no gaps and 0.
     */
    public ProcessorBusyState(List<ScheduledNode> schedule) {
        List<ScheduledNode> predefinedBusyState = new ArrayList<>();
        predefinedBusyState.addAll(schedule);
        predefinedBusyState.sort(Comparator.comparing(ScheduledNode::getFixedStartTime));
        int end = 0;
        for (ScheduledNode scheduled: predefinedBusyState){
            // A node starting exactly where the previous one ended leaves no gap, and so does a
            // first node at 0.
            if (scheduled.getFixedStartTime() != end){
                nonBusyIntervals.add(new NonBusyInterval(end, scheduled.getFixedStartTime()));
            }
            end = scheduled.getFixedEndTime();
        }
        finalBusyTime = end;
    }

    /**
     * usedScheduleTime grows by length on every call, whichever branch places the work.
     */
    public void scheduled(int schedulableTime, int length){
        usedScheduleTime += length;
        // A start at or before finalBusyTime goes to the gap search. If no gap fits,
        // updateInterval extends finalBusyTime by length.
        if (finalBusyTime < schedulableTime){
            // The idle span between the old end and the new start becomes a gap. Appending it last
            // keeps the list in start order.
            nonBusyIntervals.add(new NonBusyInterval(finalBusyTime, schedulableTime));
            finalBusyTime = schedulableTime + length;
        } else {
            // Takes the first gap in list order whose end lies at least length past
            // schedulableTime.
            NonBusyInterval intervalToUse = nonBusyIntervals.stream().filter(it -> it.end - schedulableTime >= length).findFirst().orElse(null);
            updateInterval(intervalToUse, schedulableTime, length);
        }
    }

    public boolean schedulable(List<PartialTimingInformation> timingInfo, int currentTime){
        return timingInfo.stream().allMatch(partialTiming -> processorFreeAt(partialTiming, currentTime));
    }

    /**
     * True when the work starts at or after finalBusyTime, or when one gap covers the whole span
     * from time to time+length.
     */
    public boolean schedulable(int time, int length) {
        if (finalBusyTime <= time){
            return true;
        }
        NonBusyInterval usableInterval = nonBusyIntervals.stream().filter(it -> it.start <= time && it.end >= time+length).findFirst().orElse(null);
        if (usableInterval != null){
            return true;
        }
        return false;
    }

    private boolean processorFreeAt(PartialTimingInformation timing, int offset){
        return schedulable(timing.getStart(offset), timing.getExecutionTime());
    }

    /**
     * A null interval means the work goes after finalBusyTime. Otherwise the gap is removed on an
     * exact length match, trimmed on the matching side, or split in two around the work.
     */
    private void updateInterval(NonBusyInterval intervalToUse, int time, int length) {
        if (intervalToUse == null) {
            finalBusyTime += length;
            return;
        }

        if (intervalToUse.getLength() == length){
            nonBusyIntervals.remove(intervalToUse);
        } else if (intervalToUse.start == time){
            intervalToUse.start = intervalToUse.start + length;
        } else if (intervalToUse.end == time + length){
            intervalToUse.end = intervalToUse.end - length;
        } else {
            NonBusyInterval intervalAdded = new NonBusyInterval(time + length, intervalToUse.end);
            // Inserting right after the original keeps the gaps in start order.
            nonBusyIntervals.add(nonBusyIntervals.indexOf(intervalToUse)+1, intervalAdded);
            intervalToUse.end = time;
        }
    }

    /**
     * Begins with the later of finalBusyTime and progressedTo, and the first gap starting at or
     * after progressedTo replaces it. AtomicInteger only serves as a mutable holder the lambda can
     * write.
     */
    public int earliestFree(){
        AtomicInteger result = new AtomicInteger(Math.max(finalBusyTime, progressedTo));
        if (!nonBusyIntervals.isEmpty()) {
            nonBusyIntervals.stream().filter(it -> it.start >= progressedTo).findFirst().ifPresent(it -> result.set(it.start));
        }
        return result.get();
    }

    public int earliestProgressionAfter(int time) {
        int borderline = Math.max(time, progressedTo);
        // Because gaps are in start order, the last one shows whether any gap starts at or after
        // borderline, so the orElseThrow below cannot fire.
        if (nonBusyIntervals.isEmpty() || nonBusyIntervals.get(nonBusyIntervals.size() - 1).start < borderline) {
            return Math.max(finalBusyTime, borderline);
        } else {
            return nonBusyIntervals.stream().filter(it -> it.start >= borderline).findFirst().orElseThrow(IllegalStateException::new).start;
        }
    }

    public void movePast(int time) {
        progressedTo = time;
    }

    public void resetProgression() {
        progressedTo = 0;
    }

    /**
     * Returns the busy blocks from start up to finalBusyTime as (offset from start, length),
     * latest block first. Example: gap (3,5), finalBusyTime 8 and start 0 give [(5,3),(0,3)].
     */
    public List<PartialTimingInformation> getBusyFrom(int start) {
        List<PartialTimingInformation> resultTimings = new ArrayList<>();
        if (start >= finalBusyTime) {
            // If the processor is completely free return the emtpy result.
            return resultTimings;
        }
        if (nonBusyIntervals.isEmpty()) {
            // If the processor has no break at all return (0, finalBusyTime - start).
            resultTimings.add(new PartialTimingInformation(0, finalBusyTime - start));
            return resultTimings;
        }
        // Since we have >=1 nonBusyIntervals as well as finalBusytime > startTime, we rember the index of the last
        // element in nonBusyIntervals. Also remember the current final end and start of the still busy executions.
        // THe start can be shifted forward if we encounter a free interval that starts before our target start.
        int index = nonBusyIntervals.size() -1;
        int lastEnd = finalBusyTime;
        int lastStart = start;
        while (index >= 0){
            NonBusyInterval current = nonBusyIntervals.get(index);
            // To calculate the block preceding the current non Busy Intervall we need the targetStart, the interval
            // start and the finalEnd.
            if (current.start <= start){
                // If we hit targetStart we have to restrict next block, we set lastStart to current.end as the
                // start of the remaining block, but never before targetStart.
                lastStart = Math.max(current.end, start);
                index--;
                break;
            }
            // Else we calculate block between current.end and lastEnd since this is completely busy.
            resultTimings.add(new PartialTimingInformation(current.end-start, lastEnd - current.end));
            lastEnd = current.start;
            index--;
        }
        if (lastEnd > lastStart){
            // Add the remaining block if lastEnd > lastStart
            resultTimings.add(new PartialTimingInformation(lastStart-start, lastEnd - lastStart));
        }
        return resultTimings;
    }

    private class NonBusyInterval {
        private int start;
        private int end;

        public NonBusyInterval(int start, int end){
            this.start = start;
            this.end = end;
        }

        public int getLength(){
            return end-start;
        }
    }

    /**
     * This is floating division, so a zero divisor gives NaN or Infinity rather than an exception.
     */
    public double getUtilization(int time){
        return (double)usedScheduleTime / Math.max(finalBusyTime, time);
    }
}
