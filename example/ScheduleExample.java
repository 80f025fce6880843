/*
 * Builds a three-processor CPU pool and a graph whose loop actor has a body X -> Y, then schedules
 * it and prints the result. The body is given twice: as an SDF graph stored under the loop's name
 * with an iteration count of 3, and as the body list of a CompositeSchedulableNode. The Scheduler
 * receives that composite node keyed by the loop actor. After makeSchedule, the code reads back
 * the per-processor schedule, throughput, latency and saveable groups.
 */
import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.ScheduleElementType;
import hopes.cic.xml.ScheduleGroupType;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import model.app.Actor;
import model.app.Channel;
import model.app.Port;
import model.app.SADF;
import model.app.SADFSet;
import model.app.SDFGraph;
import model.architecture.GenericArch;
import model.architecture.Pool;
import nortaVia.CompositeSchedulableNode;
import nortaVia.ProcessorSchedule;
import nortaVia.Scheduler;

/**
 * Schedules Src -> Par (data parallel, 2 runs) -> Loop (3 iterations of X -> Y) -> Sink on three
 * processors and prints the result.
 */
public class ScheduleExample {

    /**
     * Sets one execution time, for the CPU pool only, and adds one mapping entry per listed local
     * id. CPU is the only pool, so its offset is 0 and each local id equals the global processor
     * index.
     */
    static Actor actor(String name, int runRate, int execTime, int... processors) {
        Actor actor = new Actor(name, runRate);
        actor.setExecTime("CPU", execTime);
        for (int id : processors) {
            MappingProcessorIdType processor = new MappingProcessorIdType();
            processor.setPool("CPU");
            processor.setLocalId(BigInteger.valueOf(id));
            actor.getMappedProcessors().add(processor);
        }
        return actor;
    }

    public static void main(String[] args) {
        GenericArch arch = new GenericArch(List.of(new Pool("CPU", 3)));
        SADFSet sadfSet = new SADFSet(arch);

        // The loop body: X on CPU1 feeds Y on CPU2, and Y hands its tokens out of the loop.
        Actor x = actor("X", 1, 2, 1);
        Actor y = actor("Y", 1, 3, 2);
        y.setExitExport(true);
        new Channel(x, y, new Port(1), 0);
        List<Actor> body = List.of(x, y);

        // Loop gets execution time 0 and processors 1 and 2, the processors that X and Y are
        // mapped to.
        Actor loop = actor("Loop", 1, 0, 1, 2);
        loop.setComposite(true);
        sadfSet.getSadfgs().put("Loop", new SADF(List.of(new SDFGraph(body))));
        // Both maps are keyed by name, so "Loop" here has to match the name the loop actor was
        // created with.
        sadfSet.getTaskGraphInfo().getLoopCounts().put("Loop", 3);

        Actor src = actor("Src", 1, 2, 0);
        // Par has run rate 2 and may go on processor 0 or 1; every channel here starts with 0
        // initial tokens.
        Actor par = actor("Par", 2, 3, 0, 1);
        Actor sink = actor("Sink", 1, 1, 2);
        new Channel(src, par, new Port(1), 0);
        new Channel(par, loop, new Port(2), 0);
        new Channel(loop, sink, new Port(1), 0);

        CompositeSchedulableNode loopNode = new CompositeSchedulableNode(loop, body, sadfSet, Map.of());
        Scheduler scheduler = new Scheduler(List.of(src, par, loop, sink), arch, false, Map.of(loop, loopNode));
        scheduler.makeSchedule();

        for (Map.Entry<Integer, ProcessorSchedule> processor : scheduler.getSchedule().entrySet()) {
            if (!processor.getValue().isUsed())
                continue;
            System.out.println("Processor " + processor.getKey() + ":");
            processor.getValue().getSchedule().forEach(node -> System.out.println(
                    "  " + node.getName() + " " + node.getFixedStartTime() + "-" + node.getFixedEndTime()));
        }
        System.out.println("Throughput: " + scheduler.getThroughput() + ", latency: " + scheduler.getLatency());

        for (ScheduleGroupType group : scheduler.getSaveableSchedule().getScheduleGroup()) {
            System.out.print(group.getName() + " (" + group.getPoolName() + " " + group.getLocalId() + "):");
            for (ScheduleElementType element : group.getScheduleElement())
                System.out.print(" " + element.getTask().getName() + "[" + element.getTask().getStartTime() + ","
                        + element.getTask().getEndTime() + ")");
            System.out.println();
        }
    }
}
