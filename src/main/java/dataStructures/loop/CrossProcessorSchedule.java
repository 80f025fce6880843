package dataStructures.loop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import valriVex.ScheduledNode;

import nortaVia.ProcessorSchedule;

/**
 * One or more iterations of a loop body, back to back, as one slot per processor. Times are relative
 * to the start of the schedule.
 */
public class CrossProcessorSchedule {
    private final List<List<ScheduledNode>> slots = new ArrayList<>();
    private final List<List<PartialTimingInformation>> timeInfo = new ArrayList<>();
    private final List<ScheduledNode> entryNodes = new ArrayList<>();
    private final List<ScheduledNode> exitNodes = new ArrayList<>();
    private int executionTime = 0;

    /**
     * Records one iteration: a slot per processor, in list order, with clones of its scheduled nodes
     * moved by -base.
     *
     * @param processors    Processors of the iteration, unused ones included
     * @param base          Earliest start of the iteration
     * @param exitNodeNames Names of the nodes that hand tokens out of the loop body
     */
    public CrossProcessorSchedule(List<ProcessorSchedule> processors, int base, List<String> exitNodeNames) {
        for (ProcessorSchedule processor : processors) {
            List<ScheduledNode> slot = new ArrayList<>();
            List<PartialTimingInformation> timings = new ArrayList<>();
            for (ScheduledNode node : processor.getSchedule()) {
                ScheduledNode copy = (ScheduledNode) node.clone();
                copy.shift(-base);
                slot.add(copy);
                timings.add(new PartialTimingInformation(copy.getFixedStartTime(), copy.getFixedExecTime()));
                // A node without sources inside the iteration takes the sources of the loop.
                if (node.getSrcNodes().isEmpty()) {
                    entryNodes.add(copy);
                }
                if (exitNodeNames.contains(copy.getName())) {
                    exitNodes.add(copy);
                }
                executionTime = Math.max(executionTime, copy.getFixedEndTime());
            }
            slots.add(slot);
            timeInfo.add(timings);
        }
    }

    /**
     * Puts the parts back to back: each part starts where the execution times before it end. The
     * nodes are copied, so this schedule shares no node with its parts.
     */
    public CrossProcessorSchedule(CrossProcessorSchedule... parts) {
        for (CrossProcessorSchedule part : parts) {
            Map<ScheduledNode, ScheduledNode> copies = new IdentityHashMap<>();
            for (int i = 0; i < part.slots.size(); i++) {
                if (slots.size() == i) {
                    slots.add(new ArrayList<>());
                    timeInfo.add(new ArrayList<>());
                }
                for (ScheduledNode node : part.slots.get(i)) {
                    ScheduledNode copy = (ScheduledNode) node.clone();
                    copy.shift(executionTime);
                    copies.put(node, copy);
                    slots.get(i).add(copy);
                }
                for (PartialTimingInformation timing : part.timeInfo.get(i)) {
                    timeInfo.get(i).add(new PartialTimingInformation(timing.getStart(executionTime),
                            timing.getExecutionTime()));
                }
            }
            part.entryNodes.forEach(it -> entryNodes.add(copies.get(it)));
            part.exitNodes.forEach(it -> exitNodes.add(copies.get(it)));
            executionTime += part.executionTime;
        }
    }

    public List<ScheduledNode> getEntryNodes() {
        return entryNodes;
    }

    public List<ScheduledNode> getExitNodes() {
        return exitNodes;
    }

    public int getExecutionTime() {
        return executionTime;
    }

    /**
     * @return The busy blocks of the slot, empty past the last slot
     */
    public List<PartialTimingInformation> getTimeInfo(int slot) {
        return slot < timeInfo.size() ? timeInfo.get(slot) : new ArrayList<>();
    }

    /**
     * Moves the nodes of the slot by the given time; empty past the last slot.
     *
     * @return The moved nodes, the same objects as the entry and exit nodes
     */
    public List<ScheduledNode> getTimedSchedule(int time, int slot) {
        if (slot >= slots.size()) {
            return new ArrayList<>();
        }
        slots.get(slot).forEach(it -> it.shift(time));
        return new ArrayList<>(slots.get(slot));
    }

    /**
     * @return true if the busy blocks of slot i fit on processor i at the given time
     */
    public boolean schedulableOn(List<ProcessorSchedule> processors, int time) {
        return IntStream.range(0, processors.size())
                .allMatch(i -> processors.get(i).schedulable(getTimeInfo(i), time));
    }

    /**
     * Merges the busy blocks of each slot that touch. Example: (0,2) and (2,3) become (0,5).
     */
    public void simplify() {
        for (int i = 0; i < timeInfo.size(); i++) {
            List<PartialTimingInformation> sorted = new ArrayList<>(timeInfo.get(i));
            sorted.sort(Comparator.comparingInt(it -> it.getStart(0)));
            List<PartialTimingInformation> merged = new ArrayList<>();
            for (PartialTimingInformation timing : sorted) {
                int last = merged.size() - 1;
                PartialTimingInformation previous = last >= 0 ? merged.get(last) : null;
                // The previous block ends where this one starts.
                if (previous != null && previous.getStart(0) + previous.getExecutionTime() == timing.getStart(0)) {
                    merged.set(last, new PartialTimingInformation(previous.getStart(0),
                            previous.getExecutionTime() + timing.getExecutionTime()));
                } else {
                    merged.add(timing);
                }
            }
            timeInfo.set(i, merged);
        }
    }

    /**
     * Per slot, the node names with their relative start and end.
     */
    private List<List<String>> layout() {
        return slots.stream().map(slot -> slot.stream()
                        .map(it -> it.getName() + "@" + it.getFixedStartTime() + "-" + it.getFixedEndTime())
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CrossProcessorSchedule && layout().equals(((CrossProcessorSchedule) o).layout());
    }

    @Override
    public int hashCode() {
        return layout().hashCode();
    }
}
