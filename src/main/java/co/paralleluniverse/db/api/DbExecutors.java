package co.paralleluniverse.db.api;

import co.paralleluniverse.concurrent.forkjoin.MonitoredForkJoinPool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jsr166e.ForkJoinPool;

/**
 * Executors for the two execution modes: a thread pool for concurrent mode and a fork-join pool
 * in async mode for parallel mode. Their threads are daemons, like fork-join workers.
 */
public final class DbExecutors {
    /**
     * Fixed-size pool. Core and maximum are both parallelism and the queue is unbounded, so extra
     * tasks wait in the queue rather than adding threads.
     */
    public static ThreadPoolExecutor concurrent(int parallelism) {
        return new ThreadPoolExecutor(parallelism, parallelism, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r);
                // Daemon threads do not keep the JVM running.
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static ForkJoinPool parallel(int parallelism) {
        // The last argument selects async (FIFO) mode. Null leaves uncaught worker exceptions
        // without a pool handler.
        return new MonitoredForkJoinPool(parallelism, ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, true);
    }

    private DbExecutors() {
    }
}
