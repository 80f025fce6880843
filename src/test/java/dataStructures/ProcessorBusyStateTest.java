/*
 * Tests ProcessorBusyState: listing busy blocks from a start, checking and booking free time, and
 * stepping a progression point through gaps. The blocks helper prints each block as its start
 * relative to the given start plus its length.
 */
package dataStructures;

import static model.TestModel.actor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataStructures.loop.PartialTimingInformation;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import valriVex.ProcessorIdentifier;
import valriVex.ScheduledNode;

class ProcessorBusyStateTest {

    private static List<String> blocks(ProcessorBusyState state, int start) {
        return state.getBusyFrom(start).stream().map(it -> it.getStart(0) + "+" + it.getExecutionTime())
                .collect(Collectors.toList());
    }

    /** Busy [0,3) and [5,8): the gap (3,5). */
    private static ProcessorBusyState withGap() {
        ProcessorIdentifier processor = new ProcessorIdentifier("P", BigInteger.ZERO);
        return new ProcessorBusyState(List.of(new ScheduledNode(actor("B", 1, 3, "P", 0), processor, 5),
                new ScheduledNode(actor("A", 1, 3, "P", 0), processor, 0)));
    }

    @Test
    void busyBlocksFromAStart() {
        // Blocks come latest first, even though the fixture lists B before A. From 2 the block
        // [0,3) is trimmed to its last unit (0+1); from 4 it is gone.
        assertEquals(List.of("5+3", "0+3"), blocks(withGap(), 0));
        assertEquals(List.of("3+3", "0+1"), blocks(withGap(), 2));
        assertEquals(List.of("1+3"), blocks(withGap(), 4));
        assertEquals(List.of("0+2"), blocks(withGap(), 6));
        assertEquals(List.of(), blocks(withGap(), 8));
    }

    @Test
    void workFillsGapsBySplittingOrTrimming() {
        ProcessorBusyState state = withGap();
        assertTrue(state.schedulable(3, 2));
        // Two units from 4 would run into the block at 5; from 8 nothing follows, so length 5
        // fits.
        assertFalse(state.schedulable(4, 2));
        assertTrue(state.schedulable(8, 5));

        // Booking [4,5) touches [5,8) and merges into 4+4; booking [3,4) then closes the gap,
        // leaving one block 0+8.
        state.scheduled(4, 1);
        assertEquals(List.of("4+4", "0+3"), blocks(state, 0));
        state.scheduled(3, 1);
        assertEquals(List.of("0+8"), blocks(state, 0));

        ProcessorBusyState split = new ProcessorBusyState();
        split.scheduled(10, 2);
        split.scheduled(14, 2);
        split.scheduled(4, 2);
        assertEquals(List.of("14+2", "10+2", "4+2"), blocks(split, 0));
        // [6,10) joins 4+2 and 10+2 into [4,12); [0,3) stays apart because the next block starts
        // at 4.
        split.scheduled(6, 4);
        split.scheduled(0, 3);
        assertEquals(List.of("14+2", "4+8", "0+3"), blocks(split, 0));

        // Timings relative to an offset fit only where every block fits.
        assertTrue(split.schedulable(List.of(new PartialTimingInformation(0, 1)), 3));
        // At offset 3 the block [3,4) is free, but the second block lands on [5,6) inside [4,12).
        assertFalse(split.schedulable(List.of(new PartialTimingInformation(0, 1), new PartialTimingInformation(2, 1)), 3));
    }

    @Test
    void progressionStopsAtGapStartsThenAtTheEnd() {
        ProcessorBusyState state = withGap();
        assertEquals(3, state.earliestFree());
        assertEquals(3, state.earliestProgressionAfter(0));
        assertEquals(8, state.earliestProgressionAfter(4));
        // Past 4 the gap starting at 3 no longer counts, so both calls give 8 until
        // resetProgression.
        state.movePast(4);
        assertEquals(8, state.earliestFree());
        assertEquals(8, state.earliestProgressionAfter(0));
        state.resetProgression();
        assertEquals(3, state.earliestFree());
    }
}
