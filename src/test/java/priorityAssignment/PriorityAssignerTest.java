/*
 * Checks PriorityAssigner.calculate on hand-built SchedulableNodes. Each gets a priority array
 * from its execution time, one entry per run as Short's three entries show, and populateEdgeInfo
 * runs on every node against the full map before calculate.
 */
package priorityAssignment;

import static model.TestModel.actor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.app.Actor;
import model.app.Channel;
import model.app.Port;

import nortaVia.SchedulableNode;

import org.junit.jupiter.api.Test;

class PriorityAssignerTest {

    @Test
    void eachRunGetsItsLatestStartOnTheCriticalPath() {
        Actor head = actor("Head", 1, 2, "P", 0);
        Actor tail = actor("Tail", 1, 5, "P", 0);
        Actor shortOne = actor("Short", 3, 1, "P", 0);
        new Channel(head, tail, new Port(1), 0);
        // The feedback arc back to Head ends the walk.
        new Channel(tail, head, new Port(1), 1);
        Map<Actor, SchedulableNode> nodes = new HashMap<>();
        Map.of(head, 2, tail, 5, shortOne, 1).forEach((actor, execTime) -> {
            nodes.put(actor, new SchedulableNode(actor));
            nodes.get(actor).initializePriorityArray(execTime);
        });
        // Edge info needs the complete map, so it is filled only after every node exists.
        nodes.values().forEach(it -> it.populateEdgeInfo(nodes));

        PriorityAssigner.calculate(nodes.values());

        // The critical path Head -> Tail is 7 long.
        assertArrayEquals(new int[] {0}, nodes.get(head).getPriorityArray());
        assertArrayEquals(new int[] {2}, nodes.get(tail).getPriorityArray());
        // Tail's 2 is 7 minus its 5; Short's entries are 7 minus 1, 2 and 3 unit runs.
        assertArrayEquals(new int[] {6, 5, 4}, nodes.get(shortOne).getPriorityArray());
    }
}
