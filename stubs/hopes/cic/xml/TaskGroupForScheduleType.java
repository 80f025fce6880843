// Small stand-in for the hopes.cic.xml binding class of the same name: a plain bean, not the binding.
package hopes.cic.xml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class TaskGroupForScheduleType {
    private String modeName;
    private BigInteger initiationInterval;
    private String throughput;
    private BigInteger latency;
    private List<ScheduleGroupType> scheduleGroup = new ArrayList<>();

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public BigInteger getInitiationInterval() {
        return initiationInterval;
    }

    public void setInitiationInterval(BigInteger initiationInterval) {
        this.initiationInterval = initiationInterval;
    }

    public String getThroughput() {
        return throughput;
    }

    public void setThroughput(String throughput) {
        this.throughput = throughput;
    }

    public BigInteger getLatency() {
        return latency;
    }

    public void setLatency(BigInteger latency) {
        this.latency = latency;
    }

    /**
     * The live list of the schedule groups.
     */
    public List<ScheduleGroupType> getScheduleGroup() {
        return scheduleGroup;
    }
}
