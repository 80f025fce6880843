package model.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Information on the task graph that its actors do not hold
 */
public class TaskGraphInfo {
    private final Map<String, Integer> loopCounts = new HashMap<>();

    /**
     * @return The live map of loop actor names to their iteration counts
     */
    public Map<String, Integer> getLoopCounts() {
        return loopCounts;
    }
}
