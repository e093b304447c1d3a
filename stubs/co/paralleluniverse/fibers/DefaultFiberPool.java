// Replacement for the outside library class co.paralleluniverse.fibers.DefaultFiberPool: the shared asyncMode fork-join pool.
package co.paralleluniverse.fibers;

import co.paralleluniverse.concurrent.forkjoin.MonitoredForkJoinPool;

import jsr166e.ForkJoinPool;

public final class DefaultFiberPool {
    private static final class Holder {
        static final ForkJoinPool INSTANCE = new MonitoredForkJoinPool(Runtime.getRuntime().availableProcessors(), java.util.concurrent.ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
    }

    /**
     * Created on first use.
     */
    public static ForkJoinPool getInstance() {
        return Holder.INSTANCE;
    }

    private DefaultFiberPool() {
    }
}
