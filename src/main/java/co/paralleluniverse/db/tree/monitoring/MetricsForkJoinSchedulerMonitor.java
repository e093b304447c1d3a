/*
 * Publishes a fork-join pool's figures as gauges in the shared Metrics registry, all registered in
 * the constructor. Each gauge calls the ForkJoinPoolMonitor getter at the moment the registry
 * reads it, so the values are live rather than sampled, and nothing else is kept after
 * construction. The contention map is captured by the last gauge, and only its size is reported.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.ForkJoinPoolMonitor;
import co.paralleluniverse.common.monitoring.Metrics;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import java.util.Map;

import jsr166e.ForkJoinPool;

/**
 * Reports a fork-join scheduler's pool as gauges in the shared metrics registry, under names
 * {@code co.paralleluniverse.ForkJoinScheduler.<name>.<figure>}.
 */
public class MetricsForkJoinSchedulerMonitor extends ForkJoinPoolMonitor {
    /**
     * highContentionLocks may be null, when the scheduler does not track contention.
     */
    public MetricsForkJoinSchedulerMonitor(String name, ForkJoinPool pool, final Map<ForkJoinReadWriteLock, Integer> highContentionLocks) {
        super(name, pool);
        // For name n the prefix is co.paralleluniverse.ForkJoinScheduler.n, and each gauge appends
        // its figure, giving for example co.paralleluniverse.ForkJoinScheduler.n.steals.
        final String prefix = MetricRegistry.name("co.paralleluniverse", "ForkJoinScheduler", name);
        Metrics.register(MetricRegistry.name(prefix, "parallelism"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return getParallelism();
            }
        });
        Metrics.register(MetricRegistry.name(prefix, "poolSize"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return getPoolSize();
            }
        });
        Metrics.register(MetricRegistry.name(prefix, "activeThreads"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return getActiveThreadCount();
            }
        });
        Metrics.register(MetricRegistry.name(prefix, "runningThreads"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return getRunningThreadCount();
            }
        });
        Metrics.register(MetricRegistry.name(prefix, "queuedSubmissions"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return getQueuedSubmissionCount();
            }
        });
        // The pool reports queued tasks and steals as longs, so these gauges are typed Long.
        Metrics.register(MetricRegistry.name(prefix, "queuedTasks"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getQueuedTaskCount();
            }
        });
        Metrics.register(MetricRegistry.name(prefix, "steals"), new Gauge<Long>() {
            @Override
            public Long getValue() {
                return getStealCount();
            }
        });
        // Reports how many locks the map holds at read time; a scheduler that does not track
        // contention shows 0.
        Metrics.register(MetricRegistry.name(prefix, "highContentionLocks"), new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return highContentionLocks != null ? highContentionLocks.size() : 0;
            }
        });
    }
}
