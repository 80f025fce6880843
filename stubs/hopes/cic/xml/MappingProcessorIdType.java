// Small stand-in for the hopes.cic.xml binding class of the same name: a plain bean, not the binding.
package hopes.cic.xml;

import java.math.BigInteger;

public class MappingProcessorIdType {
    private String pool;
    private BigInteger localId;

    public String getPool() {
        return pool;
    }

    public void setPool(String pool) {
        this.pool = pool;
    }

    public BigInteger getLocalId() {
        return localId;
    }

    public void setLocalId(BigInteger localId) {
        this.localId = localId;
    }
}
