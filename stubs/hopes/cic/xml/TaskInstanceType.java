// Small stand-in for the hopes.cic.xml binding class of the same name: a plain bean, not the binding.
package hopes.cic.xml;

import java.math.BigInteger;

public class TaskInstanceType {
    private String name;
    private BigInteger repetition;
    private BigInteger startTime;
    private BigInteger endTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigInteger getRepetition() {
        return repetition;
    }

    public void setRepetition(BigInteger repetition) {
        this.repetition = repetition;
    }

    public BigInteger getStartTime() {
        return startTime;
    }

    public void setStartTime(BigInteger startTime) {
        this.startTime = startTime;
    }

    public BigInteger getEndTime() {
        return endTime;
    }

    public void setEndTime(BigInteger endTime) {
        this.endTime = endTime;
    }
}
