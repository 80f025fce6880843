package nortaVia;

import dataStructures.ProcessorBusyState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import model.app.Actor;

import valriVex.ForwardConnection;
import valriVex.PendingToken;
import valriVex.ScheduledNode;
import valriVex.ScheduledSourceQueue;

/**
 * Structure to contain all information relevant to scheduling between nodes and information about time for an actor
 */
public class SchedulableNode {
    /**
     * Actor that is being prepared for scheduling
     */
    private final Actor actor;

    /**
     * Priority per remaining run, indexed by requiredCount - 1
     */
    private final int[] priority;

    /**
     * Source queues of this node, keyed by the source node
     */
    protected Map<SchedulableNode, ScheduledSourceQueue> incomingConnections = new HashMap<>();

    /**
     * Amount of times this schedule needs to be run
     */
    protected int requiredCount;

    /**
     * References to the nodes that are in fact direct dependencies of this element
     */
    protected Set<ForwardConnection> forwardNodes = new HashSet<>();


    private List<PendingToken> pendingSources = new ArrayList<>();

    public SchedulableNode(Actor actor) {
        this.actor = actor;
        // The priority array has one slot per run, and reset restores requiredCount so the index
        // stays in range.
        requiredCount = actor.getActorRunRate();
        priority = new int[requiredCount];
    }

    /**
     * Must be run after schedulablenodes for init of graph are created.
     *
     * Populate forward node connections and source queues.
     *
     * @param knownNodes Nodes from which the pre-existing nodes are to be retrieved
     */
    public void populateEdgeInfo(Map<Actor, SchedulableNode> knownNodes) {
        // Destinations must be present in knownNodes, and their counts are read before any run
        // fires.
        populateDestinationInfo(knownNodes);
        populateSourceInfo(knownNodes);
    }

    /**
     * Connects the forwardnodes for all forwarded tokens
     *
     * @param knownNodes Nodes from which the pre-existing nodes are to be retrieved
     */
    private void populateDestinationInfo(Map<Actor, SchedulableNode> knownNodes) {
        actor.getDstChannels().forEach(channel -> {
            SchedulableNode destination = knownNodes.get(channel.getDstActor());

            ForwardConnection channelforward = new ForwardConnection(
                    this, destination,
                    getPassedForwardCount(),
                    destination.getIncomingCount()
            );


            // The tokens are initialized before they are read. A channel that starts with tokens
            // is marked as a feedback arc.
            channel.initToken();
            channelforward.setFeedbackArc(channel.getToken() > 0);
            forwardNodes.add(channelforward);
        });
    }


    /**
     * Gets number of forward tokens to pass
     */
    protected int getPassedForwardCount() {
        return requiredCount;
    }


    /**
     * Connects the source floor of the node for all input incomming tokens
     *
     * @param knownNodes Nodes from which the pre-existing nodes are to be retrieved
     */
    private void populateSourceInfo(Map<Actor, SchedulableNode> knownNodes) {
        actor.getSrcChannels().forEach(channel -> {
            SchedulableNode source = knownNodes.get(channel.getSrcActor());

            ScheduledSourceQueue sourceQueue = new ScheduledSourceQueue();


            channel.initToken();
            // Integer division applies. For example, 5 initial tokens at a port rate of 2 mean 2
            // runs need no source. A port rate of 0 throws ArithmeticException.
            int noSourcesNeededCount = channel.getToken() / channel.getChanDstPort().getPortRate().intValue();

            sourceQueue.setHasFeedback(noSourcesNeededCount);
            sourceQueue.initializeWithTokens();

            incomingConnections.put(source, sourceQueue);
        });
    }

    /**
     * Queues a token that is added to the source queues once its time is reached
     * @param token Token to queue
     */
    public void scheduleToken(PendingToken token) {
        pendingSources.add(token);
    }


    /**
     * Add any tokens that are scheduled ready to the connection list at the given time
     * @param time Current time at which to check the sources
     */
    public void updateTriggers(int time) {
        List<PendingToken> finishedTokens = new ArrayList<>();
        // Due tokens are collected and removed afterwards, which avoids changing the list while
        // iterating over it.
        pendingSources.forEach(token -> {
            // Tokens due at or before time are delivered.
            if(token.getTime() <= time) {
                // The token's node must be a registered source of this node.
                incomingConnections.get(token.getNode()).addAll(token.getSources());
                finishedTokens.add(token);
            }
        });
        pendingSources.removeAll(finishedTokens);
    }


    /**
     * Prepares state such that this elements scheduled edges are updated to the time of completion.
     * <p>
     * Outgoing edges know the time of completion and the incoming edges know the time at which the trigger event was
     * queued
     *
     * Will assign the time of completion of the given target element and updates the required time on this object
     *
     * @param endTime Time at which fire completed.
     * @param scheduled Event that scheduled it
     */
    public void fire(int endTime, ScheduledNode scheduled) {
        // Connections are updated before the run count drops.
        scheduledUpdate(endTime, scheduled);
        requiredCount--;
    }

    protected void scheduledUpdate(int endTime, ScheduledNode scheduled) {
        incomingConnections.values().forEach(it -> it.assignSources(scheduled));
        forwardNodes.forEach(it -> it.passForward(endTime, scheduled));
    }


    /**
     * A node is ready at the given time if it has not finished its requirements and if it has all its require source nodes
     *
     * @param time Moment time
     * @param busyState Time table of schedule so that action can be scheduled
     * @return true if it has sufficient requirements
     */
    public boolean isReady(int time, ProcessorBusyState busyState) {
        if(!isReadyBase(time)) {
            return false;
        }

        // Execution time comes from the pool of the first mapped processor.
        int execTime = actor.getExecTime(actor.getMappedProcessors().get(0).getPool());

        return busyState.schedulable(time, execTime);
    }

    /**
     * Returns true if all predecessors have finished this node
     * and the required count is not 0
     *
     * @param time Time of check
     * @return False if the requireCount is not above 0 or all sources are not present
     */
    protected boolean isReadyBase(int time) {
        if (requiredCount == 0) {
            return false;
        }

        // Nodes with no incoming connections are ready whenever runs remain.
        if (incomingConnections.isEmpty()) {
            return true;
        }

        return incomingConnections.values().stream().allMatch(ScheduledSourceQueue::hasSourcesAvailable);
    }

    public int getPriority() {
        // With a run rate of 3 the first run reads priority[2] and the last reads priority[0].
        // This must not be called when requiredCount is 0.
        return priority[requiredCount - 1];
    }


    /**
     * Gets the original Actor that is being used
     */
    public Actor getActor() {
        return actor;
    }

    /**
     * Check if all the required tasks for this task graph have been satisfied.
     *
     * @return true if no runs are required anymore
     */
    public boolean finished() {
        if (requiredCount == 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return actor.getActorName();
    }


    /**
     * Make sure that any source queue without sources or with a false assignment can't cause problems in a later moment.
     * This should be called after the scheduling of a full period instance on a task graph loop
     */
    public void fixAmbigiousConnections() {
        incomingConnections.values().forEach(ScheduledSourceQueue::finish);
    }


    /**
     * Get all Destination nodes of the consuming channels
     * @return Destination nodes of the true destination connections
     */
    public List<SchedulableNode> getDestinations() {
        return forwardNodes.stream()
                .filter(ForwardConnection::isTrueDestination)
                .map(ForwardConnection::getDestination)
                .collect(Collectors.toList());
    }

    public Set<SchedulableNode> getSources() {
        // Feedback queues are not counted as sources.
        return incomingConnections.entrySet().stream()
                .filter(it -> !it.getValue().isFeedback())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Fills the priority array with the given execution time
     *
     * @param executionTime Execution time to set initially
     */
    public void initializePriorityArray(int executionTime) {
        Arrays.fill(priority, executionTime);
    }

    /**
     * @return Priority array for a given node
     */
    public int[] getPriorityArray() {
        // This returns the internal array, so writes to it change this node's priorities.
        return priority;
    }


    /**
     * Resets this elements state to their default for a given schedule instance.
     */
    public void reset() {
        // Reset time Counter
        requiredCount = actor.getActorRunRate();

        // Clear all scheduled sources for outgoing edges
        forwardNodes.forEach(ForwardConnection::clear);
        // Tokens that final runs left pending belong to the previous schedule.
        pendingSources.clear();

        // Connections are kept, and each queue is refilled with its initial tokens.
        incomingConnections.values().forEach(ScheduledSourceQueue::initializeWithTokens);
    }

    /**
     * Unlike reset, this drops all edges, while pending tokens and priorities stay as they are.
     */
    public void resetForReuse() {
        requiredCount = actor.getActorRunRate();
        forwardNodes.clear();
        incomingConnections.clear();
    }


    protected int getIncomingCount() {
        return requiredCount;
    }

    /**
     * @return Returns the earliest time which can be equal tot he given parameter on which this node will create a token or -1 if it has no tokens to create
     */
    public int getNextTokenTime() {
        // -1 means no pending token, and earliestProgressionAfter ignores it.
        return pendingSources.stream().mapToInt(PendingToken::getTime).min().orElse(-1);
    }
}
