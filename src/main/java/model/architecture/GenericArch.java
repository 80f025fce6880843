package model.architecture;

import hopes.cic.xml.MappingProcessorIdType;

import java.util.ArrayList;
import java.util.List;

/**
 * Architecture made of processor pools; processors are numbered globally in pool order
 */
public class GenericArch {
    private final List<Pool> pools;

    public GenericArch(List<Pool> pools) {
        this.pools = new ArrayList<>(pools);
    }

    public List<Pool> getPools() {
        return pools;
    }

    /**
     * @return The pool with the given name, or null if there is none
     */
    public Pool getPoolByName(String name) {
        return pools.stream().filter(it -> it.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The sizes of the pools listed before the given one, added up. Example: pools of 4 and 2
     * processors give offset 4 for the second pool.
     */
    public int getPoolOffset(Pool pool) {
        return pools.subList(0, pools.indexOf(pool)).stream().mapToInt(Pool::getPoolSize).sum();
    }

    /**
     * Global index of a mapped processor: the offset of its pool plus its local id.
     */
    public int getProcessorIdTypeIndex(MappingProcessorIdType processor) {
        return getPoolOffset(getPoolByName(processor.getPool())) + processor.getLocalId().intValue();
    }
}
