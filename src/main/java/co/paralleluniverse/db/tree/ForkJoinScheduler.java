/*
 * Runs scheduler jobs on a fork-join pool taken from the builder's executor, which must be in
 * async mode. Each job is wrapped in an InitialForkJoinTaskExecutor that runs the job; the job
 * then hands its operation descriptors to submitTasks, which forks one NodeForkJoinTaskExecutor
 * per descriptor. The parent's pending count tracks those children, and each child calls
 * tryComplete when it finishes, so the initial executor's onCompletion reports the job done.
 * Submissions made from outside the pool wait first on backpressure. That wait reads the pending
 * job count and the highContentionLocks map, which node tasks fill when they park on a contended
 * lock and which is pruned as queues drain.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.ForkJoinPoolMonitor;
import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.concurrent.forkjoin.BlockableCountedCompleter;
import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.concurrent.forkjoin.MonitoredForkJoinPool;
import co.paralleluniverse.db.tree.monitoring.JMXForkJoinSchedulerMonitor;
import co.paralleluniverse.db.tree.monitoring.MetricsForkJoinSchedulerMonitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jsr166e.ConcurrentHashMapV8;
import jsr166e.ForkJoinPool;
import jsr166e.ForkJoinTask;

/**
 * A scheduler that uses a fork-join pool.
 * This scheduler requires deferred locking; without it, construction throws an error.
 */
public class ForkJoinScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    /**
     * Threshold used by spinAwait: once the adjusted iteration count reaches 5 the current task
     * yields.
     */
    private static final int SPIN_CYCLES = 5;
    private final String name;
    private final ForkJoinPoolMonitor monitor;
    private final ForkJoinPool fjPool;
    private final int queueBackpressure;
    private final int contentionBackpressure;
    /**
     * Maps a lock to the queue length seen when a node task parked on it with a queue at least
     * contentionBackpressure long. It is null when contentionBackpressure is zero or less, so
     * every access sits behind that check.
     */
    private final Map<ForkJoinReadWriteLock, Integer> highContentionLocks;

    public ForkJoinScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);
        // Construction fails outright unless the inherited DEFERRED_LOCKING flag is on.
        if (!DEFERRED_LOCKING)
            throw new AssertionError("Must use deferred locking with the parallel scheduler");
        this.name = store.getName();
        this.fjPool = (ForkJoinPool) builder.getExecutor();
        // The executor is cast to ForkJoinPool, so a builder supplying another executor type fails
        // here with ClassCastException; a pool not in async mode is rejected.
        if (!fjPool.getAsyncMode())
            throw new IllegalArgumentException("ForkJoinPool used by SpaceBase must be in asyncMode");
        this.queueBackpressure = builder.getQueueBackpressure();
        this.contentionBackpressure = builder.getContentionBackpressure();
        // The contention map exists only when contention backpressure is enabled; the monitor
        // below may therefore receive null.
        this.highContentionLocks = contentionBackpressure > 0 ? new ConcurrentHashMapV8<ForkJoinReadWriteLock, Integer>() : null;
        this.monitor = makeMonitor(store.getName(), builder);
        // Only a MonitoredForkJoinPool can report to the monitor; other pools are used
        // unmonitored.
        if (fjPool instanceof MonitoredForkJoinPool)
            ((MonitoredForkJoinPool)fjPool).setMonitor(monitor);
    }

    /**
     * METRICS selects the metrics-based monitor; every other monitoring type falls through to the
     * JMX one.
     */
    private ForkJoinPoolMonitor makeMonitor(String name, DbBuilder builder) {
        if (builder.getMonitoringType() == DbBuilder.MonitorType.METRICS)
            return new MetricsForkJoinSchedulerMonitor(name, fjPool, highContentionLocks);
        else
            return new JMXForkJoinSchedulerMonitor(name, fjPool, highContentionLocks);
    }

    @Override
    public void unregisterMBeans() {
        // Only the JMX monitor registered beans that need removing before the base class
        // unregisters its own.
        if (monitor instanceof JMXForkJoinSchedulerMonitor)
            ((JMXForkJoinSchedulerMonitor) monitor).unregister();
        super.unregisterMBeans();
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        // Joins are only accepted between schedulers of this same class.
        return scheduler instanceof ForkJoinScheduler;
    }

    @Override
    public Collection<Object> createCollection() {
        return new ThreadedBag<Object>();
    }

    @Override
    public int getQueueLength() {
        // Counts submissions queued from outside the pool, not tasks forked by workers.
        return fjPool.getQueuedSubmissionCount();
    }

    @Override
    public void awaitIdle() throws InterruptedException {
        // Polls every 100 ms; the pool must be quiescent and the pending-job count zero at the
        // same check before returning.
        while (!fjPool.isQuiescent() || numPending() > 0)
            Thread.sleep(100);
        assert numPending() == 0 : getPendingJobsTracker().toString();
    }

    @Override
    public void awaitDone(long timeout) throws InterruptedException {
        // Shuts the pool down so it takes no new work, then waits up to the timeout; the
        // termination result is not reported, so the method also returns when the timeout elapses
        // with tasks still running.
        fjPool.shutdown();
        fjPool.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }
    /**
     * Single stateless instance shared by all executors; each method acts on the
     * BlockableForkJoinTask running on the calling thread, so calls must come from inside such a
     * task.
     */
    private final TaskAux myTaskAux = new TaskAux() {
        @Override
        public boolean reachedExecutionPoint(int label) {
            final BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            return current.reachedExecutionPoint(label);
        }

        @Override
        public void resetExecutionPoint(int label) {
            final BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            current.resetExecutionPoint(label);
        }

        @Override
        public int getExecutionPoint() {
            final BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            return current.getExecutionPoint();
        }

        @Override
        public void spinAwait(int iteration) {
            final BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            // A task that has parked before gets its park count plus 5 added, so it yields at
            // once. Example: iteration 0 with no parks gives 0 and no yield; iteration 0 after 2
            // parks gives 0+2+5=7 and yields.
            iteration += current.getParkCount() + (current.getParkCount() > 0 ? SPIN_CYCLES : 0);
            if (iteration >= SPIN_CYCLES)
                current.yield1();
        }

        @Override
        public long getSpinCycles() {
            final BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            return current.getParkCount();
        }

        @Override
        public long getSpinTime() {
            final BlockableForkJoinTask current = BlockableForkJoinTask.getCurrent();
            // Zero when the task never parked; otherwise nanoseconds since its park timestamp,
            // read from the monitor's clock.
            if (current.getParkCount() == 0)
                return 0;
            return getMonitor().nanoTime() - current.getParkTimestamp();
        }
    };

    @Override
    public void execute(Scheduler.Job<R> j) {
        // The base class handles the job first; then the job is bound to a new initial executor.
        super.execute(j);
        Job<R, Txn> job = (Job<R, Txn>) j;
        final InitialForkJoinTaskExecutor<R, Txn> initialTaskExecutor = new InitialForkJoinTaskExecutor<R, Txn>(job);
        // The executor is stored on the job before scheduling, so it is already set when compute
        // can start on a worker.
        job.setInitialExecutor(initialTaskExecutor);
        execute(initialTaskExecutor);
    }

    private void execute(BlockableForkJoinTask<?> action) {
        // Inside the pool the task is forked onto the current worker's queue without backpressure;
        // outside callers wait on backpressure and then submit to the pool.
        if (ForkJoinTask.inForkJoinPool())
            action.fork();
        else {
            applyBackpressure();
            fjPool.execute(action);
        }
    }

    private void applyBackpressure() {
        // When queue backpressure is off, the contention checks are skipped too, even if
        // contentionBackpressure is positive.
        if (queueBackpressure <= 0)
            return;
        try {
            // The first phase sleeps 5 ms at a time while pending jobs exceed ten times the queue
            // limit or the worst recorded contention exceeds ten times the contention limit. With
            // queueBackpressure 100 it holds callers while more than 1000 jobs are pending.
            while (!Thread.currentThread().isInterrupted() && (((queueBackpressure > 0) && numPending() > 10 * queueBackpressure)
                    || ((contentionBackpressure > 0) && (maxContention() > contentionBackpressure * 10)))) {
                Thread.sleep(5);
                cleanupHighContentionLocks();
            }
            // The second phase sleeps 1 ms at a time while pending jobs exceed the plain limit
            // (over 100 in the example) or any lock is still recorded as contended. An interrupt
            // ends either loop.
            while (!Thread.currentThread().isInterrupted() && (((queueBackpressure > 0) && numPending() > queueBackpressure)
                    || ((contentionBackpressure > 0) && !highContentionLocks.isEmpty()))) {
                Thread.sleep(1);
                cleanupHighContentionLocks();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can see it; the action is still
            // submitted afterwards.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns 0 for an empty map; values are queue lengths recorded at park time and may be older
     * than the lock's current queue.
     */
    private int maxContention() {
        int max = 0;
        for (int value : highContentionLocks.values()) {
            if (value > max)
                max = value;
        }
        return max;
    }

    private void cleanupHighContentionLocks() {
        if (contentionBackpressure <= 0)
            return;
        // Removes locks whose current queue has fallen below the limit. It iterates the concurrent
        // map's key set, so entries can be removed while node tasks keep adding new ones.
        for (Iterator<ForkJoinReadWriteLock> it = highContentionLocks.keySet().iterator(); it.hasNext();) {
            final ForkJoinReadWriteLock lock = it.next();
            int queueLength = lock.queueLength();
            if (queueLength < contentionBackpressure)
                it.remove();
        }
    }

    /**
     * Base for both executor kinds: job is shared by all executors of one job, task is the
     * scheduler task bound to this executor, and thread records the last thread that ran it.
     */
    abstract class ForkJoinTaskExecutor<R, Txn> extends BlockableCountedCompleter<Void> implements TaskExecutor<R, Txn> {
        final Job<R, Txn> job;
        ConcurrentSchedulerTask<R, Txn> task;
        Thread thread;

        public ForkJoinTaskExecutor(Job<R, Txn> job) {
            this.job = job;
        }

        /**
         * Child constructor: passes the parent to the base, shares its job and records the forking
         * thread as this executor's thread.
         */
        public ForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other) {
            super(other);
            this.job = other.job;
            this.thread = Thread.currentThread();
        }

        /**
         * Keeps the kind of task: a JoinTask stays a JoinTask (and the job must then be a
         * JoinJob), and anything else becomes a plain ConcurrentSchedulerTask.
         */
        final ConcurrentSchedulerTask<R, Txn> newTask(ConcurrentSchedulerTask<R, Txn> oldTask) {
            if (oldTask instanceof JoinTask)
                return new JoinTask((JoinJob) job, this);
            else
                return new ConcurrentSchedulerTask<R, Txn>(job, this);
        }

        @Override
        protected boolean exec() {
            try {
                return super.exec();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
                throw t;
            }
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            // When the executor runs on a different thread than last recorded, it gets a fresh
            // task object bound to that thread. Node executors call this at the start of compute.
            if (thread != currentThread) {
                task = newTask(task);
                thread = currentThread;
                task.record(1, "ForkJoinTaskExecutor", "compute", "Started new task on thread %s", currentThread);
            }
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods) {
            setTask(task);
            // The pending count is set to the number of descriptors before any child is forked, so
            // children that finish early are counted against it.
            setPendingCount(ods.size());
            // Checked once: inside a worker, children are forked locally; otherwise each child is
            // submitted to the pool.
            final boolean fjThread = ForkJoinTask.inForkJoinPool();
            int count = 0;
            assert this.task == null || this.task == task;
            for (final OpDescriptor<R> od : ods) {
                count++;
                final NodeForkJoinTaskExecutor<R, Txn> exec = new NodeForkJoinTaskExecutor<R, Txn>(this, od);
                if (fjThread) {
                    task.record(1, "ForkJoinScheduler", "submitTasks", "forking task %s od %s", exec, od);
                    exec.fork();
                } else {
                    task.record(1, "ForkJoinScheduler", "submitTasks", "submitting task %s od %s", exec, od);
                    fjPool.execute(exec);
                }
            }
            // Each descriptor yields exactly one child executor.
            assert count == ods.size() : "count: " + count + " ods.size(): " + ods.size();
        }

        @Override
        public final TaskAux createTaskAux() {
            // All executors share the one scheduler-wide TaskAux.
            return myTaskAux;
        }

        void setTask(ConcurrentSchedulerTask<R, Txn> task) {
            assert this.task == null || this.task == task;
            this.task = task;
        }

        @Override
        public void internalJoin() {
            // Blocks until completion; an interrupt is wrapped in RuntimeException, and a failed
            // computation rethrows its original cause.
            try {
                get();
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw Exceptions.rethrow(ex.getCause());
            }
        }

        @Override
        public boolean internalJoin(long timeout, TimeUnit unit) {
            try {
                get(timeout, unit);
            } catch (TimeoutException ex) {
                // A timeout is reported as false instead of an exception; normal completion
                // returns true.
                return false;
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw Exceptions.rethrow(ex.getCause());
            }
            return true;
        }
    }

    /**
     * Root executor of a job: run binds the job's task, and compute runs the job and then signals
     * its own part done.
     */
    class InitialForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {
        public InitialForkJoinTaskExecutor(Job<R, Txn> job) {
            super(job);
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            task.record(1, "InitialForkJoinTaskExecutor", "run", "%s", this);
            setTask(task);
        }

        @Override
        public void compute() {
            final Thread currentThread = Thread.currentThread();
            // The thread is recorded before job.run, which may call run or submitTasks and so set
            // task; task may still be null afterwards, hence the check.
            this.thread = currentThread;
            this.job.run();
            if (this.task != null)
                this.task.record(1, "InitialForkJoinTaskExecutor", "compute", "%s Started task on thread %s", this, currentThread);
            // Completion of the job also waits on any children counted by submitTasks, since each
            // of them calls tryComplete.
            tryComplete();
        }

        @Override
        public void onCompletion(BlockableCountedCompleter<?> caller) {
            // Errors from job.done go to the handler instead of propagating out of the completion
            // callback.
            try {
                record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s done.", job, job.op, job.txn);
                job.done();
            } catch (Throwable t) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean onExceptionalCompletion(Throwable t, BlockableCountedCompleter<?> caller) {
            record(1, "ForkJoinTaskExecutor", "onCompletion", "Job %s, op: %s txn: %s exception: %s", job, job.op, job.txn, t);
            // The job records the failure before the handler is notified; returning false keeps
            // the exception from being passed further along the completer chain.
            job.setException(null, t);
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            return false;
        }
    }

    class NodeForkJoinTaskExecutor<R, Txn> extends ForkJoinTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {
        private final OpDescriptor<R> od;

        /**
         * Each node executor gets its own task, of the same kind as the parent's, to carry one
         * descriptor.
         */
        public NodeForkJoinTaskExecutor(ForkJoinTaskExecutor<R, Txn> other, OpDescriptor<R> od) {
            super(other);
            this.od = od;
            this.task = newTask(other.task);
        }

        @Override
        public void compute() {
            // The base compute may replace task if this executor now runs on a different thread
            // than the one that forked it.
            super.compute();
            task.record(1, "NodeForkJoinTaskExecutor", "compute", "%s od: %s", this, od);
            // Continues the operation for this executor's descriptor, then counts this child
            // complete.
            task.cont(od);
            tryComplete();
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            // Node executors are only started by submitTasks, never through run.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void onParked(boolean yield) {
            super.onParked(yield);
            if (contentionBackpressure <= 0)
                return;
            final ForkJoinReadWriteLock lock = getLock();
            if (lock == null || getLockMode() != 1)
                return;
            int queueLength = lock.queueLength();
            if (queueLength >= contentionBackpressure)
                highContentionLocks.put(lock, queueLength);
        }

        @Override
        protected void clearEnqueued() {
            // When the task leaves a lock's queue, the lock is dropped from the map once its queue
            // is below the limit, before the base class clears its own state.
            if (contentionBackpressure > 0) {
                final ForkJoinReadWriteLock lock = getLock();
                if (lock != null && getLockMode() == 1
                        && highContentionLocks.containsKey(lock)) {
                    int queueLength = lock.queueLength();
                    if (queueLength < contentionBackpressure)
                        highContentionLocks.remove(lock);
                }
            }
            super.clearEnqueued();
        }
    }
}
