package priorityAssignment;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nortaVia.SchedulableNode;

/**
 * Gives each run of a node its latest start on the critical path; lower values are more urgent
 */
public class PriorityAssigner {

    /**
     * The level of a node is its runs times its execution time plus the largest level among its
     * destinations (its tail). Each run j then gets cp - tail - (j+1) * execution time, cp being the
     * largest level. Example: A (3) -> B (2), one run each, gives A 0 and B 3.
     *
     * @param nodes Nodes whose priority arrays hold their execution time
     */
    public static void calculate(Collection<SchedulableNode> nodes) {
        // All levels are known before any priority array is overwritten.
        Map<SchedulableNode, Integer> levels = new HashMap<>();
        nodes.forEach(node -> level(node, levels));
        int criticalPath = levels.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        for (SchedulableNode node : nodes) {
            // The tail only reads levels that are already known.
            int tail = tail(node, levels);
            int[] priority = node.getPriorityArray();
            int execTime = priority[0];
            for (int j = 0; j < priority.length; j++) {
                priority[j] = criticalPath - tail - (j + 1) * execTime;
            }
        }
    }

    private static int level(SchedulableNode node, Map<SchedulableNode, Integer> levels) {
        Integer known = levels.get(node);
        if (known != null) {
            return known;
        }
        int[] priority = node.getPriorityArray();
        int level = priority.length * priority[0] + tail(node, levels);
        levels.put(node, level);
        return level;
    }

    /**
     * Feedback arcs are no destinations, so the walk ends there.
     */
    private static int tail(SchedulableNode node, Map<SchedulableNode, Integer> levels) {
        return node.getDestinations().stream().mapToInt(it -> level(it, levels)).max().orElse(0);
    }
}
