// Small stand-in for the hopes.cic.xml binding class of the same name: a plain bean, not the binding.
package hopes.cic.xml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class ScheduleGroupType {
    private String name;
    private String poolName;
    private BigInteger localId;
    private ScheduleType scheduleType;
    private List<ScheduleElementType> scheduleElement = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public BigInteger getLocalId() {
        return localId;
    }

    public void setLocalId(BigInteger localId) {
        this.localId = localId;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    /**
     * The live list of this group's elements.
     */
    public List<ScheduleElementType> getScheduleElement() {
        return scheduleElement;
    }
}
