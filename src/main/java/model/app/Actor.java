package model.app;

import hopes.cic.xml.MappingProcessorIdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task of a dataflow graph, with its run rate, mapping and execution time per pool
 */
public class Actor {
    private final String actorName;
    private final int actorRunRate;
    private final List<MappingProcessorIdType> mappedProcessors = new ArrayList<>();
    private final Map<String, Integer> execTimes = new HashMap<>();
    private final Map<String, Integer> minExecTimes = new HashMap<>();
    private final Map<String, Integer> maxExecTimes = new HashMap<>();
    private int commTime = 0;
    private boolean composite = false;
    private boolean mappingFixed = false;
    private boolean exitExport = false;
    private final List<Channel> srcChannels = new ArrayList<>();
    private final List<Channel> dstChannels = new ArrayList<>();

    public Actor(String actorName, int actorRunRate) {
        this.actorName = actorName;
        this.actorRunRate = actorRunRate;
    }

    public String getActorName() {
        return actorName;
    }

    public int getActorRunRate() {
        return actorRunRate;
    }

    /**
     * @return The live list of processors this actor is mapped to
     */
    public List<MappingProcessorIdType> getMappedProcessors() {
        return mappedProcessors;
    }

    /**
     * @return The pool of the first mapped processor
     */
    public String getMappedPoolUnitName() {
        return mappedProcessors.get(0).getPool();
    }

    public Integer getExecTime(String pool) {
        return execTimes.get(pool);
    }

    public void setExecTime(String pool, int execTime) {
        execTimes.put(pool, execTime);
    }

    /**
     * The lower execution time bound on the pool; defaults to the execution time.
     */
    public int getMinExecTime(String pool) {
        return minExecTimes.getOrDefault(pool, getExecTime(pool));
    }

    public void setMinExecTime(String pool, int minExecTime) {
        minExecTimes.put(pool, minExecTime);
    }

    /**
     * The upper execution time bound on the pool; defaults to the execution time.
     */
    public int getMaxExecTime(String pool) {
        return maxExecTimes.getOrDefault(pool, getExecTime(pool));
    }

    public void setMaxExecTime(String pool, int maxExecTime) {
        maxExecTimes.put(pool, maxExecTime);
    }

    public int getCommTime() {
        return commTime;
    }

    public void setCommTime(int commTime) {
        this.commTime = commTime;
    }

    /**
     * @return true for a loop actor whose body is a graph of its own
     */
    public boolean isComposite() {
        return composite;
    }

    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public boolean isMappingFixed() {
        return mappingFixed;
    }

    public void setMappingFixed(boolean mappingFixed) {
        this.mappingFixed = mappingFixed;
    }

    /**
     * @return true if this actor hands its tokens out of the loop body it is part of
     */
    public boolean hasExitExport() {
        return exitExport;
    }

    public void setExitExport(boolean exitExport) {
        this.exitExport = exitExport;
    }

    public List<Channel> getSrcChannels() {
        return srcChannels;
    }

    public List<Channel> getDstChannels() {
        return dstChannels;
    }
}
