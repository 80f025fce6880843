package model.architecture;

/**
 * A pool of identical processors, addressed by local ids 0 to poolSize - 1
 */
public class Pool {
    private final String name;
    private final int poolSize;

    public Pool(String name, int poolSize) {
        this.name = name;
        this.poolSize = poolSize;
    }

    public String getName() {
        return name;
    }

    public int getPoolSize() {
        return poolSize;
    }
}
