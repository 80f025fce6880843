/*
 * Represents one task placed on a processor with fixed start and end times, together with min/max
 * bounds for its start, end and execution time and links to its source, destination and reachable
 * nodes in the schedule graph. fillStartEndRange propagates bound ranges along source links, and
 * the bounds can also be shifted or summed. The fixed times can be moved with shift and exported
 * as an XML schedule element.
 */
package valriVex;

import dataStructures.TimeBoundInfo;
import dataStructures.TimeInterval;

import hopes.cic.xml.ScheduleElementType;
import hopes.cic.xml.TaskInstanceType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import model.app.Actor;

public class ScheduledNode implements Cloneable{
    private final String taskName;
    private ProcessorIdentifier scheduledProcessor;
    private int startTime;
    private int endTime;
    private BigInteger cont_time = BigInteger.ZERO;
    private BigInteger libproc_time = BigInteger.ZERO;
    private TimeInterval startTimeBound;
    private TimeInterval endTimeBound;
    private TimeInterval execTimeBound;
    private List<ScheduledNode> srcNodes = new ArrayList<>();
    private List<ScheduledNode> dstNodes = new ArrayList<>();
    private List<ScheduledNode> reachableNodes = new ArrayList<>();

    /**
     * With a null boundInfo all three bounds stay null, so clone, fillStartEndRange and the
     * exec-time getters need bounds set some other way before use.
     */
    public ScheduledNode (String taskName, int startTime, int endTime, TimeBoundInfo boundInfo){
        this.taskName = taskName;
        this.startTime = startTime;
        this.endTime = endTime;
        if (boundInfo != null) {
            this.startTimeBound = boundInfo.startTimeBound;
            this.endTimeBound = boundInfo.endTimeBound;
            this.execTimeBound = boundInfo.execTimeBound;
        }
    }

    public ScheduledNode(Actor actor, ProcessorIdentifier scheduledProcessor, int startTime){
        this.taskName = actor.getActorName();
        this.scheduledProcessor = scheduledProcessor;
        this.startTime = startTime;
        // The end time adds the actor's execution time on the processor's pool and its
        // communication time; start and end bounds begin as default intervals to be filled later.
        this.endTime = startTime + actor.getExecTime(scheduledProcessor.getPoolName()).intValue()
                + actor.getCommTime();
        this.execTimeBound = new TimeInterval(
                actor.getMinExecTime(scheduledProcessor.getPoolName()),
                actor.getMaxExecTime(scheduledProcessor.getPoolName()));
        this.startTimeBound = new TimeInterval();
        this.endTimeBound = new TimeInterval();
    }

    public ProcessorIdentifier getScheduledProcessor() {
        return scheduledProcessor;
    }

    public List<ScheduledNode> getReachableNodes() {
        return reachableNodes;
    }

    public void setReachableNodes(List<ScheduledNode> reachableNodes) {
        this.reachableNodes = reachableNodes;
    }

    public int getFixedExecTime(){
        return endTime - startTime;
    }

    public int getMaxExecTime(){
        return execTimeBound.getMax();
    }

    public int getMinExecTime(){
        return execTimeBound.getMin();
    }

    public TimeInterval getStartTimeBound() {
        return startTimeBound;
    }

    public TimeInterval getEndTimeBound() {
        return endTimeBound;
    }

    public int getFixedStartTime() {
        return startTime;
    }
    public int getFixedEndTime() {
        return endTime;
    }

    public BigInteger get_cont_time() {
        return cont_time;
    }

    public BigInteger get_libproc_time() {
        return libproc_time;
    }

    @Override
    public String toString() {
        return getName();
    }

    public List<ScheduledNode> getSrcNodes() {
        return srcNodes;
    }

    public void setSrcNodes(List<ScheduledNode> srcNodes) {
        this.srcNodes = srcNodes;
    }

    public List<ScheduledNode> getDstNodes() {
        return dstNodes;
    }

    public void setDstNodes(List<ScheduledNode> dstNodes) {
        this.dstNodes = dstNodes;
    }

    public String getName() {
        return taskName;
    }

    public boolean sameProcessorAs(ScheduledNode scheduledNode) {
        // Compares the other node's processor to this one, so the argument must already have its
        // processor set.
        return scheduledNode.getScheduledProcessor().equals(this.scheduledProcessor);
    }

    @Override
    public Object clone() {
        // The copy gets its own bound intervals and fresh empty link lists but no scheduled
        // processor, so edges and processor must be set again on it.
        TimeBoundInfo boundInfo = new TimeBoundInfo();
        boundInfo.startTimeBound = (TimeInterval) this.startTimeBound.clone();
        boundInfo.endTimeBound = (TimeInterval) this.endTimeBound.clone();
        boundInfo.execTimeBound = (TimeInterval) this.execTimeBound.clone();
        ScheduledNode cloneNode = new ScheduledNode(this.taskName, this.startTime, this.endTime, boundInfo);
        cloneNode.setSrcNodes(new ArrayList<>());
        cloneNode.setDstNodes(new ArrayList<>());
        cloneNode.setReachableNodes(new ArrayList<>());
        return cloneNode;
    }

    public void fillStartEndRange() {
        // Start bounds must be computed first because the end range is the start range plus the
        // execution range; e.g. start [4,9] and exec [2,3] give end [6,12].
        initializeStartRange();
        this.endTimeBound.setMin(this.startTimeBound.getMin() + this.execTimeBound.getMin());
        this.endTimeBound.setMax(this.startTimeBound.getMax() + this.execTimeBound.getMax());
    }

    private void initializeStartRange() {
        // Earliest and latest start are the largest source end minimum and maximum, or 0 with no
        // sources; e.g. sources ending in [3,5] and [4,9] give [4,9], so sources must be filled
        // before this node.
        this.startTimeBound.setMin(this.srcNodes.stream().mapToInt(it -> it.endTimeBound.getMin()).max().orElse(0));
        this.startTimeBound.setMax(this.srcNodes.stream().mapToInt(it -> it.endTimeBound.getMax()).max().orElse(0));
    }

    /**
     * Moves only the bound ranges; shift moves the fixed start and end times.
     */
    public void shiftBounds(int offset) {
        this.startTimeBound.shift(offset);
        this.endTimeBound.shift(offset);
    }

    public void addExecTimeBound(ScheduledNode node)
    {
        this.execTimeBound.setMax(this.execTimeBound.getMax() + node.execTimeBound.getMax());
        this.execTimeBound.setMin(this.execTimeBound.getMin() + node.execTimeBound.getMin());
    }

    public void updateSourceConnections() {
        // Registers this node as a destination of each source, so calling it twice adds duplicate
        // entries.
        this.srcNodes.forEach(source -> source.dstNodes.add(this));
    }

    public void shift(int offset) {
        startTime += offset;
        endTime += offset;
    }

    public void setScheduledProcessor(ProcessorIdentifier scheduledProcessor) {
        this.scheduledProcessor = scheduledProcessor;
    }

    public ScheduleElementType toXMLElement()
    {
        TaskInstanceType taskInstance = new TaskInstanceType();
        taskInstance.setName(getName());
        // Each exported task instance has repetition 1 and uses the fixed times, not the bounds.
        taskInstance.setRepetition(BigInteger.ONE);
        taskInstance.setStartTime(BigInteger.valueOf(getFixedStartTime()));
        taskInstance.setEndTime(BigInteger.valueOf(getFixedEndTime()));

        ScheduleElementType se = new ScheduleElementType();
        se.setTask(taskInstance);
        return se;
    }
}
