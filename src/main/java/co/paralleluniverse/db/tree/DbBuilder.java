/*
 * Collects tree configuration through chained setters and then builds a Tree by creating, in
 * order, a store, a scheduler over it and the tree itself, with subclasses supplying the store,
 * the tree and the sync factory. Choosing a ForkJoinPool executor makes the build parallel, which
 * selects a ForkJoinScheduler and forces deferred locking on and propagation during descent off.
 * Once buildTree has run, every setter throws IllegalStateException.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.MetricsPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.NoPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.PerfMXBean;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import jsr166e.ForkJoinPool;

public abstract class DbBuilder {
    public enum MonitorType {
        JMX, METRICS
    };
    private final Product product;
    private ExecutorService executor;
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Defaults to true, but deferred locking requires it to be false; setExecutor(ForkJoinPool)
     * and setDeferredLocking(true) clear it.
     */
    private boolean propagateDuringDescend = true;
    private boolean optimistic = true;
    private int optimisticLockingHeight = 1;
    /**
     * Stored as a byte; setOptimisticLocking only admits values from 1 to 10.
     */
    private byte optimisticRetryLimit = 3;
    private boolean deferredLocking = false;
    private boolean wideLocks = false;
    private boolean climb = true;
    private MonitorType monitorType = MonitorType.JMX;
    private PerformanceMonitor perfMonitor;
    private int queueBackpressure = 0;
    private int contentionBackpressure = 0;
    /**
     * The default width of 10 with m of 3 matches the 30 percent rule that setNodeWidth applies.
     */
    private int nodeWidth = 10;
    private int m = 3;
    /**
     * Set by buildTree; from then on verifyNotBuilt rejects every setter.
     */
    private boolean built = false;

    static {
        // Runs Init.init once, when the class is first initialized, before any builder exists.
        Init.init();
    }

    public DbBuilder(Product product) {
        this.product = product;
    }

    public DbBuilder setExecutor(ThreadPoolExecutor executor) {
        verifyNotBuilt();
        this.executor = executor;
        return this;
    }

    public DbBuilder setExecutor(ForkJoinPool executor) {
        verifyNotBuilt();
        this.executor = executor;
        // A fork-join executor makes the builder parallel, which requires deferred locking and
        // therefore no propagation during descent.
        this.deferredLocking = true;
        this.propagateDuringDescend = false;
        return this;
    }

    public DbBuilder setQueueBackpressure(int queueBackpressure) {
        verifyNotBuilt();
        this.queueBackpressure = queueBackpressure;
        return this;
    }

    public DbBuilder setContentionBackpressure(int contentionBackpressure) {
        verifyNotBuilt();
        this.contentionBackpressure = contentionBackpressure;
        return this;
    }

    public DbBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        verifyNotBuilt();
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        return this;
    }

    public DbBuilder setPessimisticLocking() {
        verifyNotBuilt();
        this.optimistic = false;
        return this;
    }

    public DbBuilder setOptimisticLocking(int height, int retryLimit) {
        verifyNotBuilt();
        // Example: 0 or 11 throw; 3 is accepted and stored as a byte.
        if (retryLimit < 1 || retryLimit > 10)
            throw new IllegalArgumentException("retryLimit must be between 1 and 10 but is " + retryLimit);
        this.optimistic = true;
        this.optimisticLockingHeight = height;
        this.optimisticRetryLimit = (byte) retryLimit;
        return this;
    }

    public DbBuilder setDeferredLocking(boolean deferredLocking) {
        verifyNotBuilt();
        // In parallel mode deferred locking cannot be turned off, so a request to disable it is
        // silently ignored.
        if (isParallel() && !deferredLocking)
            return this;
        this.deferredLocking = deferredLocking;
        // Enabling deferred locking also turns propagation during descent off, keeping the pair
        // consistent with the check in setPropagateDuringDescend.
        if (deferredLocking)
            this.propagateDuringDescend = false;
        return this;
    }

    public DbBuilder setWideLocks(boolean value) {
        verifyNotBuilt();
        this.wideLocks = value;
        return this;
    }

    public DbBuilder setPropagateDuringDescend(boolean propagateDuringDescend) {
        verifyNotBuilt();
        // The reverse rule: propagation during descent cannot be enabled while deferred locking is
        // on.
        if (deferredLocking && propagateDuringDescend)
            throw new IllegalStateException("Cannot set to true when deferred-locking is on");
        this.propagateDuringDescend = propagateDuringDescend;
        return this;
    }

    public DbBuilder setMonitoringType(MonitorType type) {
        verifyNotBuilt();
        this.monitorType = type;
        return this;
    }

    public DbBuilder setClimb(boolean climb) {
        verifyNotBuilt();
        this.climb = climb;
        return this;
    }

    /**
     * Hook for subclasses to check settings; buildTree calls it first, before anything is built.
     */
    protected void verify() {
    }

    /**
     * Hook for subclasses to reject a node width; setNodeWidth calls it before the value is
     * stored.
     */
    protected void verifyNodeWidth(int nodeWidth) {
    }

    protected PerformanceMonitor makePerformanceMonitor(String name) {
        // A null monitor type falls through to a monitor that records nothing.
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXPerformanceMonitor(product.getName(), name, PerfMXBean.class);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsPerformanceMonitor(product.getName(), name);
        else
            return new NoPerformanceMonitor();
    }

    protected Tree buildTree(String name) {
        verify();
        this.perfMonitor = makePerformanceMonitor(name);

        // Marked built before the store, scheduler and tree are made, so even a failing build
        // locks the settings.
        this.built = true;
        return makeTree(name, makeScheduler(makeStore(name)));
    }

    protected abstract <R, T> DbStore<R, T> makeStore(String name);

    protected <R, Txn> ConcurrentScheduler<R, Txn> makeScheduler(DbStore<R, Txn> store) {
        // Any executor other than a ForkJoinPool, including none at all, gets a
        // ThreadBoundScheduler.
        if (isParallel())
            return new ForkJoinScheduler<R, Txn>(store, this);
        else
            return new ThreadBoundScheduler<R, Txn>(store, this);
    }

    protected abstract SyncFactory<?> getSyncFactory();

    protected abstract <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler);

    protected void verifyNotBuilt() {
        if (built)
            throw new IllegalStateException("Builder settings cannot be changed after an instance has been built");
    }

    Product getProduct() {
        return product;
    }

    public DbBuilder setNodeWidth(int value) {
        verifyNotBuilt();
        verifyNodeWidth(value);
        this.nodeWidth = value;
        // m is 30 percent of the width, truncated: a width of 16 gives 4.8, stored as 4.
        this.m = (int) (0.3 * nodeWidth);
        return this;
    }

    public DbBuilder set_M(int value) {
        verifyNotBuilt();
        // Sets the width alone and leaves m untouched, unlike setNodeWidth; verifyNodeWidth is not
        // called.
        this.nodeWidth = value;
        return this;
    }

    public DbBuilder set_m(int value) {
        verifyNotBuilt();
        this.m = value;
        return this;
    }

    public boolean isParallel() {
        // False when no executor was set, since null is no instance of ForkJoinPool.
        return executor instanceof ForkJoinPool;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public int getQueueBackpressure() {
        return queueBackpressure;
    }

    public int getContentionBackpressure() {
        return contentionBackpressure;
    }
    
    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return uncaughtExceptionHandler;
    }

    public boolean isOptimisticLocking() {
        return optimistic;
    }

    public int getOptimisticLockingHeight() {
        return optimisticLockingHeight;
    }

    public int getOptimisticLockingRetryLimit() {
        return optimisticRetryLimit;
    }

    public boolean isDeferredLocking() {
        return deferredLocking;
    }

    public boolean isPropagateDuringDescend() {
        return propagateDuringDescend;
    }

    public boolean isWideLocks() {
        return wideLocks;
    }

    public MonitorType getMonitoringType() {
        return monitorType;
    }

    public boolean isClimb() {
        return climb;
    }

    public int getNodeWidth() {
        return nodeWidth;
    }

    public int get_m() {
        return m;
    }

    public PerformanceMonitor getPerfMonitor() {
        return perfMonitor;
    }

    protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
        return product.getFlightRecorderMessageFactory();
    }

    @Override
    public String toString() {
        return "DbBuilder:" + "parallel=" + isParallel() + ", executor=" + executor + ", propagateDuringDescend=" + propagateDuringDescend + ", optimistic=" + optimistic + ", optimisticLockingHeight=" + optimisticLockingHeight + ", optimisticRetryLimit=" + optimisticRetryLimit + ", deferredLocking=" + deferredLocking + ", wideLocks=" + wideLocks + ", climb=" + climb + ", nodeWidth=" + nodeWidth + ", m=" + m;
    }
}
