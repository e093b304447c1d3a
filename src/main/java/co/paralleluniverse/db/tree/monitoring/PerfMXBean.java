package co.paralleluniverse.db.tree.monitoring;

/**
 * JMX view of a tree's performance. Counts and averages cover the last collection interval (one
 * second); pending jobs and queue length are current values. Times are in microseconds.
 */
public interface PerfMXBean extends PerfTransactionsMXBean {
    /**
     * A live count of jobs added and not yet removed.
     */
    int getPendingJobs();

    /**
     * The scheduler's queue length at the time of the call.
     */
    int getQueueLength();

    int getAsyncPropagates();

    float getAvgAsyncPropagateTime();

    int getPropagates();

    float getAvgPropagateTime();

    int getDescends();

    float getAvgDescendTime();

    int getDescendXBifurcations();

    float getAvgDescendXBifurcationLevel();

    int getNodeTouches();

    int getOptimisticLockingNodes();

    int getOptimisticLockingRetries();

    int getOptimisticLockingTransactions();

    /**
     * One count per lock mode.
     */
    int getCollisionsS();

    int getCollisionsP();

    int getCollisionsX();

    int getCollisionsO();

    /**
     * Averaged over the collisions of all lock modes together.
     */
    float getAvgCollisionTime();

    int getClimbAttempts();

    float getAvgClimbLevels();

    int getSuccessfulClimbs();

    float getAvgSuccessfulClimbTime();

    int getUnsuccessfulClimbs();

    float getAvgUnsuccessfulClimbTime();

    float getAvgUnsuccessfulClimbLevel();
}
