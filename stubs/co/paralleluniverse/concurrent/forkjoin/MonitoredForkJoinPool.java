// Replacement for the outside library class co.paralleluniverse.concurrent.forkjoin.MonitoredForkJoinPool: a jsr166e.ForkJoinPool that keeps the monitor set on it.
package co.paralleluniverse.concurrent.forkjoin;

import co.paralleluniverse.common.monitoring.ForkJoinPoolMonitor;

import jsr166e.ForkJoinPool;

public class MonitoredForkJoinPool extends ForkJoinPool {
    private volatile ForkJoinPoolMonitor monitor;

    public MonitoredForkJoinPool(int parallelism, java.util.concurrent.ForkJoinPool.ForkJoinWorkerThreadFactory factory, Thread.UncaughtExceptionHandler handler, boolean asyncMode) {
        super(parallelism, factory, handler, asyncMode);
    }

    public void setMonitor(ForkJoinPoolMonitor monitor) {
        this.monitor = monitor;
    }
}
