/*
 * Value key for a processor: two instances are equal when their pool names and local ids are
 * equal. The hash code is built from the same two fields, so instances can serve in hash maps and
 * sets.
 */
package valriVex;

import hopes.cic.xml.MappingProcessorIdType;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Identifies a processor by its pool name and its id within the pool
 */
public class ProcessorIdentifier {
    private final String poolName;
    private final BigInteger poolId;

    public ProcessorIdentifier(String poolName, BigInteger poolId) {
        this.poolName = poolName;
        this.poolId = poolId;
    }

    public ProcessorIdentifier(MappingProcessorIdType processor) {
        // Copies the pool and local id out of the mapping entry, so separate mapping objects
        // naming the same processor give equal identifiers.
        this(processor.getPool(), processor.getLocalId());
    }

    public String getPoolName() {
        return poolName;
    }

    public BigInteger getPoolId() {
        return poolId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProcessorIdentifier)) {
            return false;
        }
        ProcessorIdentifier other = (ProcessorIdentifier) o;
        return Objects.equals(poolName, other.poolName) && Objects.equals(poolId, other.poolId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(poolName, poolId);
    }
}
