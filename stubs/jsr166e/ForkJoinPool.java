// Replacement for the outside library class jsr166e.ForkJoinPool: hands on to java.util.concurrent.ForkJoinPool.
package jsr166e;

public class ForkJoinPool extends java.util.concurrent.ForkJoinPool {
    public ForkJoinPool() {
        super();
    }

    public ForkJoinPool(int parallelism) {
        super(parallelism);
    }

    public ForkJoinPool(int parallelism, ForkJoinWorkerThreadFactory factory, Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
        super(parallelism, factory, handler, asyncMode);
    }
}
