/*
 * Schedules graphs that hold a composite loop actor through Scheduler, with a prepared
 * CompositeSchedulableNode handed in for the loop. The tests check on which processors each
 * iteration's body runs and how its nodes link to the outer actors. The schedule helper also
 * checks that no two nodes overlap on any processor. Nested loops find their inner node through a
 * map from the inner loop's name to its knowledge-base key, so the inner node is built before the
 * outer one.
 */
package nortaVia;

import static model.TestModel.actor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static nortaVia.SchedulerTest.names;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import loop.CompositeNodeKeyUtil;

import model.app.Actor;
import model.app.Channel;
import model.app.Port;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;
import model.architecture.Pool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import valriVex.ScheduledNode;

/**
 * Ten seconds per test, on a separate thread, so a schedule that never finishes still fails.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CompositeSchedulableNodeTest {
    private final SADFSet sadfSet = new SADFSet(new GenericArch(List.of(new Pool("P", 3))));

    private Actor loopActor(String name, int loopCount, List<Actor> body, int... processors) {
        Actor loop = actor(name, 1, 0, "P", processors);
        loop.setComposite(true);
        sadfSet.getSadfgs().put(name, new SADF(List.of(new SDFGraph(body))));
        // The iteration count is kept by loop name next to the body.
        sadfSet.getTaskGraphInfo().getLoopCounts().put(name, loopCount);
        return loop;
    }

    private Map<Integer, ProcessorSchedule> schedule(List<Actor> actors, Actor loop, CompositeSchedulableNode node) {
        // The map makes the scheduler use node for loop; false gives the priority order
        // SchedulerTest calls computed.
        Scheduler scheduler = new Scheduler(actors, sadfSet.getArch(), false, Map.of(loop, node));
        scheduler.makeSchedule();
        Map<Integer, ProcessorSchedule> schedule = scheduler.getSchedule();
        // No two nodes overlap on a processor.
        schedule.values().forEach(processor -> {
            // Sorting by start reduces the overlap check to neighbours: each node must end no
            // later than the next one starts.
            List<ScheduledNode> nodes = processor.getSchedule().stream()
                    .sorted(Comparator.comparingInt(ScheduledNode::getFixedStartTime)).collect(Collectors.toList());
            for (int i = 1; i < nodes.size(); i++)
                assertTrue(nodes.get(i - 1).getFixedEndTime() <= nodes.get(i).getFixedStartTime(), nodes.toString());
        });
        return schedule;
    }

    @Test
    void loopRunsEveryIterationBetweenItsOuterNeighbours() {
        Actor x = actor("X", 1, 2, "P", 1);
        Actor y = actor("Y", 1, 3, "P", 2);
        y.setExitExport(true);
        new Channel(x, y, new Port(1), 0);
        // Three iterations of X on P1 followed by Y on P2; Y is the exported exit that T reads.
        Actor loop = loopActor("L", 3, List.of(x, y), 1, 2);
        Actor src = actor("S", 1, 2, "P", 0);
        Actor dst = actor("T", 1, 1, "P", 2);
        new Channel(src, loop, new Port(1), 0);
        new Channel(loop, dst, new Port(1), 0);

        CompositeSchedulableNode node = new CompositeSchedulableNode(loop, List.of(x, y), sadfSet, Map.of());
        Map<Integer, ProcessorSchedule> schedule = schedule(List.of(src, loop, dst), loop, node);

        // S is alone on P0 and runs from 0 to 2.
        ScheduledNode srcRun = schedule.get(0).getSchedule().get(0);
        assertEquals(List.of("X", "X", "X"), names(schedule.get(1)));
        assertEquals(List.of("Y", "Y", "Y", "T"), names(schedule.get(2)));
        // Each iteration's entry node follows the outer source.
        schedule.get(1).getSchedule().forEach(it -> {
            assertEquals(List.of(srcRun), it.getSrcNodes());
            assertTrue(it.getFixedStartTime() >= srcRun.getFixedEndTime());
        });
        List<ScheduledNode> exits = schedule.get(2).getSchedule().subList(0, 3);
        ScheduledNode dstRun = schedule.get(2).getSchedule().get(3);
        assertEquals(exits, dstRun.getSrcNodes());
        // Only the entry nodes take the loop's sources.
        exits.forEach(it -> assertEquals(List.of(), it.getSrcNodes()));
        // T starts exactly when the third Y ends, so it waits for every iteration.
        assertEquals(exits.get(2).getFixedEndTime(), dstRun.getFixedStartTime());
    }

    @Test
    void fixedMappedBodyActorKeepsItsProcessor() {
        Actor x = actor("X", 1, 2, "P", 0);
        Actor fixed = actor("F", 1, 1, "P", 2);
        fixed.setMappingFixed(true);
        new Channel(x, fixed, new Port(1), 0);
        // The loop itself is mapped to P1 only: X moves there, F stays on P2.
        Actor loop = loopActor("L", 2, List.of(x, fixed), 1);

        CompositeSchedulableNode node = new CompositeSchedulableNode(loop, List.of(x, fixed), sadfSet, Map.of());
        Map<Integer, ProcessorSchedule> schedule = schedule(List.of(loop), loop, node);

        // P0 stays empty although X is mapped there, since the body follows the loop's mapping to
        // P1.
        assertEquals(List.of(), names(schedule.get(0)));
        assertEquals(List.of("X", "X"), names(schedule.get(1)));
        assertEquals(List.of("F", "F"), names(schedule.get(2)));
    }

    @Test
    void nestedLoopTakesTheInnerNodeByItsKey() {
        Actor x = actor("X", 1, 2, "P", 0);
        Actor inner = loopActor("Inner", 2, List.of(x), 0);
        Actor outer = loopActor("Outer", 3, List.of(inner), 0);

        CompositeSchedulableNode innerNode = new CompositeSchedulableNode(inner, List.of(x), sadfSet, Map.of());
        Map<String, Map<String, CompositeSchedulableNode>> loopActorMap = Map.of("Inner",
                Map.of(CompositeNodeKeyUtil.getKnowledgeBaseKey(inner, sadfSet), innerNode));
        // The outer node takes the inner node from loopActorMap under the same key built here.
        CompositeSchedulableNode outerNode = new CompositeSchedulableNode(outer, List.of(inner), sadfSet, loopActorMap);
        Map<Integer, ProcessorSchedule> schedule = schedule(List.of(outer), outer, outerNode);

        // Three outer iterations of two inner runs give six runs of X; at 2 each, back to back
        // from 0, P0 ends at 12.
        assertEquals(6, schedule.get(0).getSchedule().size());
        assertEquals(12, schedule.get(0).getEndTime());
    }
}
