/*
 * Tests Scheduler on small graphs over pool A with two processors and pool B with one. Building a
 * Scheduler from actors checks the mappings, makeSchedule fills a map from processor index to
 * ProcessorSchedule, and the figures, the export and resetSchedule all work on that map
 * afterwards. A Scheduler can also be built straight from given processor schedules. Passing false
 * to the constructor changes the order in which ready runs are taken, as the critical path test
 * shows.
 */
package nortaVia;

import static model.TestModel.actor;
import static model.TestModel.processor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hopes.cic.xml.ScheduleGroupType;
import hopes.cic.xml.TaskGroupForScheduleType;
import hopes.cic.xml.TaskInstanceType;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import model.app.Actor;
import model.app.Channel;
import model.app.Port;
import model.architecture.GenericArch;
import model.architecture.Pool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import valriVex.ProcessorIdentifier;
import valriVex.ScheduledNode;

// A broken token flow leaves a node waiting forever, so every test has a time limit.
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SchedulerTest {
    /**
     * Indices follow the pools in order: 0 and 1 are A0 and A1, 2 is B0, as the schedules read
     * back show.
     */
    private final GenericArch arch = new GenericArch(List.of(new Pool("A", 2), new Pool("B", 1)));

    /**
     * Src runs twice, data parallel on A0 and A1; Dst on B0 takes both runs for its one run.
     */
    private Scheduler scheduleSrcToDst() {
        // Run rate 2 with processors A0 and A1 puts both runs in parallel from 0 to 3.
        Actor src = actor("Src", 2, 3, "A", 0, 1);
        Actor dst = actor("Dst", 1, 2, "B", 0);
        new Channel(src, dst, new Port(2), 0);
        Scheduler scheduler = new Scheduler(List.of(src, dst), arch);
        scheduler.makeSchedule();
        return scheduler;
    }

    /**
     * Package-visible so CompositeSchedulableNodeTest can list a processor's run names in schedule
     * order.
     */
    static List<String> names(ProcessorSchedule processor) {
        return processor.getSchedule().stream().map(ScheduledNode::getName).collect(Collectors.toList());
    }

    @Test
    void schedulesDataParallelMultiRateGraph() {
        Scheduler scheduler = scheduleSrcToDst();
        Map<Integer, ProcessorSchedule> schedule = scheduler.getSchedule();

        assertEquals(List.of("Src"), names(schedule.get(0)));
        assertEquals(List.of("Src"), names(schedule.get(1)));
        ScheduledNode dst = schedule.get(2).getSchedule().get(0);
        // Dst waits for both Src runs and has both as its sources.
        assertEquals(3, dst.getFixedStartTime());
        assertEquals(List.of(schedule.get(0).getSchedule().get(0), schedule.get(1).getSchedule().get(0)),
                dst.getSrcNodes());
        assertEquals(List.of(dst), schedule.get(0).getSchedule().get(0).getDstNodes());
        // Throughput reads 3, which the export writes as 1/3; latency and length are both Dst's
        // end at 5.
        assertEquals(3, scheduler.getThroughput());
        assertEquals(5, scheduler.getLatency());
        assertEquals(5, scheduler.getScheduleLength());
        assertEquals(3, scheduler.getNrOfProcessors());
        // Each of A0, A1 and B0 holds a run, so all three count as used.
        assertEquals(3, scheduler.getNrOfUsedProcessors());
        assertEquals(List.of(0, 1, 2), scheduler.getIndicesOfUsedProcessors());
    }

    @Test
    void refusesDataParallelActorOnHeterogeneousPools() {
        Actor actor = actor("Mixed", 2, 3, "A", 0);
        actor.setExecTime("B", 4);
        actor.getMappedProcessors().add(processor("B", 0));

        // Run rate 2 makes Mixed data parallel, and its processors span pools A and B, so the
        // constructor throws before any scheduling.
        RuntimeException error = assertThrows(RuntimeException.class, () -> new Scheduler(List.of(actor), arch));
        assertEquals("Data parallel tasks have to be mapped to homogeneous processors", error.getMessage());
    }

    @Test
    void oneSourceRunFeedsSeveralDestinationRuns() {
        Actor src = actor("Src", 1, 2, "A", 0);
        Actor dst = actor("Dst", 3, 1, "A", 0);
        new Channel(src, dst, new Port(1), 0);
        Scheduler scheduler = new Scheduler(List.of(src, dst), arch);
        scheduler.makeSchedule();

        List<ScheduledNode> nodes = scheduler.getSchedule().get(0).getSchedule();
        assertEquals(List.of("Src", "Dst", "Dst", "Dst"),
                nodes.stream().map(ScheduledNode::getName).collect(Collectors.toList()));
        // Src ends at 2; the three Dst runs follow on A0 at 2, 3 and 4, each fed by the single Src
        // run.
        nodes.subList(1, 4).forEach(it -> assertEquals(List.of(nodes.get(0)), it.getSrcNodes()));
        assertEquals(List.of(2, 3, 4), nodes.subList(1, 4).stream().map(ScheduledNode::getFixedStartTime)
                .collect(Collectors.toList()));
    }

    @Test
    void initialTokensLetACycleStart() {
        Actor a = actor("A", 2, 2, "A", 0);
        Actor b = actor("B", 2, 3, "A", 1);
        new Channel(a, b, new Port(1), 0);
        new Channel(b, a, new Port(1), 1);
        // Computed priorities walk the destinations, which end at the feedback arc.
        Scheduler scheduler = new Scheduler(List.of(a, b), arch, false);
        scheduler.makeSchedule();

        List<ScheduledNode> aRuns = scheduler.getSchedule().get(0).getSchedule();
        List<ScheduledNode> bRuns = scheduler.getSchedule().get(1).getSchedule();
        // The initial token serves A's first run only; the second waits for B's first run.
        assertTrue(aRuns.get(0).getSrcNodes().isEmpty());
        // Trace: A's run 0 from 0 to 2, B's run 0 from 2 to 5, A's run 1 from 5 to 7, B's run 1
        // from 7.
        assertEquals(List.of(0, 5), List.of(aRuns.get(0).getFixedStartTime(), aRuns.get(1).getFixedStartTime()));
        assertEquals(List.of(bRuns.get(0)), aRuns.get(1).getSrcNodes());
        assertEquals(List.of(2, 7), List.of(bRuns.get(0).getFixedStartTime(), bRuns.get(1).getFixedStartTime()));
        assertEquals(List.of(aRuns.get(1)), bRuns.get(1).getSrcNodes());

        // B's last run sends A a token that no run of A takes; a reset must drop it.
        scheduler.resetSchedule();
        scheduler.makeSchedule();
        aRuns = scheduler.getSchedule().get(0).getSchedule();
        bRuns = scheduler.getSchedule().get(1).getSchedule();
        // Compared relative to B's run because a reset keeps each processor's busy time, so
        // absolute starts move.
        assertEquals(List.of(bRuns.get(0)), aRuns.get(1).getSrcNodes());
        assertEquals(bRuns.get(0).getFixedEndTime(), aRuns.get(1).getFixedStartTime());
    }

    @Test
    void computedPrioritiesFavourTheCriticalPath() {
        Actor head = actor("Head", 1, 2, "A", 0);
        Actor tail = actor("Tail", 1, 5, "A", 0);
        // Short's three runs, 3 in all, would go first on execution time alone.
        Actor shortOne = actor("Short", 3, 1, "A", 0);
        new Channel(head, tail, new Port(1), 0);
        List<Actor> actors = List.of(head, tail, shortOne);

        Scheduler preAssigned = new Scheduler(actors, arch);
        preAssigned.makeSchedule();
        // Short's three unit runs go first, so Head runs from 3 to 5 and Tail from 5 to 10; with
        // computed priorities Tail ends at 7.
        assertEquals(List.of("Short", "Short", "Short", "Head", "Tail"), names(preAssigned.getSchedule().get(0)));

        Scheduler computed = new Scheduler(actors, arch, false);
        computed.makeSchedule();
        assertEquals(List.of("Head", "Tail", "Short", "Short", "Short"), names(computed.getSchedule().get(0)));
    }

    @Test
    void spreadPrefersTheLessUtilizedProcessor() {
        for (boolean spread : new boolean[] {false, true}) {
            // The actors are built afresh in each round so nothing from the first schedule carries
            // over.
            Actor x = actor("X", 1, 2, "A", 0);
            Actor y = actor("Y", 1, 1, "A", 1);
            Actor z = actor("Z", 1, 1, "A", 0, 1);
            new Channel(x, z, new Port(1), 0);
            Scheduler scheduler = new Scheduler(List.of(x, y, z), arch);
            if (spread)
                scheduler.spread();
            scheduler.makeSchedule();

            // At time 2 both processors can run Z; A1 has been busy for half that time, A0 all of it.
            int zProcessor = spread ? 1 : 0;
            // Z is second on its processor either way: after X on A0 or after Y on A1.
            assertEquals("Z", scheduler.getSchedule().get(zProcessor).getSchedule().get(1).getName());
            assertEquals(2, scheduler.getSchedule().get(zProcessor).getSchedule().get(1).getFixedStartTime());
        }
    }

    @Test
    void exportsOneGroupPerUsedProcessor() {
        TaskGroupForScheduleType export = scheduleSrcToDst().getSaveableSchedule();

        assertEquals("1/3", export.getThroughput());
        assertEquals(BigInteger.valueOf(5), export.getLatency());
        // Groups are named in processor index order, one per used processor.
        assertEquals(List.of("sg0", "sg1", "sg2"),
                export.getScheduleGroup().stream().map(ScheduleGroupType::getName).collect(Collectors.toList()));
        ScheduleGroupType last = export.getScheduleGroup().get(2);
        assertEquals("B", last.getPoolName());
        TaskInstanceType task = last.getScheduleElement().get(0).getTask();
        assertEquals("Dst", task.getName());
        assertEquals(BigInteger.valueOf(3), task.getStartTime());
        // Dst's task carries its scheduled start 3 and end 5.
        assertEquals(BigInteger.valueOf(5), task.getEndTime());
    }

    @Test
    void readsFiguresFromGivenProcessorSchedules() {
        Actor actor = actor("T", 1, 4, "B", 0);
        ProcessorSchedule used = new ProcessorSchedule("B", BigInteger.ZERO);
        used.getSchedule().add(new ScheduledNode(actor, used.getProcessorInfo(), 6));
        // Only indices 0 and 2 are given; index 0 is empty, so only 2 counts as used.
        Scheduler scheduler = new Scheduler(Map.of(0, new ProcessorSchedule("A", BigInteger.ZERO), 2, used), arch);

        // T starts at 6 and takes 4 on pool B, ending at 10.
        assertEquals(10, scheduler.getLatency());
        assertEquals(List.of(2), scheduler.getIndicesOfUsedProcessors());
        ScheduleGroupType group = scheduler.getSaveableSchedule().getScheduleGroup().get(0);
        // Named sg0 though its processor index is 2: groups are numbered over used processors
        // only.
        assertEquals("sg0", group.getName());
        assertEquals("T", group.getScheduleElement().get(0).getTask().getName());
    }

    @Test
    void resetSchedulesAgainAfterTheKeptBusyTimes() {
        Scheduler scheduler = scheduleSrcToDst();
        // The reset keeps the busy times: A0 and A1 until 3, B0 until 5.
        scheduler.resetSchedule();
        scheduler.makeSchedule();

        Map<Integer, ProcessorSchedule> schedule = scheduler.getSchedule();
        assertEquals(List.of("Src"), names(schedule.get(0)));
        assertEquals(3, schedule.get(0).getStartTime());
        ScheduledNode dst = schedule.get(2).getSchedule().get(0);
        assertEquals(List.of("Dst"), names(schedule.get(2)));
        // The new Src runs go from 3 to 6, so Dst waits until 6 though B0 is free at 5.
        assertEquals(6, dst.getFixedStartTime());
        assertEquals(List.of(schedule.get(0).getSchedule().get(0), schedule.get(1).getSchedule().get(0)),
                dst.getSrcNodes());
        assertEquals(new ProcessorIdentifier("B", BigInteger.ZERO), dst.getScheduledProcessor());
    }
}
