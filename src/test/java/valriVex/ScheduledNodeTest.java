/*
 * Checks ScheduledNode's time bounds: fillStartEndRange derives the start and end bounds from the
 * sources' end bounds, shiftBounds moves both, addExecTimeBound adds another node's execution
 * range, and clone copies the bounds instead of sharing them.
 */
package valriVex;

import static model.TestModel.actor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import dataStructures.TimeInterval;

import java.math.BigInteger;
import java.util.List;

import model.app.Actor;

import org.junit.jupiter.api.Test;

class ScheduledNodeTest {
    private final ProcessorIdentifier processor = new ProcessorIdentifier("P", BigInteger.ZERO);

    private ScheduledNode node(int min, int max) {
        Actor actor = actor("N", 1, min, "P", 0);
        actor.setMaxExecTime("P", max);
        actor.setCommTime(1);
        // Every node gets communication time 1 and the fixed start 10.
        return new ScheduledNode(actor, processor, 10);
    }

    private static void assertBound(int min, int max, TimeInterval bound) {
        assertEquals(List.of(min, max), List.of(bound.getMin(), bound.getMax()));
    }

    @Test
    void boundsFollowTheSourcesAndShift() {
        ScheduledNode first = node(1, 1);
        first.getEndTimeBound().setMin(4);
        first.getEndTimeBound().setMax(6);
        ScheduledNode second = node(1, 1);
        second.getEndTimeBound().setMin(5);
        second.getEndTimeBound().setMax(9);
        ScheduledNode node = node(2, 3);
        node.getSrcNodes().addAll(List.of(first, second));

        // The fixed duration is the execution time plus the communication time.
        assertEquals(3, node.getFixedExecTime());
        node.fillStartEndRange();
        // The start bound takes the latest source end: max(4, 5) = 5 and max(6, 9) = 9; adding
        // execution 2 and 3 gives the end 7 to 12, without the communication time.
        assertBound(5, 9, node.getStartTimeBound());
        assertBound(7, 12, node.getEndTimeBound());

        node.shiftBounds(-5);
        assertBound(0, 4, node.getStartTimeBound());
        assertBound(2, 7, node.getEndTimeBound());
        // Shifting moves only the bounds; the fixed start stays at 10.
        assertEquals(10, node.getFixedStartTime());

        ScheduledNode copy = (ScheduledNode) node.clone();
        node.addExecTimeBound(node(1, 4));
        // Adds the other node's range: 2 + 1 = 3 and 3 + 4 = 7.
        assertEquals(List.of(3, 7), List.of(node.getMinExecTime(), node.getMaxExecTime()));
        // The clone keeps its own copies of the bounds.
        assertEquals(List.of(2, 3), List.of(copy.getMinExecTime(), copy.getMaxExecTime()));
        assertNotSame(node.getStartTimeBound(), copy.getStartTimeBound());
        assertBound(0, 4, copy.getStartTimeBound());
        // The clone's fixed end is its start 10 plus the fixed duration 3.
        assertEquals(List.of(10, 13), List.of(copy.getFixedStartTime(), copy.getFixedEndTime()));
    }
}
