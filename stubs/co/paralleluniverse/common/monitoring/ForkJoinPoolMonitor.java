// Replacement for the outside library class co.paralleluniverse.common.monitoring.ForkJoinPoolMonitor: base of the fork-join pool monitors, reading the pool's figures.
package co.paralleluniverse.common.monitoring;

import java.lang.ref.WeakReference;
import java.util.concurrent.ForkJoinPool;

/**
 * The pool is held weakly; once it is collected every figure reads 0 (false for isQuiescent).
 */
public abstract class ForkJoinPoolMonitor {
    private final String name;
    private final WeakReference<ForkJoinPool> pool;

    public ForkJoinPoolMonitor(String name, ForkJoinPool pool) {
        this.name = name;
        this.pool = new WeakReference<ForkJoinPool>(pool);
    }

    protected String getName() {
        return name;
    }

    protected ForkJoinPool getPool() {
        return pool.get();
    }

    public int getParallelism() {
        final ForkJoinPool p = getPool();
        return p != null ? p.getParallelism() : 0;
    }

    public int getPoolSize() {
        final ForkJoinPool p = getPool();
        return p != null ? p.getPoolSize() : 0;
    }

    public int getActiveThreadCount() {
        final ForkJoinPool p = getPool();
        return p != null ? p.getActiveThreadCount() : 0;
    }

    public int getRunningThreadCount() {
        final ForkJoinPool p = getPool();
        return p != null ? p.getRunningThreadCount() : 0;
    }

    public int getQueuedSubmissionCount() {
        final ForkJoinPool p = getPool();
        return p != null ? p.getQueuedSubmissionCount() : 0;
    }

    public long getQueuedTaskCount() {
        final ForkJoinPool p = getPool();
        return p != null ? p.getQueuedTaskCount() : 0;
    }

    public long getStealCount() {
        final ForkJoinPool p = getPool();
        return p != null ? p.getStealCount() : 0;
    }

    public boolean isQuiescent() {
        final ForkJoinPool p = getPool();
        return p != null && p.isQuiescent();
    }
}
