/*
 * Extends the fork-join pool management view with a map from lock names to integer values for
 * highly contended locks.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.ForkJoinPoolMXBean;

import java.util.Map;

public interface ForkJoinSchedulerMXBean extends ForkJoinPoolMXBean {
    public Map<String, Integer> getHighContentionLocks();
}
