/*
 * Forwards each tree event straight to a metric in the shared Metrics registry instead of counting
 * it locally. Plain events mark meters, timed events feed timers in nanoseconds, sizes and levels
 * feed histograms, and pending jobs go to a counter. Every metric is looked up or created in the
 * constructor, so the event methods build no names. Nothing is collected or reset here; rates and
 * distributions are left to the metrics library.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.Metrics;
import co.paralleluniverse.db.tree.LockMode;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

/**
 * Reports the tree's events to the shared metrics registry, under names
 * {@code co.paralleluniverse.<product>.<name>.<event>}.
 */
public class MetricsPerformanceMonitor implements PerformanceMonitor {
    private final String prefix;
    /**
     * A counter rather than a meter because it moves both up and down, with addPendingJob and
     * removePendingJob.
     */
    private final Counter pendingJobs;
    private final Meter transactions;
    private final Meter inserts;
    private final Meter deletes;
    private final Meter updates;
    private final Meter queries;
    /**
     * Distribution of result counts, one entry per query report.
     */
    private final Histogram queryResults;
    private final Meter joins;
    private final Timer asyncPropagates;
    private final Timer propagates;
    private final Timer descends;
    private final Histogram descendXBifurcationLevel;
    private final Meter nodeTouches;
    private final Meter optimisticLockingNodes;
    private final Meter optimisticLockingRetries;
    private final Meter optimisticLockingTransactions;
    /**
     * One timer per LockMode, indexed by ordinal, so each mode gets its own rate and wait-time
     * distribution.
     */
    private final Timer[] collisions;
    private final Meter climbAttempts;
    private final Histogram climbLevels;
    private final Timer successfulClimbs;
    private final Timer unsuccessfulClimbs;
    private final Histogram unsuccessfulClimbLevel;

    public MetricsPerformanceMonitor(String product, String name) {
        // For product P and name n, the metrics are named co.paralleluniverse.P.n.<event>.
        this.prefix = MetricRegistry.name("co.paralleluniverse", product, name);
        this.pendingJobs = Metrics.counter(metric("pendingJobs"));
        this.transactions = Metrics.meter(metric("transactions"));
        this.inserts = Metrics.meter(metric("inserts"));
        this.deletes = Metrics.meter(metric("deletes"));
        this.updates = Metrics.meter(metric("updates"));
        this.queries = Metrics.meter(metric("queries"));
        this.queryResults = Metrics.histogram(metric("queryResults"));
        this.joins = Metrics.meter(metric("joins"));
        this.asyncPropagates = Metrics.timer(metric("asyncPropagates"));
        this.propagates = Metrics.timer(metric("propagates"));
        this.descends = Metrics.timer(metric("descends"));
        this.descendXBifurcationLevel = Metrics.histogram(metric("descendXBifurcationLevel"));
        this.nodeTouches = Metrics.meter(metric("nodeTouches"));
        this.optimisticLockingNodes = Metrics.meter(metric("optimisticLockingNodes"));
        this.optimisticLockingRetries = Metrics.meter(metric("optimisticLockingRetries"));
        this.optimisticLockingTransactions = Metrics.meter(metric("optimisticLockingTransactions"));
        final LockMode[] modes = LockMode.values();
        this.collisions = new Timer[modes.length];
        for (LockMode mode : modes)
            collisions[mode.ordinal()] = Metrics.timer(metric("collisions" + mode));
        this.climbAttempts = Metrics.meter(metric("climbAttempts"));
        this.climbLevels = Metrics.histogram(metric("climbLevels"));
        this.successfulClimbs = Metrics.timer(metric("successfulClimbs"));
        this.unsuccessfulClimbs = Metrics.timer(metric("unsuccessfulClimbs"));
        this.unsuccessfulClimbLevel = Metrics.histogram(metric("unsuccessfulClimbLevel"));
    }

    /**
     * Protected so subclasses can register their own metrics under the same prefix.
     */
    protected String metric(String name) {
        return MetricRegistry.name(prefix, name);
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public void addPendingJob(boolean user) {
        pendingJobs.inc();
    }

    @Override
    public void removePendingJob(boolean user) {
        // Pairs with addPendingJob, so the counter shows the number of jobs currently pending.
        pendingJobs.dec();
    }

    @Override
    public void addInsert() {
        inserts.mark();
    }

    @Override
    public void addDelete() {
        deletes.mark();
    }

    @Override
    public void addUpdate(boolean user) {
        updates.mark();
    }

    @Override
    public void addTransaction() {
        transactions.mark();
    }

    @Override
    public void addQuery() {
        queries.mark();
    }

    @Override
    public void addQueryResults(int resultCount) {
        queryResults.update(resultCount);
    }

    @Override
    public void addJoin() {
        joins.mark();
    }

    @Override
    public void addAsyncPropagate(long time) {
        // Durations arrive in the same nanosecond units as nanoTime above.
        asyncPropagates.update(time, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addPropagate(long time) {
        propagates.update(time, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addDescend(long time) {
        descends.update(time, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
        // Only the level is recorded; the lock mode does not split this histogram.
        descendXBifurcationLevel.update(level);
    }

    @Override
    public void addNodeTouch() {
        nodeTouches.mark();
    }

    @Override
    public void addOptimisticLockingNode() {
        optimisticLockingNodes.mark();
    }

    @Override
    public void addOptimisticLockingRetry() {
        optimisticLockingRetries.mark();
    }

    @Override
    public void addOptimisticLockingTransaction() {
        optimisticLockingTransactions.mark();
    }

    @Override
    public void addCollision(LockMode mode, long time) {
        // The mode picks the timer, and the time is recorded as that collision's wait.
        collisions[mode.ordinal()].update(time, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addClimbAttempt() {
        climbAttempts.mark();
    }

    @Override
    public void addClimbLevels(int levels) {
        // The levels form their own distribution, independent of climbAttempts.
        climbLevels.update(levels);
    }

    @Override
    public void addSuccessfulClimb(long time) {
        successfulClimbs.update(time, TimeUnit.NANOSECONDS);
    }

    @Override
    public void addUnsuccessfulClimb(int level, long time) {
        // One unsuccessful climb updates both its timer and the level histogram.
        unsuccessfulClimbs.update(time, TimeUnit.NANOSECONDS);
        unsuccessfulClimbLevel.update(level);
    }
}
