package nortaVia;

import dataStructures.ProcessorBusyState;
import dataStructures.loop.CombinedLoopSchedule;
import dataStructures.loop.CrossProcessorSchedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import loop.CompositeNodeKeyUtil;

import model.app.Actor;
import model.app.SADFSet;

import valriVex.ForwardConnection;
import valriVex.ProcessorIdentifier;
import valriVex.ScheduledNode;

/**
 * Collapsed SchedulableNode, generated from the mappings acquired for the collapsed graph in a composite node
 */
public class CompositeSchedulableNode extends SchedulableNode {
    /**
     * The known unique mappings
     */
    private List<CrossProcessorSchedule> compositeMappings = new ArrayList<>();


    /**
     * References for the processors in a single schedule iteration
     */
    private List<ProcessorSchedule> processorReferences = new ArrayList<>();

    /**
     * Collection of compositeMappings which provides infinitely repeating schedules.
     */
    private CombinedLoopSchedule fullLoopSchedule;

    /**
     * The loop count of the collapsed schedule
     */
    private final int loopCount;


    /**
     * The sadf set this is part of
     */
    private SADFSet sadfSet;

    /**
     * Ordered list of the fixed mapped proccessors by the mapping of the schedule.
     * An entry is null if the processor does not influence the mapping.
     */
    private List<ProcessorIdentifier> orderedFixedProcessors;

    /**
     * Set of fixed processosr used by any of the composite nodes mapping
     */
    private Set<ProcessorIdentifier> allProcsWithFixedMapping;


    private List<String> exitNodeNames;


    /**
     * Creates a collapsed mapping based on the given information
     * <p>
     * Upon creation this also immediately executes the collapsed schedule and records the mappings
     * for all valid deviation of the time when a related type of schedule is required in the loop
     *
     * @param compositeActor   Actor representing the SADFSet that will be collapsed.
     * @param actors           Connected actors representing the content of the SADFSet to collapse
     * @param sadfSet          SADFSet that will be collapsed
     * @param loopActorMap     Collection of the already generated mappings in nested hierarchy of SADFSets.
     *                         Is necessary for the schedule of inner collapsed actors.
     */
    public CompositeSchedulableNode(Actor compositeActor, List<Actor> actors, SADFSet sadfSet, Map<String, Map<String ,CompositeSchedulableNode>> loopActorMap) {
        super(compositeActor);
        this.sadfSet = sadfSet;
        // The loop count must be listed under this actor's name; a missing entry unboxes null and
        // throws NullPointerException.
        this.loopCount = sadfSet.getTaskGraphInfo().getLoopCounts().get(compositeActor.getActorName());


        // Must be filled before composePatternSchedules, because every CrossProcessorSchedule
        // built there is given these exit names.
        this.exitNodeNames = actors.stream().filter(Actor::hasExitExport).map(Actor::getActorName).collect(Collectors.toList());


        // Inner composite nodes are resolved first because both the fixed-processor search and the
        // scheduler need their already generated mappings.
        Map<Actor, CompositeSchedulableNode> innerCompositeNodes = findInnerCompositeNodes(actors, loopActorMap);

        // composePatternSchedules also sets orderedFixedProcessors, which the CombinedLoopSchedule
        // below depends on, so this call must come first.
        int repStart = composePatternSchedules(actors, innerCompositeNodes);


        fullLoopSchedule = new CombinedLoopSchedule(compositeMappings, repStart, loopCount, orderedFixedProcessors);
        // Every remaining run starts with the execution time of the whole loop schedule as its
        // priority.
        initializePriorityArray(fullLoopSchedule.getExecutionTime());

    }

    @Override
    protected int getPassedForwardCount() {
        // Each run of this node forwards all exit nodes. For example, 2 exit nodes and a
        // requiredCount of 3 give 6. This is read while the edges are populated, before any run
        // has used up requiredCount.
        return fullLoopSchedule.getExitNodes().size() * this.requiredCount;
    }

    @Override
    protected int getIncomingCount() {
        // Each run needs one incoming token per entry node. For example, 3 entry nodes and a
        // requiredCount of 2 give 6.
        return fullLoopSchedule.getEntryNodes().size() * this.requiredCount;
    }

    /**
     * Finds the generated mappings for all the nodes that are composite nodes in this graph
     *
     * @param actors       Actors in the graph
     * @param loopActorMap Collection of the already generated mappings in nested hierarchy of SADFSets.
     * @return Map of mappings of the nodes in the actors list that are composite
     */
    private Map<Actor, CompositeSchedulableNode> findInnerCompositeNodes(List<Actor> actors, Map<String, Map<String ,CompositeSchedulableNode>> loopActorMap) {
        // Only actors whose name is a key in loopActorMap are included. A missing knowledge base
        // key gives a null value, which Collectors.toMap rejects with NullPointerException.
        return actors.stream().filter(base -> loopActorMap.containsKey(base.getActorName()))
                .collect(Collectors.toMap(actor -> actor, actor -> loopActorMap.get(actor.getActorName()).get(CompositeNodeKeyUtil.getKnowledgeBaseKey(actor, sadfSet))));
    }


    /**
     * Acquires the entire pattern schedule by scheduling until a repeating pattern has been found
     *
     * @param actors               Actors in the scheduling problem ( these are auto connected by default, other actor info like exports and non SDF info is not supported )
     * @param innerCompositeNodes  Mappings of the collapsed hierarchical associated with this graph
     * @return At which element in the generated schedule will the infinitely repeating pattern start
     */
    public int composePatternSchedules(List<Actor> actors, Map<Actor, CompositeSchedulableNode> innerCompositeNodes) {
        // Must be known before the initial spread and before recordFixedProcessors filters on it.
        allProcsWithFixedMapping = findFixedProcessors(actors, innerCompositeNodes);


        Scheduler scheduler = new Scheduler(actors, sadfSet.getArch(), false, innerCompositeNodes);
        scheduler.disableTokenUseForProgression();

        // Make the initial spread if there are fixed mapped processors

        if (allProcsWithFixedMapping.size() > 0)
            scheduler.spread();

        // As soon as the first repeat occurs or there are loopCount schedules assume that one composite node has been found
        int index;
        // Each pass schedules one iteration, and -1 means a new mapping was appended. Suppose
        // mappings A, B, C are found and then B repeats: index is 1, so the sequence B, C repeats
        // after A. If loopCount distinct mappings are found first, the whole list is taken as
        // repeating from 0.
        while ((index = composeIterationSchedule(scheduler)) == -1) {
            if (compositeMappings.size() == loopCount) {
                index = 0;
                break;
            }
            scheduler.resetSchedule();
        }

        // The processor order recorded here follows the scheduler's final state, in the same order
        // as getMappedProcessorsFromScheduler.
        recordFixedProcessors(actors, innerCompositeNodes, scheduler);
        // Simplification runs only after the repeat search, so all indexOf comparisons use the
        // unsimplified schedules.
        compositeMappings.forEach(CrossProcessorSchedule::simplify);

        return index;
    }

    /**
     * Acquires a single iteration schedule
     *
     * @param scheduler  Initialized scheduler for the given nodes and constraints
     * @return Index in the list of compositeMappings that already exists and matches this schedule supassed, else -1
     */
    private int composeIterationSchedule(Scheduler scheduler) {
        scheduler.makeSchedule();
        List<ProcessorSchedule> usedProcs = getMappedProcessorsFromScheduler(scheduler);

        // Unused processors are filtered out because getStartTime reports 0 for them and would
        // pull the base down. For example, starts of 12 and 15 give a base of 12. If no processor
        // was used, this throws IllegalStateException.
        int base = usedProcs.stream().filter(ProcessorSchedule::isUsed).mapToInt(ProcessorSchedule::getStartTime).min().orElseThrow(IllegalStateException::new);

        CrossProcessorSchedule mapping = new CrossProcessorSchedule(usedProcs, base, exitNodeNames);

        // The match relies on CrossProcessorSchedule equality, relative to each schedule's own
        // base.
        int existingIndex = compositeMappings.indexOf(mapping);
        if (existingIndex == -1) {
            compositeMappings.add(mapping);
        }
        return existingIndex;
    }


    /**
     * Records, in the order of the mapped processors, which of them have a fixed mapping.
     *
     * @param actors               Actors in the scheduling problem ( these are auto connected by default, other actor info like exports and non SDF info is not supported )
     * @param innerCompositeNodes  Mappings of the collapsed hierarchical associated with this graph
     * @param scheduler            Scheduler that was used to generate the mappings
     */
    private void recordFixedProcessors(List<Actor> actors, Map<Actor, CompositeSchedulableNode> innerCompositeNodes, Scheduler scheduler) {
        // There is one entry per mapped processor, and processors without a fixed mapping become
        // null, for example [P0, null, P2].
        orderedFixedProcessors = getMappedProcessorsFromScheduler(scheduler).stream().map(ProcessorSchedule::getProcessorInfo)
                .map(it -> allProcsWithFixedMapping.contains(it) ? it : null)
                .collect(Collectors.toList());
    }


    /**
     * Finds all fixed mapped processors of the actors, including those of inner composite nodes
     *
     * @param actors               Actors in the scheduling problem ( these are auto connected by default, other actor info like exports and non SDF info is not supported )
     * @param innerCompositeNodes  Mappings of the collapsed hierarchical associated with this graph
     * @return Set of all the fixed mapped processors to the actors
     */
    private Set<ProcessorIdentifier> findFixedProcessors(List<Actor> actors, Map<Actor, CompositeSchedulableNode> innerCompositeNodes) {
        Set<ProcessorIdentifier> fixedProcs = new HashSet<>();
        for (Actor actor : actors) {
            if (actor.isComposite()) {
                // The inner composite node must be present in innerCompositeNodes, otherwise get
                // returns null and this throws.
                fixedProcs.addAll(innerCompositeNodes.get(actor).getFixedProcessors());
            } else if (actor.isMappingFixed()) {
                // Only the first mapped processor of a fixed actor counts.
                fixedProcs.add(new ProcessorIdentifier(actor.getMappedProcessors().get(0)));
            }
        }
        return fixedProcs;
    }


    /**
     * Get all the fixed mapped processors involved based on the mappings in this composite node and their inner node
     * @return Set of all fof the fixed mapped processosr
     */
    protected Set<ProcessorIdentifier> getFixedProcessors() {
        // Null placeholders are dropped and duplicates collapse into the set.
        return orderedFixedProcessors.stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }


    /**
     * Sets the list of processor references to know when to find a schedulable processor
     *
     * It does that by mapping the Ids of the processors to the already known allProcs collection.
     * Fixed mapped processors keep their recorded position; the remaining processors fill
     * the free positions in order.
     *
     * @param processors All the processors that can be used to provide a schedulable node.
     *                   There is undefined behavior if the processors collection
     *                   provided is not the same format as allProcs
     * @param allProcs All existing processors from the mapping scheduler, will be used to reference the processors by, including their properly ordered list of schedulable nodes.
     */
    public void setProcessorReferences(Collection<ProcessorSchedule> processors, Collection<ProcessorSchedule> allProcs) {
        // Clearing first lets repeated calls replace the references instead of appending to them.
        processorReferences.clear();
        // Without fixed processors the references keep the order in which processors are given.
        if (allProcsWithFixedMapping.size() == 0) {
            processorReferences.addAll(processors);
            return;
        }

        // Duplicate processor ids in allProcs make toMap throw IllegalStateException.
        Map<ProcessorIdentifier, ProcessorSchedule> processorsPerId = allProcs.stream().collect(Collectors.toMap(ProcessorSchedule::getProcessorInfo, it -> it));

        // A fixed id that is absent from allProcs yields null here, and that slot is then filled
        // like a free one.
        List<ProcessorSchedule> orderedReferences = orderedFixedProcessors.stream().map(it -> it != null ? processorsPerId.get(it) : null).collect(Collectors.toList());

        int availableIndex = 0;

        // each processor not yet referenced fills the next null entry
        for (ProcessorSchedule procSched : processors) {
            // Processors already placed at their fixed position are not placed a second time.
            if (orderedReferences.contains(procSched)) {
                continue;
            }

            while(orderedReferences.get(availableIndex) != null) availableIndex++;

            // The slot just filled is skipped by the next while loop. There must be no more
            // unplaced processors than null slots, otherwise the scan runs past the end of the
            // list.
            orderedReferences.set(availableIndex, procSched);
        }
        // The result always has the size of orderedFixedProcessors, and slots that were not filled
        // stay null.
        processorReferences.addAll(orderedReferences);
    }


    /**
     * Get the mapped processors from the used processors from a scheduler
     *
     * @param scheduler Scheduler that was used for generating the mapping on which to search
     * @return Used processors by the scheduler that are included in a mapping
     */
    private List<ProcessorSchedule> getMappedProcessorsFromScheduler(Scheduler scheduler) {
        // Only processors with at least one assigned schedulable node belong to a mapping. The
        // order follows the scheduler's map.
        return scheduler.getSchedule().values().stream().filter(ProcessorSchedule::isIncludedInMapping).collect(Collectors.toList());
    }

    public void schedule(int time) {
        // Processor references are rebound before every use of the loop schedule, here and in
        // isReady.
        fullLoopSchedule.fixProcessors(this.processorReferences);
        CrossProcessorSchedule clonedScheduleUsed = fullLoopSchedule.schedule(time);
        // Sources are fixed before exit nodes are forwarded, so receivers see the assigned
        // sources.
        fixSources(clonedScheduleUsed);
        forwardNodes.forEach(forwardNode -> passForwardExitNodes(clonedScheduleUsed, forwardNode));
        // A single call uses up exactly one run, even though many nodes were placed.
        requiredCount--;
    }

    /**
     * Inform all forward node the exit nodes that were in this collapsed schedule so that the nodes can handle the connection information
     * @param clonedScheduleUsed  Schedule that was executed
     * @param forwardConnection   ForwardedConnection of this node that is associated with one channel to another SchedulableNode
     */
    private void passForwardExitNodes(CrossProcessorSchedule clonedScheduleUsed, ForwardConnection forwardConnection) {
        // Each exit node is forwarded with its own end time, not the end time of the whole
        // schedule.
        clonedScheduleUsed.getExitNodes().forEach(node -> forwardConnection.passForward(node.getFixedEndTime(), node));
    }

    /**
     * Fix all source queues of this node so that they know what possible sources will be present.
     * Must be called immediately after it is certain which schedule is going to be used because
     * the information is used by other nodes to sort the scheduling order
     * @param clonedScheduleUsed Schedule that was executed
     */
    private void fixSources(CrossProcessorSchedule clonedScheduleUsed) {
        clonedScheduleUsed.getEntryNodes().forEach(this::fixSources);
    }

    /**
     * Fix all source queues of this node so that they know what possible sources will be present for a single starting node
     * @param entryNode ScheduledNode that is an entry to the schedule being used
     */
    private void fixSources(ScheduledNode entryNode) {
        incomingConnections.values().forEach(incoming -> incoming.assignSources(entryNode));
    }

    @Override
    public boolean isReady(int time, ProcessorBusyState processorBusy) {
        // Finished nodes, or nodes with missing sources, return false without consulting the loop
        // schedule.
        if (!super.isReadyBase(time)) {
            return false;
        }

        fullLoopSchedule.fixProcessors(this.processorReferences);

        return fullLoopSchedule.isSchedulable(time);
    }

    /**
     * Get a list of all the fixed procosors that are mapped as part of the collapsed schedule
     * @return List of the fixed processors needed
     */
    public List<ProcessorIdentifier> getFixedProcs() {
        // Collecting to a list keeps the encounter order of the parallel stream. Unlike
        // getFixedProcessors, duplicates are kept.
        return orderedFixedProcessors.parallelStream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    public int getExecutionTime() {
        return fullLoopSchedule.getExecutionTime();
    }

}
