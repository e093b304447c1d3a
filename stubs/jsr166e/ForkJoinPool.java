// Replacement for the outside library class jsr166e.ForkJoinPool: hands on to java.util.concurrent.ForkJoinPool.
package jsr166e;

import java.util.concurrent.TimeUnit;

/**
 * As in jsr166e, a worker that blocks in managedBlock is replaced by a spare, up to 32767 workers,
 * so the tasks queued behind it still run: java.util.concurrent's pool does so only while fewer
 * than minimumRunnable workers run, so that is set to the limit (a constructor that came with
 * Java 9, so this file alone is compiled for release 9).
 */
public class ForkJoinPool extends java.util.concurrent.ForkJoinPool {
    private static final int MAX_WORKERS = 0x7fff;

    public ForkJoinPool() {
        this(Runtime.getRuntime().availableProcessors());
    }

    public ForkJoinPool(int parallelism) {
        this(parallelism, defaultForkJoinWorkerThreadFactory, null, false);
    }

    public ForkJoinPool(int parallelism, ForkJoinWorkerThreadFactory factory, Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
        super(parallelism, factory, handler, asyncMode, 0, MAX_WORKERS, MAX_WORKERS, null, 60, TimeUnit.SECONDS);
    }
}
