// Replacement for the outside library interface co.paralleluniverse.common.monitoring.ForkJoinPoolMXBean: the fork-join pool figures exposed through JMX.
package co.paralleluniverse.common.monitoring;

public interface ForkJoinPoolMXBean {
    int getParallelism();

    int getPoolSize();

    int getActiveThreadCount();

    int getRunningThreadCount();

    int getQueuedSubmissionCount();

    long getQueuedTaskCount();

    long getStealCount();

    boolean isQuiescent();
}
