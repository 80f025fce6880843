/*
 * Folds a loop's per-iteration cross-processor schedules into one schedule that covers every loop
 * iteration. That schedule is an optional prefix, a repeated block and an optional tail, and it is
 * placed onto a list of processor schedules. fixProcessors must be called before isSchedulable or
 * schedule, because both read the processor list it stores.
 */
package dataStructures.loop;

import java.util.Arrays;
import java.util.List;

import valriVex.ProcessorIdentifier;
import valriVex.ScheduledNode;

import nortaVia.ProcessorSchedule;

public class CombinedLoopSchedule {
    private CrossProcessorSchedule combinedLoopSchedule;
    private List<ProcessorSchedule> processorReferences;

    /**
     * Iterations before repetitionIndex form the prefix, the rest form the block repeated to fill
     * loopCount, and leftover iterations reuse the start of that block. Example: 5 schedules,
     * repetitionIndex 1 and loopCount 10 give a prefix of 1, a block of 4 repeated 9/4 = 2 times
     * and 9%4 = 1 leftover, so 1+8+1 = 10 iterations.
     */
    public CombinedLoopSchedule(List<CrossProcessorSchedule> iterationSchedules, int repetitionIndex, int loopCount,
                                List<ProcessorIdentifier> fixedProcessorNames) {
        int size = iterationSchedules.size();
        CrossProcessorSchedule[] itrerationSchedulesArray = iterationSchedules.toArray(new CrossProcessorSchedule[size]);
        CrossProcessorSchedule[] preRepSchedules = Arrays.copyOfRange(itrerationSchedulesArray, 0, repetitionIndex);
        CrossProcessorSchedule[] repeatedSchedule = Arrays.copyOfRange(itrerationSchedulesArray, repetitionIndex, size);
        int repeatCount = (loopCount - repetitionIndex) / repeatedSchedule.length;
        int leftOver = (loopCount - preRepSchedules.length) % repeatedSchedule.length;
        CrossProcessorSchedule[] postRepSchedules = Arrays.copyOfRange(itrerationSchedulesArray, repetitionIndex, repetitionIndex + leftOver);

        combinedLoopSchedule = new RepeatedCrossProcessorSchedule(repeatCount, repeatedSchedule);
        // The prefix is chained before the repeated block and the tail after it, and each is added
        // only when it is non-empty.
        if (preRepSchedules.length > 0) {
            CrossProcessorSchedule preRepSchedule = new CrossProcessorSchedule(preRepSchedules);
            combinedLoopSchedule = new CrossProcessorSchedule(preRepSchedule, combinedLoopSchedule);
        }
        if (postRepSchedules.length > 0) {
            CrossProcessorSchedule afterRepMapping = new CrossProcessorSchedule(postRepSchedules);
            combinedLoopSchedule = new CrossProcessorSchedule(combinedLoopSchedule, afterRepMapping);
        }
    }

    public void fixProcessors(List<ProcessorSchedule> processors) {
        this.processorReferences = processors;
    }

    public List<ScheduledNode> getExitNodes() {
        return combinedLoopSchedule.getExitNodes();
    }

    public List<ScheduledNode> getEntryNodes() {
        return combinedLoopSchedule.getEntryNodes();
    }

    public int getExecutionTime() {
        return combinedLoopSchedule.getExecutionTime();
    }

    public boolean isSchedulable(int time) {
        return combinedLoopSchedule.schedulableOn(processorReferences, time);
    }

    /**
     * Each processor's position in the list picks its slice of the wrapped schedule at the given
     * time. The nodes are tagged with that processor and appended to its schedule, and its busy
     * state is updated from the same slice.
     */
    public CrossProcessorSchedule schedule(int time) {
        CrossProcessorSchedule clonedSchedule = new RepeatedCrossProcessorSchedule(1, combinedLoopSchedule);
        for (ProcessorSchedule processor: processorReferences) {
            List<ScheduledNode> scheduledOnProc = clonedSchedule.getTimedSchedule(time, processorReferences.indexOf(processor));
            scheduledOnProc.forEach(it -> it.setScheduledProcessor(processor.getProcessorInfo()));
            processor.getSchedule().addAll(scheduledOnProc);
            processor.updateBusyState(time, clonedSchedule.getTimeInfo(processorReferences.indexOf(processor)));
        }
        return clonedSchedule;
    }
}
