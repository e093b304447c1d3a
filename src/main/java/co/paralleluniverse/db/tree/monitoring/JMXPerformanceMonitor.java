/*
 * Counts tree events in counter slots indexed by the constants below, and serves JMX the totals of
 * the last completed interval. The event methods only touch counters, and the getters only read
 * the volatile values snapshot, which collect replaces on each tick. Averages are computed when
 * read, from two slots of one snapshot, so a total and its count always come from the same
 * interval. pendingJobs is a separate counter that collect never clears, and the queue length is
 * read live from the scheduler.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.Counter;
import co.paralleluniverse.common.monitoring.MonitoringServices;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

/**
 * Counts the tree's events. Once bound to a tree by setStore, it is registered with JMX and, on every
 * timer tick of MonitoringServices, takes the counts of the elapsed interval into the values the
 * getters return (collect), then calls reset for the subclass's counters.
 */
public class JMXPerformanceMonitor extends StandardEmitterMBean implements PerformanceMonitor, PerfMXBean, NotificationListener {
    /**
     * Slot indices shared by counters and values. Each timed or sized event has a count slot and a
     * paired total slot, and the averages divide the total by the count.
     */
    private static final int TRANSACTIONS = 0;
    private static final int DELETES = 1;
    private static final int INSERTS = 2;
    private static final int UPDATES = 3;
    private static final int JOINS = 4;
    private static final int QUERIES = 5;
    private static final int QUERY_RESULT_REPORTS = 6;
    private static final int QUERY_RESULTS = 7;
    private static final int ASYNC_PROPAGATES = 8;
    private static final int ASYNC_PROPAGATE_TIME = 9;
    private static final int PROPAGATES = 10;
    private static final int PROPAGATE_TIME = 11;
    private static final int DESCENDS = 12;
    private static final int DESCEND_TIME = 13;
    private static final int X_BIFURCATIONS = 14;
    private static final int X_BIFURCATION_LEVELS = 15;
    private static final int NODE_TOUCHES = 16;
    private static final int OL_NODES = 17;
    private static final int OL_RETRIES = 18;
    private static final int OL_TRANSACTIONS = 19;
    private static final int COLLISION_TIME = 20;
    private static final int CLIMB_ATTEMPTS = 21;
    private static final int CLIMB_LEVELS = 22;
    private static final int SUCCESSFUL_CLIMBS = 23;
    private static final int SUCCESSFUL_CLIMB_TIME = 24;
    private static final int UNSUCCESSFUL_CLIMBS = 25;
    private static final int UNSUCCESSFUL_CLIMB_TIME = 26;
    private static final int UNSUCCESSFUL_CLIMB_LEVELS = 27;
    private static final int COLLISIONS = 28; // one per LockMode, by ordinal
    /**
     * The collision slots run from COLLISIONS to the end; with four LockMode constants there would
     * be 32 slots, 28 through 31 for collisions.
     */
    private static final int NUM_COUNTERS = COLLISIONS + LockMode.values().length;

    private final String name;
    /**
     * Live counters, written by the event methods from any thread and drained by collect.
     */
    private final Counter[] counters = new Counter[NUM_COUNTERS];
    /**
     * Kept outside counters so collect never zeroes it; addPendingJob and removePendingJob raise
     * and lower it.
     */
    private final Counter pendingJobs = new Counter();
    /**
     * Replaced as a whole rather than updated in place, so a reader that takes the reference once
     * sees one consistent interval.
     */
    private volatile long[] values = new long[NUM_COUNTERS];
    /**
     * Held weakly so the monitor does not keep the scheduler alive; getQueueLength reports 0
     * before setStore or once the scheduler is collected.
     */
    private WeakReference<Scheduler<?>> scheduler;
    /**
     * Set only after a successful registration; unregisterMBean checks it before touching the
     * server or the timer.
     */
    private boolean registered;
    /**
     * Start of the current interval in nanoTime units.
     */
    private long lastCollectNanos;

    public JMXPerformanceMonitor(String product, String name, Class<? extends PerfMXBean> mbeanInterface) {
        super(mbeanInterface, true, new NotificationBroadcasterSupport());
        // The JMX object name, parsed again on register and unregister; product P and name n give
        // co.paralleluniverse:type=P,name=n,monitor=performance.
        this.name = "co.paralleluniverse:type=" + product + ",name=" + name + ",monitor=performance";
        for (int i = 0; i < NUM_COUNTERS; i++)
            counters[i] = new Counter();
    }

    /**
     * Keeps the scheduler for getQueueLength and registers the bean. Calling it twice hits the
     * duplicate-name case in registerMBean.
     */
    public void setStore(Tree<?, ?> tree, Scheduler<?> scheduler) {
        this.scheduler = new WeakReference<Scheduler<?>>(scheduler);
        registerMBean();
    }

    private void registerMBean() {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(name));
            // The interval clock starts before the timer listener is added, so the first tick
            // already has a valid start.
            lastCollectNanos = nanoTime();
            MonitoringServices.getInstance().addPerfNotificationListener(this, name);
            registered = true;
        } catch (InstanceAlreadyExistsException ex) {
            // A name already taken by another monitor turns into an unchecked failure of setStore.
            throw new RuntimeException(ex);
        } catch (MBeanRegistrationException ex) {
            // A registration hook failure is printed, and the timer listener is never added, so
            // this monitor then never collects.
            ex.printStackTrace();
        } catch (NotCompliantMBeanException ex) {
            throw new AssertionError(ex);
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    public void unregisterMBean() {
        try {
            if (registered) {
                // Timer ticks are stopped before the bean leaves the server.
                MonitoringServices.getInstance().removePerfNotificationListener(this);
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(name));
            }
            registered = false;
        } catch (InstanceNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        // Notifications of any other type are ignored.
        if (MonitoringServices.PERF_TIMER.equals(notification.getType())) {
            // Each tick closes an interval: the elapsed time is measured from the previous tick,
            // the counts are snapshotted, and then the subclass hook clears its own counters.
            final long now = nanoTime();
            final long interval = now - lastCollectNanos;
            lastCollectNanos = now;
            collect(interval);
            reset();
        }
    }

    /**
     * Takes the counts accumulated since the last collection and clears them; counts added while this
     * runs go to the next interval.
     */
    protected void collect(long intervalNanos) {
        // Draining by adding -v instead of setting zero keeps increments that land between get and
        // add. For example, the counter reads 10, two more events arrive, and add(-10) leaves 2
        // for the next interval.
        final long[] vs = new long[NUM_COUNTERS];
        for (int i = 0; i < NUM_COUNTERS; i++) {
            final long v = counters[i].get();
            counters[i].add(-v);
            vs[i] = v;
        }
        // Publishing through the volatile field makes the whole array visible to the getters at
        // once.
        this.values = vs;
    }

    /**
     * A hook for subclass counters; this class's own counters are already cleared by collect.
     */
    protected void reset() {
    }

    private void inc(int counter) {
        counters[counter].inc();
    }

    private void add(int counter, long x) {
        counters[counter].add(x);
    }

    /**
     * Narrowed to int for the MXBean getters; a count above Integer.MAX_VALUE in one interval
     * wraps.
     */
    private int value(int counter) {
        return (int) values[counter];
    }

    /**
     * Reads values once, so the total and the count come from the same snapshot. A zero count
     * gives 0 instead of dividing by zero. A total of 50 over a count of 4 gives 12.5.
     */
    private float avg(int total, int count) {
        final long[] vs = values;
        return vs[count] > 0 ? (float) vs[total] / vs[count] : 0.0f;
    }

    /**
     * Time totals are in nanoseconds, so dividing by 1000 gives microseconds: 8000 ns over 4
     * events gives 2.0.
     */
    private float avgMicros(int totalNanos, int count) {
        return avg(totalNanos, count) / 1000.0f;
    }

    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    @Override
    public void addPendingJob(boolean user) {
        // User and internal jobs both count as one pending job.
        pendingJobs.inc();
    }

    @Override
    public void removePendingJob(boolean user) {
        pendingJobs.add(-1);
    }

    @Override
    public void addInsert() {
        inc(INSERTS);
    }

    @Override
    public void addDelete() {
        inc(DELETES);
    }

    @Override
    public void addUpdate(boolean user) {
        inc(UPDATES);
    }

    @Override
    public void addTransaction() {
        inc(TRANSACTIONS);
    }

    @Override
    public void addQuery() {
        inc(QUERIES);
    }

    @Override
    public void addQueryResults(int resultCount) {
        // Each report counts once as the divisor, and its result count goes into the total, so the
        // getter gives the average results per query.
        inc(QUERY_RESULT_REPORTS);
        add(QUERY_RESULTS, resultCount);
    }

    @Override
    public void addJoin() {
        inc(JOINS);
    }

    @Override
    public void addAsyncPropagate(long time) {
        inc(ASYNC_PROPAGATES);
        add(ASYNC_PROPAGATE_TIME, time);
    }

    @Override
    public void addPropagate(long time) {
        inc(PROPAGATES);
        add(PROPAGATE_TIME, time);
    }

    @Override
    public void addDescend(long time) {
        inc(DESCENDS);
        add(DESCEND_TIME, time);
    }

    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
        // Bifurcations of every lock mode share one count; the summed levels feed the average
        // level.
        inc(X_BIFURCATIONS);
        add(X_BIFURCATION_LEVELS, level);
    }

    @Override
    public void addNodeTouch() {
        inc(NODE_TOUCHES);
    }

    @Override
    public void addOptimisticLockingNode() {
        inc(OL_NODES);
    }

    @Override
    public void addOptimisticLockingRetry() {
        inc(OL_RETRIES);
    }

    @Override
    public void addOptimisticLockingTransaction() {
        inc(OL_TRANSACTIONS);
    }

    @Override
    public void addCollision(LockMode mode, long time) {
        // Each mode has its own count slot, offset by its ordinal, while all wait times go into
        // one shared total.
        inc(COLLISIONS + mode.ordinal());
        add(COLLISION_TIME, time);
    }

    @Override
    public void addClimbAttempt() {
        inc(CLIMB_ATTEMPTS);
    }

    @Override
    public void addClimbLevels(int levels) {
        // Only the level total grows here; its average divides by CLIMB_ATTEMPTS from the same
        // interval.
        add(CLIMB_LEVELS, levels);
    }

    @Override
    public void addSuccessfulClimb(long time) {
        inc(SUCCESSFUL_CLIMBS);
        add(SUCCESSFUL_CLIMB_TIME, time);
    }

    @Override
    public void addUnsuccessfulClimb(int level, long time) {
        inc(UNSUCCESSFUL_CLIMBS);
        // The level and time totals share the unsuccessful-climb count as their divisor.
        add(UNSUCCESSFUL_CLIMB_LEVELS, level);
        add(UNSUCCESSFUL_CLIMB_TIME, time);
    }

    @Override
    public int getPendingJobs() {
        // Read live from its own counter, not from the snapshot.
        return (int) pendingJobs.get();
    }

    @Override
    public int getQueueLength() {
        // Read from the scheduler at the moment of the call, not from the interval snapshot.
        final Scheduler<?> s = scheduler != null ? scheduler.get() : null;
        return s != null ? s.getQueueLength() : 0;
    }

    @Override
    public int getTransactions() {
        return value(TRANSACTIONS);
    }

    @Override
    public int getDeletes() {
        return value(DELETES);
    }

    @Override
    public int getInserts() {
        return value(INSERTS);
    }

    @Override
    public int getUpdates() {
        return value(UPDATES);
    }

    @Override
    public int getJoins() {
        return value(JOINS);
    }

    @Override
    public int getQueries() {
        return value(QUERIES);
    }

    @Override
    public float getAvgQueryResults() {
        return avg(QUERY_RESULTS, QUERY_RESULT_REPORTS);
    }

    @Override
    public int getAsyncPropagates() {
        return value(ASYNC_PROPAGATES);
    }

    @Override
    public float getAvgAsyncPropagateTime() {
        return avgMicros(ASYNC_PROPAGATE_TIME, ASYNC_PROPAGATES);
    }

    @Override
    public int getPropagates() {
        return value(PROPAGATES);
    }

    @Override
    public float getAvgPropagateTime() {
        return avgMicros(PROPAGATE_TIME, PROPAGATES);
    }

    @Override
    public int getDescends() {
        return value(DESCENDS);
    }

    @Override
    public float getAvgDescendTime() {
        return avgMicros(DESCEND_TIME, DESCENDS);
    }

    @Override
    public int getDescendXBifurcations() {
        return value(X_BIFURCATIONS);
    }

    @Override
    public float getAvgDescendXBifurcationLevel() {
        return avg(X_BIFURCATION_LEVELS, X_BIFURCATIONS);
    }

    @Override
    public int getNodeTouches() {
        return value(NODE_TOUCHES);
    }

    @Override
    public int getOptimisticLockingNodes() {
        return value(OL_NODES);
    }

    @Override
    public int getOptimisticLockingRetries() {
        return value(OL_RETRIES);
    }

    @Override
    public int getOptimisticLockingTransactions() {
        return value(OL_TRANSACTIONS);
    }

    @Override
    public int getCollisionsS() {
        return value(COLLISIONS + LockMode.S.ordinal());
    }

    @Override
    public int getCollisionsP() {
        return value(COLLISIONS + LockMode.P.ordinal());
    }

    @Override
    public int getCollisionsX() {
        return value(COLLISIONS + LockMode.X.ordinal());
    }

    @Override
    public int getCollisionsO() {
        return value(COLLISIONS + LockMode.O.ordinal());
    }

    @Override
    public float getAvgCollisionTime() {
        // Sums every per-mode collision slot of one snapshot to get the divisor. For example, 3 S
        // and 1 X collisions with 20000 ns of total time give 5.0 microseconds.
        final long[] vs = values;
        long collisions = 0;
        for (int i = COLLISIONS; i < NUM_COUNTERS; i++)
            collisions += vs[i];
        return collisions > 0 ? (float) vs[COLLISION_TIME] / collisions / 1000.0f : 0.0f;
    }

    @Override
    public int getClimbAttempts() {
        return value(CLIMB_ATTEMPTS);
    }

    @Override
    public float getAvgClimbLevels() {
        return avg(CLIMB_LEVELS, CLIMB_ATTEMPTS);
    }

    @Override
    public int getSuccessfulClimbs() {
        return value(SUCCESSFUL_CLIMBS);
    }

    @Override
    public float getAvgSuccessfulClimbTime() {
        return avgMicros(SUCCESSFUL_CLIMB_TIME, SUCCESSFUL_CLIMBS);
    }

    @Override
    public int getUnsuccessfulClimbs() {
        return value(UNSUCCESSFUL_CLIMBS);
    }

    @Override
    public float getAvgUnsuccessfulClimbTime() {
        return avgMicros(UNSUCCESSFUL_CLIMB_TIME, UNSUCCESSFUL_CLIMBS);
    }

    @Override
    public float getAvgUnsuccessfulClimbLevel() {
        return avg(UNSUCCESSFUL_CLIMB_LEVELS, UNSUCCESSFUL_CLIMBS);
    }
}
