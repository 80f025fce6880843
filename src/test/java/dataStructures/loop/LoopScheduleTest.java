/*
 * Tests the loop schedule types on one-processor iterations that iteration() builds from
 * unit-length actors. CombinedLoopSchedule is checked for the order in which it strings iterations
 * together and for its length. A fresh copy is placed at an offset onto a processor through
 * fixProcessors and then schedule. CrossProcessorSchedule equality, RepeatedCrossProcessorSchedule
 * composition and simplify are checked on the same small iterations.
 */
package dataStructures.loop;

import static model.TestModel.actor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nortaVia.ProcessorSchedule;

import org.junit.jupiter.api.Test;

import valriVex.ScheduledNode;

class LoopScheduleTest {

    /** One iteration on one processor: each name runs for 1 at the given start. */
    private static CrossProcessorSchedule iteration(int base, Object... nameAndStart) {
        ProcessorSchedule processor = new ProcessorSchedule("P", BigInteger.ZERO);
        // Each pair in nameAndStart adds a node of execution time 1 at that start on P0, so the
        // array needs an even length with Integer starts.
        for (int i = 0; i < nameAndStart.length; i += 2)
            processor.getSchedule().add(new ScheduledNode(actor((String) nameAndStart[i], 1, 1, "P", 0),
                    processor.getProcessorInfo(), (Integer) nameAndStart[i + 1]));
        // The exit nodes read later are the X runs, the name given here.
        return new CrossProcessorSchedule(List.of(processor), base, List.of("X"));
    }

    private static List<String> timings(CrossProcessorSchedule schedule) {
        // Renders each interval of processor index 0 as start plus duration, for example "2+1".
        return schedule.getTimeInfo(0).stream().map(it -> it.getStart(0) + "+" + it.getExecutionTime())
                .collect(Collectors.toList());
    }

    @Test
    void combinedScheduleRunsPreRepeatedAndLeftOverIterations() {
        List<CrossProcessorSchedule> iterations = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            iterations.add(iteration(0, "I" + i, 0));
        // With arguments 2 and 10 the expected list runs I0 and I1 once and then cycles I2 to I4
        // until ten unit runs are listed.
        CombinedLoopSchedule combined = new CombinedLoopSchedule(iterations, 2, 10, List.of());

        assertEquals(List.of("I0", "I1", "I2", "I3", "I4", "I2", "I3", "I4", "I2", "I3"),
                combined.getEntryNodes().stream().map(ScheduledNode::getName).collect(Collectors.toList()));
        assertEquals(10, combined.getExecutionTime());

        ProcessorSchedule processor = new ProcessorSchedule("P", BigInteger.ONE);
        combined.fixProcessors(List.of(processor));
        // Placing at 5 puts the ten runs at 5 to 14, so the processor ends at 15.
        CrossProcessorSchedule placed = combined.schedule(5);
        assertEquals(15, processor.getEndTime());
        assertEquals(placed.getEntryNodes(), processor.getSchedule());
        assertEquals(processor.getProcessorInfo(), processor.getSchedule().get(0).getScheduledProcessor());
        // The placed copy is fresh: the combined schedule still starts at 0.
        assertEquals(14, combined.schedule(5).getEntryNodes().get(9).getFixedStartTime());
    }

    @Test
    void partsComposeBackToBackAndEqualityIsRelative() {
        CrossProcessorSchedule first = iteration(3, "A", 3, "X", 4);
        // Equal because every start matches relative to the base: A at the base, X one unit later.
        assertEquals(first, iteration(7, "A", 7, "X", 8));
        assertEquals(first.hashCode(), iteration(7, "A", 7, "X", 8).hashCode());
        assertNotEquals(first, iteration(7, "A", 7, "X", 9));
        assertNotEquals(first, iteration(7, "X", 7, "A", 8));

        CrossProcessorSchedule twice = new RepeatedCrossProcessorSchedule(2, first);
        assertEquals(4, twice.getExecutionTime());
        // The copy of first starts at 0 though its base was 3.
        assertEquals(List.of("0+1", "1+1", "2+1", "3+1"), timings(twice));
        assertEquals(List.of(1, 3), twice.getExitNodes().stream().map(ScheduledNode::getFixedStartTime)
                .collect(Collectors.toList()));
        assertEquals(List.of(), twice.getTimeInfo(1));

        twice.simplify();
        // The four touching unit intervals merge into one; gapped keeps its two because of the gap
        // at 1.
        assertEquals(List.of("0+4"), timings(twice));
        CrossProcessorSchedule gapped = iteration(0, "A", 0, "X", 2);
        gapped.simplify();
        assertEquals(List.of("0+1", "2+1"), timings(gapped));
    }
}
