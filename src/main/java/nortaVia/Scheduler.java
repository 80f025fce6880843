/*
 * Builds a static schedule by simulating discrete time over the processors of a pool-based
 * architecture. Construction creates one ProcessorSchedule per processor, keyed by global index
 * (pool offset plus local id). It wraps each actor in a schedulable node registered with every
 * processor it is mapped to, links the nodes' edges and can compute priorities. makeSchedule then
 * repeatedly lets each processor that has ready tasks schedule once, visiting those with fewer
 * ready tasks first, and then jumps time to the next point where progress happens. The metric and
 * XML export methods read the finished per-processor schedules.
 */
package nortaVia;

import hopes.cic.xml.MappingProcessorIdType;
import hopes.cic.xml.TaskGroupForScheduleType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import model.app.Actor;
import model.architecture.GenericArch;
import model.architecture.Pool;

import priorityAssignment.PriorityAssigner;

public class Scheduler {

	/**
	 * Set only by spread(); when true, processors with ready tasks are ordered by current
	 * utilization before each scheduling round.
	 */
	private boolean spreadSchedule = false;
	/**
	 * Keys are global processor indexes as computed by findLocalIndexByNameAndId.
	 */
	private Map<Integer, ProcessorSchedule> scheduling = new HashMap<>();
	private GenericArch arch;
	/**
	 * Current simulated time, read by every scheduling step and moved forward only by
	 * incrementScheduleTime or resetSchedule.
	 */
	private AtomicInteger time = new AtomicInteger(0);

	public Scheduler(List<Actor> actors, GenericArch arch) {
		this(actors, arch, true);
	}

	public Scheduler(List<Actor> actors, GenericArch arch, boolean usePreAssignedPriority) {
		this.arch = arch;
		createAndPopulateSchedulableNodes(actors, usePreAssignedPriority, new HashMap<>());
	}

	/**
	 * Actors found in premade use the given composite node instead of a new plain one. Once all
	 * processor schedules exist, each composite is handed the schedules of its actor's mapped
	 * processors plus all schedules.
	 */
	public Scheduler(List<Actor> actors, GenericArch arch, boolean usePreAssignedPriority,
			Map<Actor, CompositeSchedulableNode> premade) {
		this.arch = arch;
		createAndPopulateSchedulableNodes(actors, usePreAssignedPriority, premade);
		premade.entrySet().forEach(
				it -> it.getValue().setProcessorReferences(getMappedProcessors(it.getKey()), scheduling.values()));
	}

	/**
	 * Adopts the given map as is: no nodes are created or registered, so the map must already hold
	 * its schedulables.
	 */
	public Scheduler(Map<Integer, ProcessorSchedule> preinitialized, GenericArch arch) {
		scheduling = preinitialized;
		this.arch = arch;
	}

	private List<ProcessorSchedule> getMappedProcessors(Actor actor) {
		List<ProcessorSchedule> mappedProcs = new ArrayList<>();
		// The list follows the actor's mapping order and holds null for an index missing from
		// scheduling.
		actor.getMappedProcessors().forEach(it -> mappedProcs.add(scheduling.get(arch.getProcessorIdTypeIndex(it))));
		return mappedProcs;
	}

	private void initializeScheduling(GenericArch arch) {
		scheduling = new HashMap<>();
		arch.getPools().forEach(this::initializeSchedulingForPool);
	}

	/**
	 * For example, a pool with offset 4 and size 2 yields the keys 4 and 5.
	 */
	private void initializeSchedulingForPool(Pool pool) {
		for (int localId = 0; localId < pool.getPoolSize(); localId++) {
			ProcessorSchedule poolProcSchedule = createProcessorSchedule(pool, localId);
			scheduling.put(findLocalIndexByNameAndId(pool.getName(), localId), poolProcSchedule);
		}
	}

	protected ProcessorSchedule createProcessorSchedule(Pool pool, int id) {
		return new ProcessorSchedule(pool.getName(), BigInteger.valueOf(id));
	}

	public void makeSchedule() {
		// Each round advances time by at least one, so the loop ends once every processor reports
		// finished.
		while (!scheduling.values().stream().allMatch(ProcessorSchedule::finished)) {
			List<ProcessorSchedule> procSchedulesWithSchedulableTasks = scheduling.values().stream()
					.filter(it -> !it.finished()).filter(it -> {
						// Pending tokens are refreshed before counting ready tasks, so tokens that
						// arrive by the current time can make tasks ready.
						it.updatePendingTokensAt(time.get());
						if (it.getReadyToRunCount(time.get()) > 0)
							return true;
						return false;
					}).collect(Collectors.toList());
			sortProcessorsByPriority(procSchedulesWithSchedulableTasks);
			updateSchedule(procSchedulesWithSchedulableTasks);
		}
		scheduling.values().forEach(ProcessorSchedule::fillReverseDependencyInformation);
	}

//	compare processors by their utilization and move processors with the lowest utilization to the front of the list
	private void sortProcessorsByPriority(List<ProcessorSchedule> procSchedulesWithSchedulableTasks) {
		if (!spreadSchedule || procSchedulesWithSchedulableTasks.size() == 1)
			return;
		procSchedulesWithSchedulableTasks.sort((a, b) -> Double.compare(a.getUtilization(time.get()),
				b.getUtilization(time.get())));
	}

	private void updateSchedule(List<ProcessorSchedule> procSchedules) {
		ProcessorSchedule processor;
		// The ready counts are read again on each pass, after the processors chosen earlier in
		// this round have already scheduled.
		while ((processor = getProcessorWithLeastTasksCurrentlySchedulable(procSchedules)) != null) {
			processor.updateScheduleAt(time.get());
			procSchedules.remove(processor);
		}
		incrementScheduleTime();
	}

	private ProcessorSchedule getProcessorWithLeastTasksCurrentlySchedulable(List<ProcessorSchedule> procSchedules) {
		return procSchedules.stream().min(this::compareProcessorSchedules).orElse(null);
	}

	private int compareProcessorSchedules(ProcessorSchedule procSched1, ProcessorSchedule procSched2) {
		return Long.compare(procSched1.getReadyToRunCount(time.get()), procSched2.getReadyToRunCount(time.get()));
	}

	private void incrementScheduleTime() {
		// Picks the earliest progression strictly after now. For example, at time 5 with
		// progressions 5, 9 and 12, time moves to 9; if none is later, it moves to 6.
		int nextViableTime = scheduling.values().stream().mapToInt(it -> it.earliestProgressionAfter(time.get()))
				.filter(it -> it > time.get()).min().orElse(time.get() + 1);
		// Every schedule is moved past the new time before the shared clock changes.
		scheduling.values().stream().forEach(it -> it.movePast(nextViableTime));
		time.set(nextViableTime);
	}

	private void createAndPopulateSchedulableNodes(List<Actor> actors, boolean preAssignedPriority,
			Map<Actor, CompositeSchedulableNode> premade) {
		Map<Actor, SchedulableNode> schedulableNodes = new HashMap<>();
		// Must run first, because createSchedulableNode registers nodes in these processor
		// schedules.
		initializeScheduling(arch);
		for (Actor actor : actors)
			schedulableNodes.put(actor, createSchedulableNode(actor,
					premade.containsKey(actor) ? premade.get(actor) : new SchedulableNode(actor)));

		// Edges are filled only after every actor has a node, so each node can look up its
		// neighbours in the map.
		schedulableNodes.values().forEach(node -> node.populateEdgeInfo(schedulableNodes));
		if (!preAssignedPriority)
			PriorityAssigner.calculate(schedulableNodes.values());
	}

	/**
	 * For a plain node, every mapped processor must give the same execution time. For example, 10
	 * and 10 is accepted, while 10 and 12 throws. A composite node instead adds its fixed
	 * processors to the index set. The set keeps a processor from receiving the same node twice.
	 */
	private SchedulableNode createSchedulableNode(Actor actor, SchedulableNode premade) {
		boolean isComposite = premade instanceof CompositeSchedulableNode;
		int executionTime = 0;
		Set<Integer> mappedProcessorIndexes = actor.getMappedProcessors().stream()
				.map(arch::getProcessorIdTypeIndex).collect(Collectors.toSet());
		if (!isComposite) {
			for (MappingProcessorIdType processor : actor.getMappedProcessors())
				if (executionTime == 0)
					executionTime = actor.getExecTime(processor.getPool());
				else if (executionTime != actor.getExecTime(processor.getPool()))
					throw new RuntimeException("Data parallel tasks have to be mapped to homogeneous processors");
		} else {
			CompositeSchedulableNode composite = (CompositeSchedulableNode) premade;
			composite.getFixedProcessors().forEach(fixedProc -> mappedProcessorIndexes
					.add(findLocalIndexByNameAndId(fixedProc.getPoolName(), fixedProc.getPoolId().intValue())));
		}
		for (Integer procIdx : mappedProcessorIndexes)
			scheduling.get(procIdx).addSchedulable(premade);

		if (!isComposite)
			premade.initializePriorityArray(executionTime);
		return premade;
	}

	public Map<Integer, ProcessorSchedule> getSchedule() {
		return scheduling;
	}

	public int getThroughput() {
		// Reports the largest per-processor throughput value, or 0 when there are no processors.
		return scheduling.values().stream().mapToInt(ProcessorSchedule::getThroughput).max().orElse(0);
	}

	public int getLatency() {
		// The latency is the latest end time over all processors.
		return scheduling.values().stream().mapToInt(proc -> proc.getEndTime()).max().orElse(0);
	}

	public int getNrOfProcessors() {
		return scheduling.size();
	}

	public int getNrOfUsedProcessors() {
		return (int) scheduling.values().stream().filter(it -> it.isUsed()).count();
	}

	public List<Integer> getIndicesOfUsedProcessors() {
		return scheduling.keySet().stream().filter(it -> scheduling.get(it).isUsed()).collect(Collectors.toList());
	}

	public GenericArch getArch() {
		return arch;
	}

	protected int findLocalIndexByNameAndId(String poolName, int localId) {
		Pool pool = arch.getPoolByName(poolName);
		return arch.getPoolOffset(pool) + localId;
	}

	public void resetSchedule() {
		scheduling.values().forEach(it -> it.resetSchedule(true));
		time.set(0);
	}

	public long getScheduleLength() {
		// Measures from the earliest first-task start to the latest last-task end. For example,
		// starts 3 and 0 with ends 20 and 15 give 20.
		long minOffset = Long.MAX_VALUE;
		long maxOffset = 0;
		for (ProcessorSchedule schedule : scheduling.values()) {
			// Empty schedules are skipped, so they take no part in the bounds.
			if (schedule.getSchedule().size() == 0)
				continue;
			minOffset = Math.min(minOffset, schedule.getSchedule().get(0).getFixedStartTime());
			maxOffset = Math.max(maxOffset,
					schedule.getSchedule().get(schedule.getSchedule().size() - 1).getFixedEndTime());
		}
		return maxOffset - minOffset;
	}

	public void disableTokenUseForProgression() {
		scheduling.values().forEach(ProcessorSchedule::disableTokens);
	}

	public TaskGroupForScheduleType getSaveableSchedule() {
		TaskGroupForScheduleType taskGroupSchedule = new TaskGroupForScheduleType();
		taskGroupSchedule.setModeName("Default");
		// The initiation interval is the throughput value, and the throughput is written as its
		// reciprocal, for example "1/40".
		taskGroupSchedule.setInitiationInterval(BigInteger.valueOf(getThroughput()));
		taskGroupSchedule.setThroughput("1/" + getThroughput());
		taskGroupSchedule.setLatency(BigInteger.valueOf(getLatency()));
		AtomicInteger indexer = new AtomicInteger(0);
		// Only used processors are exported, named sg0, sg1 and so on in the map's iteration
		// order.
		scheduling.values().stream().filter(ProcessorSchedule::isUsed).map(ProcessorSchedule::toXMLElement)
				.forEach(it -> {
					it.setName("sg" + indexer.getAndIncrement());
					taskGroupSchedule.getScheduleGroup().add(it);
				});
		return taskGroupSchedule;
	}

	/**
	 * There is no method to turn spreading off again.
	 */
	public void spread() {
		this.spreadSchedule = true;
	}
}
