/*
 * Runs tree operations as concurrent jobs over a lock-based store. A job opens a transaction,
 * wraps its operation in an OpDescriptor and hands a ConcurrentSchedulerTask to a TaskExecutor.
 * Each descriptor then passes through prepareCont (take or check the node's lock), cont1 (run the
 * operation) and handleTasks (release or hand over locks and emit child descriptors). Parent locks
 * are either held while children are locked or, in deferred mode, counted and released by the last
 * child; optimistic mode reads versions instead of locking and throws Retry to restart from the
 * root. All jobs of one scheduler share its thread-local current job, pending-jobs tracker and
 * monitor.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Bits;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.common.util.Pair;
import co.paralleluniverse.concurrent.forkjoin.ParkableForkJoinTask;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses supply awaitIdle, awaitDone and the TaskExecutor strategy. The five configuration
 * flags are fixed at construction and copied into every task's mode byte, so each task sees the
 * settings its scheduler was built with.
 */
@SuppressWarnings({"LeakingThisInConstructor", "CollectionContainsUrl"})
public abstract class ConcurrentScheduler<R, Txn> extends Scheduler<R> {
    // When true, a child locks itself in prepareCont and then gives back its share of the parent's
    // lock counter. When false, lockCouple locks the children while the parent is still held.
    final boolean DEFERRED_LOCKING;
    // True only when the builder asks for optimistic locking and the store reports that it can
    // support it.
    final boolean OPTIMISTIC_LOCKING;
    // When true, X children of an X parent are handed to postLockChild during locking, and
    // TaskData keeps its own copies of child refs and data bits because the node can change under
    // it.
    final boolean PROPAGATE_DURING_DESCEND;
    // Number of optimistic retries before retryOperation falls back to the job's own lock mode.
    // The builder value is narrowed to a byte, so values above 127 wrap.
    final byte RETRY_LIMIT;
    // Node level at or below which optimistic root reads give up, and one above which
    // attemptContinueOptimistic gives up, so that the lowest levels are always locked for real.
    final int OPTIMISTIC_LOCKING_HEIGHT;

    public ConcurrentScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);

        this.DEFERRED_LOCKING = builder.isDeferredLocking();
        this.PROPAGATE_DURING_DESCEND = builder.isPropagateDuringDescend();
        OPTIMISTIC_LOCKING = builder.isOptimisticLocking() && store.optimisticLockingPossible();
        this.OPTIMISTIC_LOCKING_HEIGHT = builder.getOptimisticLockingHeight();
        RETRY_LIMIT = (byte) builder.getOptimisticLockingRetryLimit();
        this.monitor = builder.getPerfMonitor();
    }

    public abstract void awaitIdle() throws InterruptedException;

    public abstract void awaitDone(long timeout) throws InterruptedException;

    @Override
    public DbStore<R, Txn> getStore() {
        return (DbStore<R, Txn>) super.getStore();
    }

    // The tracker counts jobs from start (via execute) to done (via closeTransaction); numPending
    // reads it.
    public PendingJobsTracker getPendingJobsTracker() {
        return pendingJobsTracker;
    }
    private final PerformanceMonitor monitor;
    // Holds the job whose operation is running on this thread. It is bound around op.init, op.run
    // and op.done, and runOrAppenJob reads it to nest new jobs under the running one.
    private final ThreadLocal<Job<R, Txn>> currentJob = new ThreadLocal<Job<R, Txn>>();
    private final PendingJobsTracker pendingJobsTracker = new PendingJobsTracker();

    // Drives a job's tasks: run starts the first task, submitTasks dispatches further descriptors,
    // and isDone and internalJoin back Job.isDone and Job.join.
    interface TaskExecutor<R, Txn> {

        void run(ConcurrentSchedulerTask<R, Txn> startingTask);

        void submitTasks(ConcurrentSchedulerTask<R, Txn> currentTask, Collection<? extends OpDescriptor<R>> ods);

        TaskAux createTaskAux();

        boolean isDone();

        void internalJoin();

        boolean internalJoin(long timeout, TimeUnit unit);
    }

    // Per-task helper for numbered execution-point labels and spin backoff. prepareCont reads the
    // current label to pick a lock mode, and the spin counters feed the monitor and the give-up
    // thresholds of the optimistic loops.
    abstract static class TaskAux {

        public abstract boolean reachedExecutionPoint(int label);

        public abstract void resetExecutionPoint(int label);

        public abstract int getExecutionPoint();

        public abstract void spinAwait(int iteration);

        public abstract long getSpinTime();

        public abstract long getSpinCycles();
    }

    @Override
    public <T> Scheduler.Job<R> createDescendJob(Syncer syncer, LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return new DescendJob<R, Txn>(syncer, this, lockMode, op, keepTransactionOpen);
    }

    @Override
    public <T> Scheduler.Job<R> createClimbJob(final Syncer syncer, final R dataRef, final ClimbOperation<R, T> climbOp, final LockMode lockMode) {
        return new ClimbJob<R, Txn>(syncer, this, dataRef, climbOp, lockMode);
    }

    @Override
    public <T, R2, T2> Scheduler.Job<R> createJoinJob(Syncer syncer, JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other) {
        // The other scheduler is cast to ConcurrentScheduler; JoinJob's constructor then rejects
        // it unless isCompatibleJoinScheduler accepts it.
        return new JoinJob<R, R2, Txn>(syncer, this, op, lockMode, (ConcurrentScheduler) other);
    }

    public PerformanceMonitor getMonitor() {
        return monitor;
    }

    void setCurrentTransaction(Job<R, Txn> job) {
        // A null job removes the thread-local entry rather than storing null, so the thread keeps
        // no reference after an operation ends.
        if (job != null)
            currentJob.set(job);
        else
            currentJob.remove();
    }

    private Job<R, Txn> getCurrentTransaction() {
        return currentJob.get();
    }

    @Override
    public Job.State getCurrentTransactionState() {
        final Job job = getCurrentTransaction();
        return job != null ? job.getState() : null;
    }

    @Override
    public Scheduler.Job<R> runOrAppenJob(Scheduler.Job<R> job) {
        // When called from inside an operation on this thread, the new job becomes a child of the
        // running job and is returned without being started; otherwise the base class handles it.
        final Job<R, Txn> _currentJob = getCurrentTransaction();
        if (_currentJob != null) {
            _currentJob.addChild(job);
            return job;
        } else
            return super.runOrAppenJob(job);
    }

    @Override
    public void execute(final Scheduler.Job<R> job) {
        // Here execute only registers the job as pending with the monitor and the tracker.
        start((Job) job);
    }

    private void start(Job job) {
        // A job that is about to descend again was never passed to done, because
        // DescendJob.closeTransaction skipped it. Returning here keeps the pending count balanced
        // and stops it counting the job twice.
        if (job.shouldDescendAgain())
            return;
        monitor.addPendingJob(job instanceof PropagateJob);
        if (pendingJobsTracker != null)
            pendingJobsTracker.start(job);
    }

    // Counterpart of start, called from closeTransaction; the flag tells the monitor whether this
    // was a propagate job.
    private void done(Job job) {
        monitor.removePendingJob(job instanceof PropagateJob);
        if (pendingJobsTracker != null)
            pendingJobsTracker.done(job);
    }

    protected long numPending() {
        if (pendingJobsTracker != null)
            return pendingJobsTracker.numPending();
        else
            return 0;
    }

    // Base of all jobs. The constructor opens the store transaction and counts it. State moves
    // from CREATED to RUNNING in run, then to FINISHING and DONE in done. The exception field
    // keeps only the first failure.
    protected static abstract class Job<R, Txn> extends Scheduler.Job<R> {
        State state;
        final ConcurrentScheduler<R, Txn> scheduler;
        final DbStore<R, Txn> store;
        final Txn txn;
        R startingRef;
        Operation<R, ?> op;
        LockMode lockMode;
        /**
         * The first exception wins through compareAndSet; later ones are dropped, and setException
         * reports which call won.
         */
        private final AtomicReference<Throwable> exception = new AtomicReference<Throwable>(null);
        /**
         * Zero means not started yet. setStartTime writes it only once, so a second descent keeps
         * the original start time for monitorJob.
         */
        long startTimeNanos;

        public Job(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, R startingRef, LockMode rootLockMode, Operation<R, ?> op) {
            super(syncer);
            this.scheduler = scheduler;
            this.store = scheduler.getStore();
            this.txn = store.newTransaction(this);
            this.startingRef = startingRef;
            this.op = op;
            this.lockMode = rootLockMode;
            this.state = State.CREATED;
            this.monitor = scheduler.getMonitor();
            this.monitor.addTransaction();
        }

        @Override
        public State getState() {
            return state;
        }
        final PerformanceMonitor monitor;
        /**
         * Set by the executor before isDone and join are used; both delegate to it.
         */
        private TaskExecutor<R, Txn> initialExecutor;

        void setInitialExecutor(TaskExecutor<R, Txn> initialExecutor) {
            // The executor may be set, cleared, or set again to the same instance, but never
            // swapped directly for a different one.
            assert this.initialExecutor == null || initialExecutor == null || this.initialExecutor == initialExecutor;
            this.initialExecutor = initialExecutor;
        }

        TaskExecutor<R, Txn> getInitialExecutor() {
            return initialExecutor;
        }

        @Override
        public boolean isDone() {
            return initialExecutor.isDone();
        }

        @Override
        public void join() {
            initialExecutor.internalJoin();
        }

        @Override
        public boolean join(long timeout, TimeUnit unit) {
            return initialExecutor.internalJoin(timeout, unit);
        }

        @Override
        public ConcurrentScheduler<R, Txn> getScheduler() {
            return scheduler;
        }

        @Override
        public DbStore<R, Txn> getStore() {
            return store;
        }

        ConcurrentSchedulerTask<R, Txn> createTask() {
            return new ConcurrentSchedulerTask<R, Txn>(this, initialExecutor);
        }

        protected void monitorJob() {
        }

        protected void setStartTime() {
            if (startTimeNanos == 0)
                startTimeNanos = monitor.nanoTime();
        }

        /**
         * Binds the job and its transaction to the thread for op.init and unbinds both in finally.
         * A UserException's cause is recorded as the job's exception. A false result finishes the
         * job through done() so that no descent starts.
         */
        boolean runOpInit(ConcurrentSchedulerTask<R, Txn> task) {
            getScheduler().setCurrentTransaction(this);
            assert txn != null;
            store.setCurrentTransaction(txn);
            try {
                boolean res;
                try {
                    res = op.init(task);
                    task.record(1, "ConcurrentScheduler.Job", "runOpInit", "init op %s returned %s", op, res);
                } catch (UserException e) {
                    setException(task, e.getCause());
                    res = false;
                }

                if (res)
                    return true;

                done();
                return false;
            } finally {
                getScheduler().setCurrentTransaction(null);
                store.setCurrentTransaction(null);
            }
        }

        /**
         * A null ref gives a root descriptor with the locked flag off; a non-null ref sets the
         * locked flag because isLocked is passed as ref != null. The single descriptor is
         * submitted to the task before the executor runs it.
         */
        public void run(R ref, LockMode lockMode) {
            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            if (!runOpInit(task))
                return;

            final OpDescriptor<R> od = new OpDescriptor(this, op, ref, lockMode, ref != null, (byte) 0);
            task.record(1, "ConcurrentScheduler.Job", "run", "starting descend %s op: %s, txn: %s", this, op, txn);
            task.submitTasks(Collections.singleton(od));

            run(task);
        }

        protected void run1() {
            run(startingRef, lockMode);
        }

        @Override
        public void run() {
            // Marks RUNNING and stamps the start time before the subclass-specific run1.
            state = State.RUNNING;
            setStartTime();
            run1();
        }

        @Override
        public void done() {
            // Calling done twice does nothing once the job is DONE.
            if (state == State.DONE) {
                return;
            }
            // FINISHING is the state that unlockData(Object) demands, so op.done may release data
            // kept locked by dontUnlockData.
            state = State.FINISHING;

            // The job is bound to the thread so nested jobs created by op.done attach to it as
            // children.
            getScheduler().setCurrentTransaction(this);

            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            task.record(1, "ConcurrentScheduler.Job", "done", "job %s finishing.", this);

            try {
                if (op != null) {
                    // A job that recorded an exception reports it through doneExceptionally
                    // instead of done.
                    if (hasException())
                        op.doneExceptionally(task, getException());
                    else
                        op.done(task);
                }
            } catch (UserException e) {
                // A UserException thrown by done is recorded and the method returns, but the
                // finally block still closes the transaction.
                setException(null, e.getCause());
                return;
            } catch (Exception e) {
                task.record(1, "ConcurrentScheduler.Job", "done", "%s Exception: %s %s", this, e, e.getStackTrace());
                throw e;
            } finally {
                // The finally block runs on every path: it sets DONE, unbinds the thread, and
                // closes the transaction. The inner finally makes monitorJob and super.done run
                // even if closing throws.
                task.clearUnlockedData();
                state = State.DONE;
                getScheduler().setCurrentTransaction(null);
                try {
                    closeTransaction();
                } finally {
                    monitorJob();
                    super.done();
                }
            }
        }

        @Override
        public void postJoin() {
            checkException();
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Scheduler.Operation<R, T> op) {
            // Only DescendJob supports running a second descent in the same transaction.
            throw new UnsupportedOperationException();
        }

        public boolean isKeepTransactionOpen() {
            return false;
        }

        void run(ConcurrentSchedulerTask<R, Txn> startingTask) {
            initialExecutor.run(startingTask);
        }

        void setBifurcation(ConcurrentSchedulerTask<R, Txn> task) {
            final ConcurrentSchedulerTask<R, Txn>.TaskData<R> td = task.taskData;
            // Records the level and current lock mode of the node where the descent split.
            monitor.addDescendXBifurcationLevel(((Node) td.getObj()).getLevel(), td.currentLockMode);
        }

        boolean setException(ConcurrentSchedulerTask<R, Txn> task, Throwable exception) {
            // Returns true only for the call that stored the first exception; the task, when
            // given, logs it with its stack.
            final boolean res = this.exception.compareAndSet(null, exception);
            if (task != null)
                task.record(1, "ConcurrentScheduler.Job", "setException", "got an exception: %s, stack: %s", exception, Arrays.toString(exception.getStackTrace()));
            return res;
        }

        protected boolean hasException() {
            return exception.get() != null;
        }

        protected Throwable getException() {
            return exception.get();
        }

        protected void checkException() {
            Throwable t = getException();
            if (t != null) {
                Exceptions.rethrow(t);
            }
        }

        void closeTransaction() {
            // Closes the store transaction first, then removes the job from the pending count.
            getStore().closeTransaction(txn);
            getScheduler().done(this);
        }

        @Override
        public String toString() {
            // Children are appended recursively, so nested jobs print as a "+"-joined chain.
            String str = "Job@" + Integer.toHexString(System.identityHashCode(this)) + "{txn: " + txn + ", op: " + op + ", sync: " + syncer + '}';
            final Collection<Scheduler.Job> children = getChildren();
            if (children != null && !children.isEmpty()) {
                StringBuilder sb = new StringBuilder(str);
                for (Scheduler.Job child : children)
                    sb.append(" + ").append(child.toString());
                return sb.toString();
            }
            return str;
        }
    }

    // A descent from the root. With keepTransactionOpen it pins the first bifurcation node (where
    // the descent splits into several children or reaches a data child) with one extra lock count,
    // so descendAgain can restart from that node in the same transaction.
    protected static class DescendJob<R, Txn> extends Job<R, Txn> {
        private boolean keepTransactionOpen;
        private LockMode bifurcationLockMode;
        private R bifurcationRef;
        /**
         * Incremented by setBifurcation each time a bifurcation node is recorded.
         */
        private volatile byte sync;
        private volatile boolean shouldDescendAgain;

        public <T> DescendJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, LockMode rootLockMode, Operation<R, ?> op, boolean keepTransactionOpen) {
            super(syncer, scheduler, null, rootLockMode, op);
            this.keepTransactionOpen = keepTransactionOpen;
        }

        @Override
        public boolean isKeepTransactionOpen() {
            return keepTransactionOpen;
        }

        @Override
        protected void monitorJob() {
            // The descent time is measured from the first start, which covers any second descent.
            monitor.addDescend(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        void closeTransaction() {
            // While another descent is pending, the transaction stays open and the job stays
            // counted as pending; an exception closes it anyway.
            if (!shouldDescendAgain() || hasException())
                super.closeTransaction();
        }

        @Override
        public void run(R ref, LockMode lockMode) {
            // Only descents that start at the root in S or P mode switch to optimistic O, and each
            // switch is counted by the monitor.
            if (scheduler.OPTIMISTIC_LOCKING && ref == null && (lockMode == LockMode.S || lockMode == LockMode.P)) {
                monitor.addOptimisticLockingTransaction();
                lockMode = LockMode.O;
            }
            // Clearing the bifurcation lets setBifurcation's assert hold and lets the new descent
            // record its own split point.
            bifurcationRef = null;
            bifurcationLockMode = null;
            super.run(ref, lockMode);
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Scheduler.Operation<R, T> op) {
            // The syncer is reset and the new operation installed before the restart point is
            // chosen.
            syncer.reset();
            byte _sync = sync;
            this.op = op;
            this.keepTransactionOpen = keepTransactionOpen;
            // The restart point becomes the bifurcation node and its lock mode. Without a
            // bifurcation the starting ref becomes null (the root) and shouldDescendAgain is left
            // unchanged.
            startingRef = bifurcationRef;
            this.lockMode = bifurcationLockMode;
            R ref = bifurcationRef;
            if (ref != null) {
                assert bifurcationLockMode == lockMode;
                shouldDescendAgain = true;
                // Clearing the executor lets a new executor attach for the second run; the
                // lockMode argument is checked only by the assert.
                setInitialExecutor(null);
            }
        }

        @Override
        public boolean shouldDescendAgain() {
            return shouldDescendAgain;
        }

        @Override
        public void done() {
            // Cleared first so that closeTransaction, reached through super.done, closes the
            // transaction this time.
            shouldDescendAgain = false;
            super.done();
        }

        @Override
        void setBifurcation(ConcurrentSchedulerTask<R, Txn> task) {
            // Marks the task data bifurcated, so child descriptors carry the flag and later levels
            // record no second bifurcation. With keepTransactionOpen the node gets one extra lock
            // count, which keeps it locked after its children release their shares. Its siblings
            // are unlocked, because only the node itself is pinned.
            super.setBifurcation(task);
            assert bifurcationRef == null;
            final ConcurrentSchedulerTask<R, Txn>.TaskData<R> td = task.taskData;
            td.setBifurcated();
            if (keepTransactionOpen) {
                task.record(1, "ConcurrentScheduler.DescendJob", "setBifurcation", "bifurcating on node %s", td.getRef());
                td.store.addLockCounter(td.makeOrGetLockCounter(), td.ref, td.currentLockMode, txn, 1);
                bifurcationRef = td.getRef();
                bifurcationLockMode = td.currentLockMode;
                sync++;
                final Node<R, ?> node = (Node) td.getObj();
                task.unlockSiblings(getStore(), node, bifurcationLockMode);
                assert (bifurcationLockMode == LockMode.X | bifurcationLockMode == LockMode.S);
            }
        }

        @Override
        boolean setException(ConcurrentSchedulerTask<R, Txn> task, Throwable exception) {
            boolean res;
            // Only the winning (first) exception releases the pinned bifurcation node, so a later
            // exception does not unlock it a second time.
            if (res = super.setException(task, exception)) {
                if (bifurcationRef != null)
                    getStore().unlock(bifurcationRef, bifurcationLockMode, txn);
            }
            return res;
        }
    }

    // Starts at a data item and climbs parent links under X locks while op.climb returns true,
    // then runs a descent from the highest node reached. If a parent cannot be locked without
    // collision, or has been deleted, run1 falls back to a full descent with the climb operation's
    // descend operation.
    protected static class ClimbJob<R, Txn> extends Job<R, Txn> {
        final R climbDataRef;
        final ClimbOperation<R, ?> climbOp;
        /**
         * While true, the task's schedule asserts that it is not called and schedulePropagate is
         * ignored.
         */
        private boolean nowClimbing = false;

        public <T> ClimbJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, R climbDataRef, ClimbOperation<R, T> climbOp, LockMode rootLockMode) {
            super(syncer, scheduler, null, rootLockMode, null);
            this.climbDataRef = climbDataRef;
            this.climbOp = climbOp;
        }

        @Override
        protected void monitorJob() {
            monitor.addSuccessfulClimb(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        ConcurrentSchedulerTask<R, Txn> createTask() {
            return new ConcurrentSchedulerTask<R, Txn>(this, getInitialExecutor()) {
                @Override
                public <T> void schedule(Node<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
                    assert !nowClimbing;
                    super.schedule(node, index, lockMode, op);
                }

                @Override
                public <T> void schedulePropagate(Node<R, T> child) {
                    if (!nowClimbing)
                        super.schedulePropagate(child);
                }
            };
        }

        @Override
        public void run1() {
            // The job is bound to this thread for the whole climb and any fallback descent, and
            // unbound in finally.
            getScheduler().setCurrentTransaction(this);
            try {
                final ConcurrentSchedulerTask<R, Txn> task = createTask();
                // False means the climb gave up. The op is replaced and super.run1 descends from
                // startingRef, which is null here, so the descent starts at the root.
                if (!climb(task, climbDataRef, climbOp)) {
                    op = climbOp.getDescendOperation();
                    super.run1();
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        /**
         * Returns true when the job was finished or a descent from a climbed node was started, and
         * false when the caller must fall back to a full descent. Every return path releases the
         * data lock.
         */
        private <T> boolean climb(final ConcurrentSchedulerTask<R, Txn> task, R dataRef, ClimbOperation<R, T> op) {
            task.record(1, "ConcurrentScheduler", "climb", "climbing from %s. op: %s", dataRef, op);

            final LockMode climbLockMode = LockMode.X;
            R nodeRef;
            Node<R, T> node;
            Data<R, T> data;

            this.nowClimbing = true;
            final long startTime = monitor.nanoTime();
            task.reachedExecutionPoint(5);

            // Each attempt locks the data X and then tries its parent node only if uncontended. On
            // a collision the data is released and spinAwait(iter) backs off before the next
            // attempt.
            for (int iter = 0;; iter++) {
                monitor.addClimbAttempt();
                task.lock(dataRef, climbLockMode, true);
                data = (Data<R, T>) getStore().get(dataRef, txn);
                // A missing or deleted data item leaves nothing to climb: the job finishes, and
                // true is returned so that no fallback descent runs.
                if (data == null || data.isDeleted()) {
                    this.nowClimbing = false;
                    task.record(1, "ConcurrentScheduler", "climb", "No data or deleted %s", data);
                    task.unlock(dataRef, LockMode.X, true);
                    done();
                    return true;
                }

                if (task.lockParentIfNoCollision(data, climbLockMode))
                    break;

                task.unlock(dataRef, LockMode.X, true);
                task.spinAwait(iter);
            }

            // At this point both the data item and its node are held X (the node with its
            // siblings).
            nodeRef = data.getNode();
            node = (Node) getStore().get(nodeRef, txn);
            long spinDuration = task.getSpinTime();
            // Time spent spinning for the first parent is reported as an S collision.
            if (spinDuration > 0)
                monitor.addCollision(LockMode.S, spinDuration);

            task.reachedExecutionPoint(6);

            int levels = 0;
            task.record(1, "ConcurrentScheduler", "climb", "got data and node %s", nodeRef);
            // If the operation is satisfied at data level, the node and data are released and the
            // job finishes without climbing.
            if (!op.run(task, data)) {
                node.beforeUnlockX(task);
                task.unlock(nodeRef, LockMode.X, false);

                task.unlock(dataRef, LockMode.X, true);
                task.record(1, "ConcurrentScheduler", "climb", "climb done.");

                this.nowClimbing = false;
                done();
                return true;
            }

            Scheduler.Operation<R, T> descendOp = null;
            boolean unlockNode = true;
            try {
                boolean isRoot = false;
                while (true) {
                    // op.climb decides, node by node, whether to go one level higher.
                    if (op.climb(task, node)) {
                        assert !node.isFlag(Node.SPLIT);
                        // No parent means this node is the root, so the climb stops here.
                        if (node.getParent() == null) {
                            isRoot = true;
                            break;
                        }
                        task.record(1, "ConcurrentScheduler", "climb", "trying to lock parent %s", node.getParent());
                        // A collision on a non-root node abandons the climb. The finally block
                        // releases the data and this node, because unlockNode is still true.
                        if (!task.lockParentIfNoCollision(node, climbLockMode)) {
                            task.record(1, "ConcurrentScheduler", "climb", "locking parent %s failed. climb failed.", node.getParent());
                            if (!node.isRoot()) {
                                monitor.addUnsuccessfulClimb(levels, monitor.nanoTime() - startTime);
                                return false;
                            }
                            isRoot = true;
                            break;
                        }

                        final R parentRef = node.getParent();
                        assert parentRef != null;
                        final Node<R, T> parent = (Node<R, T>) getStore().get(parentRef, txn);

                        // A parent deleted after being locked is released with its siblings, and
                        // the climb fails.
                        if (parent == null || parent.isDeleted()) {
                            if (parent != null)
                                task.unlockSiblings(getStore(), parent, climbLockMode);
                            task.unlockNoSiblings(getStore(), parentRef, climbLockMode);
                            monitor.addUnsuccessfulClimb(levels, monitor.nanoTime() - startTime);
                            return false;
                        }

                        task.postLockChild(nodeRef, parentRef, true); // no need to call lockParentIfNoCollision because the parent is locked ATM
                        // The child is finished and the parent condenses its children while both
                        // are held; then the child is released and the walk moves up one level.
                        node.beforeUnlockX(task);

                        parent.condenseChildren(task);

                        task.unlock(nodeRef, LockMode.X, false);

                        nodeRef = parentRef;
                        node = parent;
                        levels++;
                    } else
                        break;
                }

                task.record(1, "ConcurrentScheduler", "climb", "running op %s on %s", op, node.getRef());
                // Returns the operation to descend with. The node stays X-locked
                // (unlockNode=false) because it becomes the already-locked start of that descent.
                descendOp = op.run(task, node);
                unlockNode = false;
            } catch (IKnowWhatImDoing e) {
                // locks are released below; descend continues from the current node
            } finally {
                // The data lock is always released here; the node lock is released only if op.run
                // did not complete.
                this.nowClimbing = false;
                task.unlock(dataRef, LockMode.X, true);

                if (nodeRef != null && unlockNode) {
                    node.beforeUnlockX(task);
                    task.unlock(nodeRef, LockMode.X, false);
                }
            }

            monitor.addClimbLevels(levels);
            task.record(1, "ConcurrentScheduler", "climb", "climb done. now descending from %s with op %s.", node.getRef(), descendOp);

            // The descriptor is marked locked and carries the node's level. If descendOp is null
            // or its init returns false, only postWrite and handleTasks run on the node.
            final OpDescriptor<R> descendOd = new OpDescriptor(this, descendOp, node, LockMode.X, true, (byte) 0);
            task.setOd(descendOd);

            if (descendOp != null && descendOp.init(task))
                descendOp.run(task, node);
            node.postWrite(task);

            // handleTasks releases or hands over the node's lock and submits any scheduled
            // children; run then drives the executor.
            task.handleTasks();
            run(task);

            return true;
        }
    }

    protected static class JoinJob<R, R2, Txn> extends Job<R, Txn> {
        final DbStore<R2, Txn> otherStore;
        final Tree<R2, ?> otherTree;

        public <T, T2> JoinJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, Scheduler.JoinOperation<R, T, R2, T2> op, LockMode rootLockMode, ConcurrentScheduler<R2, Txn> otherScheduler) {
            super(syncer, scheduler, null, rootLockMode, op);
            // The other scheduler must be in a compatible execution mode, or the join is rejected
            // at construction.
            if (!scheduler.isCompatibleJoinScheduler(otherScheduler))
                throw new IllegalArgumentException("Other SpaceBase instant is not configured in a compatible execution mode");
            this.otherStore = otherScheduler.getStore();
            this.otherTree = otherScheduler.getTree();
        }

        @Override
        protected void monitorJob() {
            monitor.addDescend(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        public void run1() {
            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            // A failed or false init finishes the job through runOpInit, as in a normal descent.
            if (!runOpInit(task))
                return;

            // The null refs make both descriptors start at their tree's root; the other tree is
            // always read under S.
            final OpDescriptor<R2> od2 = new OpDescriptor(null, null, (Object) null, LockMode.S, false, (byte) 0);
            final JoinOpDescriptor<R, R2> od = new JoinOpDescriptor<R, R2>(this, op, null, lockMode, od2);
            task.record(1, "ConcurrentScheduler.Job", "descendJoin", "starting descend join %s.", op);
            task.submitTasks(Collections.singleton(od));

            run(task);
        }

        @Override
        JoinTask<R, R2, Txn> createTask() {
            return new JoinTask<R, R2, Txn>(this, getInitialExecutor());
        }
    }

    // An asynchronous job that pushes a change from one child node to its parent. equals and
    // hashCode depend only on the child ref, so two propagate jobs for the same child are equal
    // whatever their level, while compareTo orders them by level.
    public static class PropagateJob<R, Txn> extends Job<R, Txn> implements Comparable<PropagateJob<R, Txn>> {
        final R child;
        final int level;

        public PropagateJob(Syncer syncer, ConcurrentScheduler<R, Txn> scheduler, R child, int level) {
            // Propagation always works under X and carries no operation.
            super(syncer, scheduler, null, LockMode.X, null);
            assert child != null;
            this.child = child;
            this.level = level;
        }

        @Override
        protected void monitorJob() {
            monitor.addAsyncPropagate(monitor.nanoTime() - startTimeNanos);
        }

        @Override
        public void run1() {
            final ConcurrentSchedulerTask<R, Txn> task = createTask();
            task.record(0, "ConcurrentScheduler.PropagateJob", "run1", "starting propagate %s", this);
            // propagate returns the locked parent, or null when the child was deleted. With a
            // parent, handleTasks deals with its lock and any scheduled work, and run drives the
            // executor; otherwise the job finishes at once.
            final R parent = task.propagate(child);
            if (parent != null) {
                task.handleTasks();

                run(task);
            } else
                done();

            task.record(0, "ConcurrentScheduler.PropagateJob", "run1", "finished run of %s. closing transaction.", this);
        }

        @Override
        public int compareTo(PropagateJob<R, Txn> o) {
            // Plain level difference: level 1 against level 3 gives -2, so lower levels sort
            // first.
            return level - o.level;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (!(obj instanceof PropagateJob))
                return false;
            PropagateJob<R, Txn> other = (PropagateJob<R, Txn>) obj;
            return child.equals(other.child);
        }

        @Override
        public int hashCode() {
            return child.hashCode();
        }

        @Override
        public String toString() {
            return "PropagateJob@" + Integer.toHexString(System.identityHashCode(this)) + "{txn: " + txn + " child:" + child + " level:" + level + '}';
        }
    }

    // The execution state of one job on one worker: a TaskData for the current node and the
    // children its operation schedules. One task object is reused for successive descriptors
    // through setOd and handleTasks.
    static class ConcurrentSchedulerTask<R, Txn> extends Task<R> {

        /**
         * Bit 1 is optimistic, 2 is deferred and 4 is propagate-during-descend; for example,
         * optimistic plus propagate gives 5, and deferred alone gives 2.
         */
        final byte mode;
        final boolean OPTIMISTIC_LOCKING() {
            return (mode & 1) != 0;
        }
        final boolean DEFERRED_LOCKING() {
            return (mode & 2) != 0;
        }
        final boolean PROPAGATE_DURING_DESCEND() {
            return (mode & 4) != 0;
        }

        final Txn txn;
        final TaskData<R> taskData;
        /**
         * Reset to true by prepareCont. dontUnlockData clears it so that handleLocks leaves the
         * data item locked.
         */
        protected boolean unlockData;
        protected final TaskExecutor<R, Txn> executor;
        protected final TaskAux taskAux;

        /**
         * A task built from a job gets arrays sized 2*M and its own TaskAux from the executor.
         */
        public ConcurrentSchedulerTask(Job<R, Txn> job, TaskExecutor<R, Txn> executor) {
            super(job);

            final ConcurrentScheduler<R, Txn> scheduler = getScheduler();
            mode = mode(scheduler.OPTIMISTIC_LOCKING, scheduler.DEFERRED_LOCKING, scheduler.PROPAGATE_DURING_DESCEND);
            this.txn = job.txn;
            this.taskData = createTaskData(job.getScheduler().getStore());
            this.executor = executor;
            this.taskAux = executor.createTaskAux();
        }

        /**
         * A task built from another task shares its job and transaction; its arrays are sized like
         * the source task's, and its state starts fresh.
         */
        public ConcurrentSchedulerTask(ConcurrentSchedulerTask<R, Txn> task, TaskExecutor<R, Txn> executor) {
            super(task.getJob());

            final ConcurrentScheduler<R, Txn> scheduler = getScheduler();
            assert task.getScheduler() == scheduler;
            mode = mode(scheduler.OPTIMISTIC_LOCKING, scheduler.DEFERRED_LOCKING, scheduler.PROPAGATE_DURING_DESCEND);
            this.txn = task.txn;
            this.taskData = createTaskData(task.getStore(), task.taskData.size());
            this.executor = executor;
            this.taskAux = executor.createTaskAux();
        }

        private byte mode(boolean optimisticLocking, boolean deferredLocking, boolean propagateDuringDescend) {
            byte _mode = 0;
            if (optimisticLocking)
                _mode |= 1;
            if (deferredLocking)
                _mode |= 2;
            if (propagateDuringDescend)
                _mode |= 4;

            return _mode;
        }

        @SuppressWarnings("unchecked")
        @Override
        public ConcurrentScheduler.Job<R, Txn> getJob() {
            return (ConcurrentScheduler.Job<R, Txn>) super.getJob();
        }

        @Override
        DbStore<R, Txn> getStore() {
            return taskData.store;
        }

        public void setOd(OpDescriptor<R> od) {
            taskData.setOd(od);
        }

        final ConcurrentScheduler<R, Txn> getScheduler() {
            return getJob().getScheduler();
        }

        protected void setException(Throwable exception) {
            getJob().setException(this, exception);
        }

        protected boolean hasException() {
            return getJob().hasException();
        }

        @Override
        public PerformanceMonitor getMonitor() {
            return getJob().monitor;
        }

        @Override
        public <T> Node.Iterator<R, T> nodeIterator(int startIndex) {
            return (Node.Iterator<R, T>) taskData.getNodeIterator(startIndex);
        }

        @Override
        public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            throw new UnsupportedOperationException("not a join op");
        }

        @Override
        public R getParent() {
            return taskData.od.parentRef;
        }

        void lockNoSiblings(R ref, LockMode lockMode) {
            lockNoSiblings(getStore(), ref, lockMode);
        }

        <Ref> void lockNoSiblings(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            // Blocks until the lock is granted. A non-zero return is the wait time and is recorded
            // as a collision; every grant counts as a node touch.
            assert ref != null;

            record(1, "ConcurrentScheduler", "lockNoSiblings", "locking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            final long time = store.lock(ref, lockMode, txn);
            if (time != 0)
                getMonitor().addCollision(lockMode, time);
            getMonitor().addNodeTouch();
            record(1, "ConcurrentScheduler", "lockNoSiblings", "got lock ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
        }

        <Ref> boolean lockNoSiblings(DbStore<Ref, Txn> store, Ref ref, int version, LockMode lockMode) {
            // The versioned lock returns -1 when the object's version no longer matches. Then
            // nothing is locked, a zero-time collision is recorded and false is returned.
            assert ref != null;

            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "lockNoSiblings", "locking ref: %s, version: %s, lockMode: %s, txn: %s", ref, version, lockMode, txn);
            final long time = store.lock(ref, version, lockMode, txn);
            if (time == -1) {
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "lockNoSiblings", "failed version for ref: %s, version: %s, lockMode: %s, txn: %s", ref, version, lockMode, txn);
                getMonitor().addCollision(lockMode, 0);
                return false;
            }

            if (time != 0)
                getMonitor().addCollision(lockMode, time);
            getMonitor().addNodeTouch();
            record(1, "ConcurrentScheduler", "lockNoSiblings", "got lock ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            return true;
        }

        private <Ref> void lock(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode, boolean isData) {
            // Locks the object itself, then, for nodes only, the right-link sibling chain. A
            // missing or deleted object leaves only its ref locked.
            lockNoSiblings(store, ref, lockMode);

            final AbstractReferencedObject<Ref> obj = store.get(ref, txn);
            if (obj == null || obj.isDeleted())
                return;

            assert obj instanceof Data == isData;
            if (!isData)
                lockSiblings(store, (Node<Ref, ?>) obj, lockMode);
        }

        private void lock(R ref, LockMode lockMode, boolean isData) {
            lock(taskData.store, ref, lockMode, isData);
        }

        /**
         * Asks the store to lock the believed parent only if there is no contention; null means a
         * collision. The parent is then re-read from the object. On a mismatch the lock is dropped
         * and false is returned. On success the parent and its siblings are held in lockMode.
         */
        private boolean lockParentIfNoCollision(AbstractReferencedObject<R> obj, LockMode lockMode) {
            Node<R, ?> parentNode = null;

            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locking assumed parent of %s", obj.getRef());

            final R lockedParentRef = taskData.store.lockParentIfNoCollision(obj, lockMode, txn);
            if (lockedParentRef == null)
                return false;

            assert taskData.store.amHoldingX(lockedParentRef, txn);
            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locked assumed parent of %s - %s", obj.getRef(), lockedParentRef);

            final R parentRef;
            try {
                parentRef = (R) (obj instanceof Node ? ((Node<R, ?>) obj).getParent() : ((Data) obj).getNode());
            } catch (IKnowWhatImDoing e) {
                // Reading the parent link is not expected to throw IKnowWhatImDoing here; if it
                // does, it becomes an AssertionError.
                throw new AssertionError();
            }
            assert parentRef != null;

            if (Objects.equal(lockedParentRef, parentRef)) {
                // For a data item the parent node must still exist, not be deleted and still
                // contain the item; otherwise every lock taken here is released.
                if (obj instanceof Data) {
                    parentNode = (Node) taskData.store.get(parentRef, txn);
                    if (parentNode == null || parentNode.isDeleted()) {
                        record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "Parent node deleted: %s", parentNode);
                        unlockNoSiblings(getStore(), lockedParentRef, lockMode);
                        return false;
                    }
                    lockSiblings(taskData.store, parentNode, lockMode);
                    if (parentNode.findEntry(this, obj.getRef()) < 0) {
                        record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "Parent node %s does not contain child %s - %s", parentNode.getRef(), obj.getRef(), parentNode);
                        unlockSiblings(getStore(), parentNode, lockMode);
                        unlockNoSiblings(getStore(), lockedParentRef, lockMode);
                        return false;
                    }
                }

                // For a node child the parent was not fetched above, so it is fetched here and its
                // siblings are locked before the containment check.
                if (parentNode == null) {
                    parentNode = (Node) taskData.store.get(parentRef, txn);
                    lockSiblings(taskData.store, parentNode, lockMode);
                }
                assert parentNode.findEntry(this, obj.getRef()) >= 0 : "node " + parentNode + " does not have child " + obj.getRef();

                record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "locked actual parent of %s - %s", obj.getRef(), parentRef);
                getMonitor().addNodeTouch();
                return true;
            }

            record(1, "ConcurentSchedulerTask", "lockParentIfNoCollision", "not equal: %s != %s", lockedParentRef, parentRef);
            unlockNoSiblings(getStore(), lockedParentRef, lockMode);
            return false;
        }

        protected <Ref> void unlockNoSiblings(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode) {
            record(1, "ConcurrentScheduler", "unlockNoSiblings", "unlocking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            store.unlock(ref, lockMode, txn);
        }

        /**
         * Siblings are released before the node itself. A node no longer in the store has only its
         * own ref unlocked.
         */
        protected <Ref> void unlock(DbStore<Ref, Txn> store, Ref ref, LockMode lockMode, boolean isData) {
            record(1, "ConcurrentScheduler", "unlock", "unlocking ref: %s, lockMode: %s, txn: %s", ref, lockMode, txn);
            assert store.get(ref, txn) == null || (store.get(ref, txn) instanceof Data) == isData;
            if (!isData) {
                final Node<Ref, ?> node = (Node<Ref, ?>) store.get(ref, txn);
                if (node != null)
                    unlockSiblings(store, node, lockMode);
            }
            store.unlock(ref, lockMode, txn);
        }

        protected void unlock(R ref, LockMode lockMode, boolean isData) {
            unlock(taskData.store, ref, lockMode, isData);
        }

        private <Ref> void downgrade(DbStore<Ref, Txn> store, Ref ref, boolean isData) {
            // Downgrades the node from X to S, then each of its right-link siblings.
            assert (store.get(ref, txn) instanceof Data) == isData;
            record(1, "ConcurrentScheduler", "downgrade", "downgrading ref: %s, ltxn: %s", ref, txn);
            store.downgrade(ref, txn);
            if (!isData)
                downgradeSiblings(store, (Node<Ref, ?>) store.get(ref, txn));
        }

        @Override
        public boolean lockData(R ref, int version, LockMode lockMode) {
            return lockNoSiblings(getStore(), ref, version, lockMode);
        }

        @Override
        public void unlockData(R ref, LockMode lockMode) {
            unlock(ref, lockMode, true);
        }

        /**
         * Non-blocking: returns false with nothing locked if the node is busy. Its siblings are
         * then try-locked too, and the assert expects each of those to succeed without waiting.
         */
        @Override
        public boolean tryLockNodeXSpecial(R ref1) {
            if (!taskData.store.tryLock(ref1, LockMode.X, txn)) {
                record(1, "ConcurrentScheduler", "tryLockNodeXSpecial", "try lock X ref: %s txn: %s - failed", ref1, txn);
                return false;
            }
            record(1, "ConcurrentScheduler", "tryLockNodeXSpecial", "try lock X ref: %s txn: %s - success", ref1, txn);

            int count = 0;
            Node<R, ?> node = (Node) taskData.store.get(ref1, txn);
            R ref = node.getRightLink();
            while (ref != null) {
                count++;
                record(1, "ConcurrentScheduler", "lockSiblings", "locking %s (siblings of %s)", ref, ref1);
                final boolean res = taskData.store.tryLock(ref, LockMode.X, txn);
                assert res : "tryLockNodeXSpecial failed to lock " + ref + ", sibling of " + ref1;

                node = (Node) taskData.store.get(ref, txn);
                ref = node.getRightLink();
            }
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "lockSiblings", "locked %s siblings of %s.", count, ref1);
            return true;
        }

        @Override
        public void unlockNodeXSpecial(R ref1) {
            int count = 0;
            Node<R, ?> node = (Node) taskData.store.get(ref1, txn);
            // A node already deleted has no sibling chain to follow, so only its own ref is
            // released.
            if (node == null) {
                record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocking %s (after it has been deleted).", ref1);
                taskData.store.unlock(ref1, LockMode.X, txn);
                return;
            }

            R ref = node.getRightLink();
            while (ref != null) {
                count++;
                node = (Node) taskData.store.get(ref, txn);
                final R nextRef = node.getRightLink();
                record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocking %s (siblings of %s)", ref, ref1);
                taskData.store.unlock(ref, LockMode.X, txn);
                ref = nextRef;
            }
            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocked %s siblings of %s.", count, ref1);

            record(1, "ConcurrentScheduler", "unlockNodeXSpecial", "unlocking %s.", ref1);
            unlock(taskData.store, ref1, LockMode.X, false);
        }

        @Override
        public void unlockNodeX(R ref) {
            // The node currently held by taskData must not be released through this call.
            assert taskData.getOd() == null || taskData.getObj() == null || taskData.getObj().getRef() == null || !taskData.getObj().getRef().equals(ref);
            unlock(taskData.store, ref, LockMode.X, false);
        }

        @Override
        public boolean amHoldingX(R ref) {
            return taskData.store.amHoldingX(ref, txn);
        }

        <Ref> int lockSiblings(DbStore<Ref, Txn> store, Node<Ref, ?> node1, LockMode lockMode) {
            // Walks the right-link chain from node1 and locks each sibling. Returns -1 when S
            // sibling locks are not needed by the store, 0 when there is no sibling, otherwise the
            // count; a split node must have no right link. A Park raised while locking siblings is
            // turned into an AssertionError.
            assert !node1.isFlag(Node.SPLIT) || node1.getRightLink() == null;

            final Ref ref1 = node1.getRef();

            if (lockMode == LockMode.S && !store.needToLockSiblings()) {
                record(1, "ConcurrentScheduler", "lockSiblings", "no need to lock S siblings of %s", ref1);
                return -1;
            }

            if (node1.getRightLink() == null)
                return 0;

            try {
                int count = 0;
                Node<Ref, ?> node = node1;
                Ref ref = node.getRightLink();
                while (ref != null) {
                    count++;
                    record(1, "ConcurrentScheduler", "lockSiblings", "locking %s (siblings of %s)", ref, ref1);
                    lockNoSiblings(store, ref, lockMode);
                    node = (Node<Ref, ?>) store.get(ref, txn);
                    ref = node.getRightLink();
                }
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "lockSiblings", "locked %s siblings of %s.", count, ref1);
                return count;
            } catch (ParkableForkJoinTask.Park p) {
                throw new AssertionError();
            }
        }

        <Ref> int unlockSiblings(DbStore<Ref, Txn> store, Node<Ref, ?> node1, LockMode lockMode) {
            // Each next link is read before its node is unlocked. Under X each sibling's
            // invariants are checked against node1 first; the -1 and 0 results mirror
            // lockSiblings.
            assert !node1.isFlag(Node.SPLIT) || node1.getRightLink() == null;

            final Ref ref1 = node1.getRef();

            if (node1.getRightLink() == null)
                return 0;

            if (lockMode == LockMode.S && !store.needToLockSiblings()) {
                record(1, "ConcurrentScheduler", "unlockSiblings", "no need to unlock S siblings of %s", ref1);
                return -1;
            }

            int count = 0;
            Node<Ref, ?> node = node1;
            Ref ref = node.getRightLink();
            while (ref != null) {
                count++;
                node = (Node<Ref, ?>) store.get(ref, txn);

                if (lockMode == LockMode.X)
                    verifyNodeInvariants((Node) node, node1.getRef(), node1.getInfoForVerification((Scheduler.Task<Ref>) this), true);

                final Ref nextRef = node.getRightLink();
                record(1, "ConcurrentScheduler", "unlockSiblings", "unlocking %s (sibling of %s)", ref, ref1);
                store.unlock(ref, lockMode, txn);
                ref = nextRef;
            }
            record(1, "ConcurrentScheduler", "unlockSiblings", "unlocked %s siblings of %s.", count, ref1);
            return count;
        }

        private <Ref> int downgradeSiblings(DbStore<Ref, Txn> store, Node<Ref, ?> node1) {
            // Counts and downgrades every right-link sibling to S; the node itself is handled by
            // downgrade.
            if (node1.getRightLink() == null)
                return 0;

            int count = 0;
            Node<Ref, ?> node = node1;
            Ref ref = node.getRightLink();
            while (ref != null) {
                count++;
                store.downgrade(ref, txn);
                node = (Node<Ref, ?>) store.get(ref, txn);
                ref = node.getRightLink();
            }
            record(1, "ConcurrentScheduler", "downgradeSiblings", "downgraded %s siblings of %s.", count, node1.getRef());
            return count;
        }

        <Ref> LockMode getRootAndLock(TaskData<Ref> td, LockMode requestedLockMode) {
            // O first tries a lock-free root read and, if that fails, continues as P. P is held as
            // S on the root but P is what gets returned, so callers still see the mode they asked
            // for.
            if (requestedLockMode == LockMode.O) {
                if (getRootOptimistic(td)) {
                    return LockMode.O;
                }
                requestedLockMode = LockMode.P;
            }

            reachedExecutionPoint(5);

            final DbStore<Ref, Txn> store = td.store;
            Node<Ref, ?> rootNode = null;
            boolean lockedSiblings = false;
            int counter = 0;
            LockMode lockMode = requestedLockMode;
            if (requestedLockMode == LockMode.P)
                lockMode = LockMode.S;

            // Each round reads the root ref, locks it, and checks that it is still the root; if
            // the root moved, the lock and any sibling locks are dropped and the loop tries again.
            while (true) {
                final Ref root = store.getRoot();
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "getRootAndLock", "root ref: %s, lockMode: %s counter: %s", root, lockMode, counter);
                lockNoSiblings(store, root, lockMode);

                attempt:
                if (root.equals(store.getRoot())) {
                    rootNode = (Node<Ref, ?>) store.get(root, txn);

                    if (rootNode != null && !rootNode.isDeleted()) {
                        // With X the root is rearranged upward first. A true result means the root
                        // changed shape, so this attempt is abandoned through the labelled break
                        // and retried.
                        if (lockMode == LockMode.X) {
                            final Node<R, ?> myRootNode = (Node<R, ?>) rootNode;
                            record(1, "ConcurrentScheduler", "getRootAndLock", "locked root X - rearranging up.");
                            lockSiblings(store, rootNode, lockMode);
                            lockedSiblings = true;
                            if (myRootNode.rearrangeUp(this, null, 0, true)) {
                                myRootNode.beforeUnlockX(this);
                                break attempt;
                            }
                        }

                        reachedExecutionPoint(6);

                        assert root.equals(store.getRoot());

                        if (!lockedSiblings)
                            lockSiblings(store, rootNode, lockMode);

                        // Sets the root as the task's current ref, prefetches it and verifies its
                        // invariants.
                        td.setRef(root);
                        prefetchAndVerifyInvariants(td);

                        return requestedLockMode;
                    }
                }

                record(1, "ConcurrentScheduler", "getRootAndLock", "root ref changed. unlocking");
                if (lockedSiblings) {
                    unlockSiblings(store, rootNode, lockMode);
                    lockedSiblings = false;
                }
                unlockNoSiblings(store, root, lockMode);
                counter++;
                assert counter < 50; // with assertions enabled, give up after 50 attempts
            }
        }

        /**
         * Thin delegations to the TaskAux for backoff, spin statistics and execution-point labels.
         */
        void spinAwait(int iteration) {
            taskAux.spinAwait(iteration);
        }

        long getSpinTime() {
            return taskAux.getSpinTime();
        }

        long getSpinCycles() {
            return taskAux.getSpinCycles();
        }

        boolean reachedExecutionPoint(int label) {
            return taskAux.reachedExecutionPoint(label);
        }

        void resetExecutionPoint(int label) {
            taskAux.resetExecutionPoint(label);
        }

        int getExecutionPoint() {
            return taskAux.getExecutionPoint();
        }

        /**
         * Reads the root ref and its version without locking. A negative version, or a root that
         * changed between the two reads, means spinning and trying again; after 20 spin cycles the
         * method gives up. It also returns false for a missing, deleted or low root so the caller
         * locks instead.
         */
        private <Ref> boolean getRootOptimistic(TaskData<Ref> td) {
            final DbStore<Ref, Txn> store = td.store;
            assert OPTIMISTIC_LOCKING();
            Node<Ref, ?> rootNode = null;

            for (int iter = 0;; iter++) {
                if (getSpinCycles() > 20)
                    return false;

                final Ref root = store.getRoot();
                final int version = store.getVersion(root, txn);

                if (version < 0 || store.getRoot() != root) {
                    if (Debug.isDebug() && iter % 100 == 0)
                        record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s - try again", root, version);
                    spinAwait(iter);
                    continue;
                }

                final long spinDuration = getSpinTime();
                if (spinDuration > 0)
                    getMonitor().addCollision(LockMode.S, spinDuration);

                rootNode = (Node<Ref, ?>) store.get(root, txn);

                if (rootNode == null || rootNode.isDeleted())
                    return false;
                // With OPTIMISTIC_LOCKING_HEIGHT=2 a root at level 2 returns false, while a root
                // at level 3 continues optimistically.
                if (rootNode.getLevel() <= getScheduler().OPTIMISTIC_LOCKING_HEIGHT) {
                    if (Debug.isDebug())
                        record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s - low. returning false", root, version);
                    return false;
                }

                // Success keeps the version read here, so later steps can check whether the root
                // changed.
                td.setRef(root);
                td.setVersion(version);
                prefetchAndVerifyInvariants(td);

                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "getRootOptimistic", "root ref: %s, version: %s", root, version);

                getMonitor().addOptimisticLockingNode();
                return true;
            }
        }

        private void rearrangeRootUp(Node<R, ?> rootNode) {
            rootNode.rearrangeUp(this, null, 0, true);
        }

        @Override
        public <T> void schedulePropagate(Node<R, T> child) {
            // A propagate for the node this task is on is deferred to handleTasks through a flag.
            // Any other node gets its own PropagateJob at once.
            if (child.getRef().equals(taskData.ref))
                taskData.propagate = true; // delay propagate until handleTasks
            else {
                record(0, "ConcurrentScheduler", "schedulePropagate", "immediately scheduling propagate (child: %s, taskData.ref: %s)", child, taskData.ref);
                submitPropagate(new PropagateJob<R, Txn>(getScheduler().syncFactory.createSync(), getScheduler(), child.getRef(), child.getLevel()));
            }
        }

        final TaskData<R> createTaskData(DbStore<R, Txn> store) {
            // The default capacity of 2*M child slots is enlarged later by cleanHelper or
            // ensureSufficientSize when a node needs more.
            return createTaskData(store, getTree().M() * 2);
        }

        ConcurrentSchedulerTask<R, Txn>.TaskData<R> createTaskData(DbStore<R, Txn> store, int arraySize) {
            return new TaskData<R>(store, arraySize);
        }

        @Override
        public <T> void schedule(final Node<R, T> node, final int index, LockMode lockMode, final Operation<R, T> op) {
            assert (Node<R, ?>) taskData.getObj() == node;
            assert node.getChild(this, index) != null || taskData.getOd() == null;
            assert lockMode != null;

            record(1, "ConcurrentScheduler", "schedule", "scheduling index: %s, lockMode: %s, op: %s (node: %s)", index, lockMode, op, node.getRef());

            schedule(node, taskData, op, index, lockMode);
        }

        @Override
        public <T, R2, T2> void scheduleJoin(AbstractReferencedObject<R> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<R2> obj2, int index2, LockMode lockMode2, Scheduler.JoinOperation<R, T, R2, T2> op) {
            throw new UnsupportedOperationException("This non-join task cannot schedule a join op");
        }

        /**
         * Merges one scheduled child into the task data; the current descriptor must exist.
         */
        private <Ref, T> void schedule(final Node<Ref, T> node, final TaskData<Ref> td, final Operation<Ref, T> op, final int index, LockMode lockMode) {
            assert !isBanSchedule();

            OpDescriptor<Ref> curOd = td.getOd();
            assert curOd != null;

            // P requested for a node child while this node is held X is raised to X; for example,
            // an X parent scheduling P on an internal child stores X.
            if (lockMode == LockMode.P && td.currentLockMode == LockMode.X && !node.isData((Scheduler.Task<Ref>) this, index)) {
                record(1, "ConcurrentScheduler", "schedule", "td.currentLockMode == LockMode.X so assigning lockMode = X");
                lockMode = LockMode.X;
            }

            // A data descriptor has no child slots, so nothing is recorded for it.
            if (!curOd.isData())
                td.add(index, op, lockMode);
            // An O node must become really locked once it schedules an X child or more than one
            // child; turnOtoS does that or throws Retry.
            if (td.currentLockMode == LockMode.O && (lockMode == LockMode.X || td.getNumScheduledChildren() > 1))
                turnOtoS(td);
        }

        @Override
        public <T> LockMode isScheduled(Node<R, T> node, int index) {
            // Indexes beyond the arrays and empty slots count as unscheduled; getLock drops the
            // acquired bit.
            if (taskData.locks.length <= index || taskData.locks[index] == 0)
                return null;
            return taskData.getLock(index);
        }

        @Override
        public <T> void deschedule(Node<R, T> node, int index, R dataRef) {
            if (taskData.locks.length <= index)
                return;

            // A child whose lock was already taken (the acquired bit is set) is unlocked first;
            // then the count drops and the slot is cleared.
            if (taskData.locks[index] != 0) {
                assert taskData.getRef(index).equals(dataRef);
                assert taskData.ops[index] != null;
                final LockMode lm = taskData.getLocked(index);
                if (lm != null) {
                    unlock(taskData.store, dataRef, lm, true);
                }
                taskData.numScheduledChildren--;
                taskData.clear(index);
            }
        }

        @Override
        public <T> void reschedule(Operation<R, T> op) {
            assert !isBanSchedule();
            taskData.addReschedule(op);
        }

        @Override
        public void removeFromStore(R ref) {
            record(1, "ConcurresntScheduler.Task", "removeFromStore", "Deleting %s from store.", ref);
            getStore().remove(ref, txn);
        }

        public void clearUnlockedData() {
        }

        @Override
        public Object dontUnlockData() {
            // Only valid on a data item inside a DescendJob. A descriptor whose P lock was already
            // finalized is rejected. scratch=FALSE marks the descriptor as not yet unlocked, and
            // the descriptor is returned to the caller as a handle.
            assert taskData.getObj() instanceof Data;
            unlockData = false;
            record(1, "ConcurrentScheduler.Task", "dontUnlockData", "od: %s lockMode: %s txn: %s", taskData.getOd(), taskData.currentLockMode, txn);

            final Job job = getJob();
            assert job instanceof DescendJob;

            final Data data = (Data) taskData.getObj();
            final OpDescriptor<R> od = taskData.getOd();
            if (od.lockMode == LockMode.P && taskData.currentLockMode != LockMode.P)
                throw new IllegalStateException("Cannot call don't unlock data after finalize lock.");
            od.scratch = Boolean.FALSE;
            return od;
        }

        @Override
        public <T> Data<R, T> getDataFromDescriptor(Object descriptor) {
            OpDescriptor<R> od = (OpDescriptor) descriptor;
            return (Data) getJob().store.get(od.ref, txn);
        }

        @Override
        public R getParentFromDescriptor(Object descriptor) {
            OpDescriptor<R> od = (OpDescriptor) descriptor;
            return od.parentRef;
        }

        @Override
        public void unlockData(Object descriptor) {
            // Meant for op.done while the job is FINISHING. scratch=TRUE makes a second call do
            // nothing.
            assert taskData.getOd() == null;
            OpDescriptor<R> od = (OpDescriptor) descriptor;

            record(1, "ConcurresntScheduler.Task", "unlockData", "Unlocking %s", od);

            assert od.scratch instanceof Boolean;
            if (od.scratch == Boolean.TRUE) {
                record(1, "ConcurresntScheduler.Task", "unlockData", "od has already been unlocked. aborting.");
                return;
            }
            od.scratch = Boolean.TRUE;

            if (getJob().getState() != Scheduler.Job.State.FINISHING)
                throw new IllegalStateException("Job is in state " + getJob().getState() + " while this method must be called when job is FINISHING");

            final Data<R, ?> data = (Data<R, ?>) getJob().store.get(od.ref, txn);
            LockMode lockMode = od.lockMode;
            // A P descriptor first releases its share of the parent counter, then unlocks the data
            // in the mode prepareCont held it in: X under an X parent, S otherwise.
            if (lockMode == LockMode.P) {
                decrementParentLock(od, getJob().store);
                if (od.parentLockMode == LockMode.X)
                    lockMode = LockMode.X;
                else
                    lockMode = LockMode.S;
            }
            record(1, "ConcurresntScheduler.Task", "unlockData", "Unlocking %s %s txn: %s", data.getRef(), lockMode, txn);
            getStore().unlock(data.getRef(), lockMode, txn);
        }

        @Override
        public AbstractReferencedObject<R> get(R reference) {
            return getStore().get(reference, txn);
        }

        @Override
        public int getVersion(R ref) {
            return getStore().getVersion(ref, txn);
        }

        @Override
        public void removeUnlockedDataFromStore(R ref) {
            // Deletes a data item the task has not locked by taking X, removing it and releasing
            // X.
            lockNoSiblings(getStore(), ref, LockMode.X);
            removeFromStore(ref);
            unlockNoSiblings(getStore(), ref, LockMode.X);
        }

        @Override
        public void bifurcate() {
            // The request is read by lockCouple, which then records a bifurcation even with a
            // single child.
            taskData.requestBifurcate = true;
        }

        /**
         * State for the node the task is on: descriptor, ref, object, level, version, current lock
         * mode and lock counter. It also holds per-child-index arrays filled by schedule and
         * turned into child descriptors by getOds.
         */
        protected class TaskData<R> {

            final DbStore<R, Txn> store;
            private OpDescriptor<R> od;
            private R ref;
            private int level;
            private int version;
            private AbstractReferencedObject<R> obj;
            LockMode currentLockMode;
            private Object lockCounter;
            private Node.Iterator<R, ?> nodeIterator;
            private boolean requestBifurcate;
            private boolean bifurcated;

            /**
             * Per-index code: 0 none, 1 S, 2 P, 3 X, 4 O; the 0x80 bit is added once the child
             * lock has actually been taken.
             */
            byte[] locks;
            /**
             * Each slot holds a single Operation or, after combineOps, a List of operations.
             */
            Object[] ops;
            Object rescheduleOp;

            private BitSet dataBits;
            /**
             * In propagate-during-descend mode, child refs and data bits are copied at schedule
             * time because postLockChild may change the node.
             */
            private R[] refs;
            boolean propagate;

            private int numScheduledChildren;
            /**
             * The index of the only scheduled child when exactly one child is scheduled, otherwise
             * -1.
             */
            private short scheduledChild = -1;
            private Object[] childrenInfo;
            /**
             * Set while postLockChild runs inside lockCouple; putLock asserts it is false.
             */
            private boolean inLockCouplePostLockChild;

            public TaskData(DbStore<R, Txn> store, int arraySize) {
                this.store = store;

                locks = new byte[arraySize];
                ops = new Object[arraySize];
                // The copy arrays exist only in propagate mode; childrenInfo also needs assertions
                // enabled.
                if (PROPAGATE_DURING_DESCEND()) {
                    refs = (R[]) new Object[arraySize];
                    dataBits = new BitSet(arraySize);

                    if (Debug.isAssertionsEnabled())
                        childrenInfo = new Object[arraySize];
                }
            }

            public OpDescriptor<R> getOd() {
                return od;
            }

            public int size() {
                return ops.length;
            }

            /**
             * Level is -1 for a null ref or a data item. cleanHelper then resets all scheduling
             * state for the new object.
             */
            public void setRef(R ref) {
                this.ref = ref;
                this.obj = fetchObject();
                if (ref == null) {
                    obj = null;
                    level = -1;
                } else {
                    obj = store.get(ref, txn);
                    if (obj instanceof Node) {
                        Node<R, ?> node = (Node<R, ?>) obj;
                        level = node.getLevel();
                    } else
                        level = -1;
                }
                cleanHelper();
            }

            private AbstractReferencedObject<R> fetchObject() {
                if (ref == null)
                    return null;
                final AbstractReferencedObject<R> _obj = store.get(ref, txn);
                if (_obj instanceof Node)
                    ((Node) _obj).prefetch(-1, true, true);
                return _obj;
            }

            public R getRef() {
                return ref;
            }

            /**
             * The current lock mode starts as the descriptor's requested mode; prepareCont may
             * replace it afterwards.
             */
            public void setOd(OpDescriptor<R> od) {
                this.od = od;
                if (od != null) {
                    currentLockMode = od.lockMode;
                    setRef(od.ref);
                } else {
                    currentLockMode = null;
                    setRef(null);
                }
            }

            /**
             * Clears the per-node flags and counts. If the new node has more children than the
             * arrays hold, fresh arrays are allocated (already empty) and the fill below is
             * skipped; setting and clearing the last bit grows dataBits to that size.
             */
            protected void cleanHelper() {
                propagate = false;
                lockCounter = null;
                requestBifurcate = false;
                bifurcated = false;
                numScheduledChildren = 0;
                scheduledChild = -1;

                if (obj != null && !od.isData()) {
                    final int num = ((Node<R, ?>) obj).getNumChildren(getMyTask(this));
                    if (num > size()) {
                        locks = new byte[num];
                        ops = new Object[num];
                        if (PROPAGATE_DURING_DESCEND()) {
                            refs = (R[]) new Object[num];
                            dataBits.set(num - 1);
                            dataBits.clear(num - 1); // ensure capacity

                            if (Debug.isAssertionsEnabled())
                                childrenInfo = new Object[num];
                        }
                        return;
                    }
                }

                rescheduleOp = null;

                Arrays.fill(ops, null);
                Arrays.fill(locks, (byte) 0);
                if (PROPAGATE_DURING_DESCEND()) {
                    Arrays.fill(refs, null);
                    dataBits.clear();
                }
                if (childrenInfo != null)
                    Arrays.fill(childrenInfo, null);
            }

            public void reset() {
                // Reloading the same ref clears everything the operation scheduled, so cont1 can
                // run again from scratch.
                setRef(ref);
            }

            public void clear() {
                cleanHelper();
                setOd(null);
            }

            /**
             * After postLockChild changed the node, only the ops the tree marks as not reset
             * survive. They are kept as unmarked X (3, acquired bit cleared) because undoLocks
             * released their locks, and the counts are rebuilt from them. All other slots are
             * dropped.
             */
            public void resetAllOps() {
                propagate = false;
                lockCounter = null;
                requestBifurcate = false;
                bifurcated = false;

                numScheduledChildren = 0;
                scheduledChild = -1;

                rescheduleOp = null;

                for (int i = 0; i < ops.length; i++) {
                    final Object op = ops[i];
                    if (op != null) {
                        if (getTree().shouldntResetOnPropagation(op)) {
                            assert getLock(i) == LockMode.X;
                            locks[i] = lockToByte(LockMode.X);
                            numScheduledChildren++;
                            scheduledChild = numScheduledChildren == 1 ? (short) i : -1;
                            if (childrenInfo != null) {
                                final R _ref = ((Node<R, ?>) obj).getChild(getMyTask(this), i);
                                assert _ref == null || _ref.equals(refs[i]);
                                childrenInfo[i] = ((Node<R, ?>) obj).getChildInfoForVerification(getMyTask(this), i);
                            }
                        } else {
                            ops[i] = null;
                            locks[i] = 0;
                            if (refs != null) {
                                refs[i] = null;
                                if (childrenInfo != null)
                                    childrenInfo[i] = null;
                            }
                        }
                        assert !(ops[i] instanceof List) || !((List) ops[i]).isEmpty();
                    }
                }

                if (obj != null && !od.isData())
                    ensureSufficientSize();
            }

            /**
             * Capacity is M times the node's sibling count; for example, M=4 with 3 siblings gives
             * 12 slots. Existing entries are copied over unchanged.
             */
            void ensureSufficientSize() {
                final Node<R, ?> node = (Node<R, ?>) obj;
                int newSize = node.M() * node.getNumSiblings(getMyTask(this));

                int oldSize = size();
                if (newSize > size()) {
                    byte[] newLocks = new byte[newSize];
                    System.arraycopy(locks, 0, newLocks, 0, oldSize);
                    locks = newLocks;

                    Object[] newOps = new Object[newSize];
                    System.arraycopy(ops, 0, newOps, 0, oldSize);
                    ops = newOps;

                    if (PROPAGATE_DURING_DESCEND()) {
                        R[] newRefs = (R[]) new Object[newSize];
                        System.arraycopy(refs, 0, newRefs, 0, oldSize);
                        refs = newRefs;

                        if (childrenInfo != null) {
                            Object[] newChildrenInfo = new Object[newSize];
                            System.arraycopy(childrenInfo, 0, newChildrenInfo, 0, oldSize);
                            childrenInfo = newChildrenInfo;
                        }
                    }
                }
            }

            /**
             * In propagate mode these read the copies made at schedule time; otherwise they read
             * the live node.
             */
            public boolean isData(int index) {
                return !PROPAGATE_DURING_DESCEND() ? ((Node<R, ?>) obj).isData(getMyTask(this), index) : dataBits.get(index);
            }

            public R getRef(int index) {
                return !PROPAGATE_DURING_DESCEND() ? ((Node<R, ?>) obj).getChild(getMyTask(this), index) : refs[index];
            }

            public Object getChildInfo(int index) {
                return !PROPAGATE_DURING_DESCEND() ? ((Node<R, ?>) obj).getChildInfoForVerification(getMyTask(this), index) : childrenInfo[index];
            }

            public int getNumScheduledChildren() {
                return numScheduledChildren;
            }

            public int getScheduledChild() {
                return scheduledChild;
            }

            private LockMode byteToLock(byte lock) {
                switch (lock) {
                    case 1:
                        return LockMode.S;
                    case 2:
                        return LockMode.P;
                    case 3:
                        return LockMode.X;
                    case 4:
                        return LockMode.O;
                    default:
                        throw new AssertionError();
                }
            }

            private byte lockToByte(LockMode lock) {

                switch (lock) {
                    case S:
                        return 1;
                    case P:
                        return 2;
                    case X:
                        return 3;
                    case O:
                        return 4;
                    default:
                        throw new AssertionError();
                }
            }

            public LockMode getLock(int index) {
                byte lock = locks[index];
                // The acquired bit is masked off, so 0x83 and 0x03 both read as X.
                lock = (byte) (lock & 0x7F);

                return byteToLock(lock);
            }

            public void putLock(int index, LockMode lockMode) {
                // Merge rules for a new request. For a data child under an X parent, P replaces
                // whatever is there and an existing P absorbs later requests. Otherwise the higher
                // code wins, and a second S turns S (1) into P (2).
                assert !(lockMode == LockMode.O && byteToLock(locks[index]) == LockMode.X);
                assert !inLockCouplePostLockChild;
                final byte lock = lockToByte(lockMode);

                if (isData(index) & currentLockMode == LockMode.X) {
                    if (lockMode == LockMode.P) {
                        locks[index] = lock;
                        return;
                    } else if (locks[index] == 2)
                        return;
                }

                if (locks[index] < lock)
                    locks[index] = lock;
                else if (locks[index] == 1) {
                    assert lock == 1;
                    locks[index] = 2;
                }
            }

            public void markLocked(int index) {
                // Sets the acquired bit while keeping the mode code; for example, X becomes 0x83.
                locks[index] |= 0x80;
            }

            public boolean isMarkLocked(int index) {
                return (locks[index] & 0x80) != 0;
            }

            public LockMode getLocked(int index) {
                // Returns null until markLocked ran; 0x81 then yields S.
                byte lock = locks[index];
                if ((lock & 0x80) == 0)
                    return null;

                lock = (byte) (lock ^ 0x80);

                return byteToLock(lock);
            }

            public boolean isProvisionalLock(int index) {
                // Only an unmarked P counts as provisional, because a taken P reads as 0x82.
                return locks[index] == 2;
            }

            private void copyNodeData(int index) {
                final Node<R, ?> node = (Node<R, ?>) obj;
                dataBits.set(index, node.isData(getMyTask(this), index));
                final R _ref = node.getChild(getMyTask(this), index);
                assert refs[index] == null || refs[index].equals(_ref) : "refs[" + index + "]: " + refs[index] + " _ref: " + _ref;
                refs[index] = _ref;

                if (childrenInfo != null) {
                    childrenInfo[index] = node.getChildInfoForVerification(getMyTask(this), index);
                }
            }

            private void clearNodeData(int index) {
                refs[index] = null;
                if (childrenInfo != null)
                    childrenInfo[index] = null;
            }

            public void add(int index, Operation op, LockMode lockMode) {
                // An index beyond the arrays grows them first. The first op in a slot counts a new
                // child; later ops for the same slot are combined into a list.
                if (index >= size())
                    ensureSufficientSize();

                final Object curOp = ops[index];
                assert !(ops[index] instanceof List) || !((List) ops[index]).isEmpty();
                if (curOp == null) {
                    numScheduledChildren++;
                    scheduledChild = numScheduledChildren == 1 ? (short) index : -1;
                }
                putLock(index, lockMode);
                ops[index] = curOp == null ? op : combineOps(curOp, op);

                if (PROPAGATE_DURING_DESCEND())
                    copyNodeData(index);
            }

            public void addReschedule(Operation op) {
                rescheduleOp = (rescheduleOp == null) ? op : combineOps(rescheduleOp, op);
            }

            public void clear(int index) {
                locks[index] = 0;
                ops[index] = null;
                if (PROPAGATE_DURING_DESCEND()) {
                    clearNodeData(index);
                }
            }

            public int getVersion() {
                return version;
            }

            public void setVersion(int version) {
                this.version = version;
            }

            private Object combineOps(Object op1, Object op2) {
                // The first pair becomes a new ArrayList; further ops are appended to that same
                // list.
                assert op2 != null;
                if (op1 == null)
                    return op2;
                if (op1 instanceof List) {
                    ((List) op1).add(op2);
                    return op1;
                }
                List<Operation> _ops = new ArrayList<Operation>();
                _ops.add((Operation) op1);
                _ops.add((Operation) op2);
                return _ops;
            }

            public void setBifurcated() {
                bifurcated = true;
            }

            public Object makeOrGetLockCounter() {
                // Created once per node visit, on first need, for the current ref and lock mode;
                // cleanHelper discards it.
                if (lockCounter == null)
                    lockCounter = store.makeLockCounter(ref, currentLockMode, txn);
                return lockCounter;
            }

            protected int countTasks() {
                int count = 0;
                for (int i = 0; i < size(); i++) {
                    if (ops[i] != null)
                        count++;
                }
                return count;
            }

            public AbstractReferencedObject<R> getObj() {
                return obj;
            }

            private Node.Iterator<R, ?> getNodeIterator(int startIndex) {
                // One iterator object is reset and reused for the task's lifetime.
                if (nodeIterator != null)
                    nodeIterator.reset((Node) obj, startIndex);
                else
                    nodeIterator = ((Node) obj).iterator(getMyTask(this), startIndex);
                return nodeIterator;
            }

            /**
             * A child inherits this node as parent: its ref, current lock mode, lock counter and
             * version, and level minus one. Retries carry over. With no current descriptor the
             * child gets level -1 and no parent.
             */
            OpDescriptor<R> createOpDescriptor(int index) {
                final OpDescriptor<R> parent = getOd();
                R parentRef = null;
                LockMode parentLockMode = null;
                Object parentLockCounter = null;
                int parentVersion = -1;
                int _level = -1;
                if (parent != null) {
                    _level = level - 1;
                    parentRef = getRef();
                    parentLockMode = currentLockMode;
                    parentLockCounter = lockCounter;
                    parentVersion = version;
                }

                final Operation op = getTree().combineOps(ops[index]);
                final R _ref = getRef(index);
                assert _ref != null;
                final LockMode lockMode = getLock(index);
                final boolean isData = isData(index);
                final boolean isBifurcated = parent != null && (parent.isBifurcated() | bifurcated);

                final Object childInParent;
                if (Debug.isAssertionsEnabled())
                    childInParent = getChildInfo(index);
                else
                    childInParent = null;

                return createOpDescriptor(parentRef, parentLockMode, parentLockCounter, parentVersion, op, _ref, lockMode, isBifurcated, isData, _level, parent != null ? parent.retries : 0, childInParent);
            }

            /**
             * The rescheduled descriptor targets this same node with parentRef equal to its own
             * ref, which is what isRescheduled detects. It keeps the current lock mode.
             */
            OpDescriptor<R> createRescheduleOpDescriptor() {
                final OpDescriptor<R> parent = getOd();
                R parentRef = null;
                LockMode parentLockMode = null;
                Object parentLockCounter = null;
                int parentVersion = -1;
                int _level = -1;
                if (parent != null) {
                    _level = level - 1;
                    parentRef = getRef();
                    parentLockMode = currentLockMode;
                    parentLockCounter = lockCounter;
                    parentVersion = version;
                }

                final Operation op = getTree().combineOps(rescheduleOp);
                final R _ref = ref;
                assert _ref != null;
                final LockMode lockMode = currentLockMode;
                final boolean isBifurcated = parent != null && (parent.isBifurcated() | bifurcated);

                final Object childInParent = null;

                return createOpDescriptor(parentRef, parentLockMode, parentLockCounter, parentVersion, op, _ref, lockMode, isBifurcated, false, _level, parent != null ? parent.retries : 0, childInParent);
            }

            OpDescriptor<R> createOpDescriptor(
                    R parentRef,
                    LockMode parentLockMode,
                    Object parentLockCounter,
                    int parentVersion,
                    Scheduler.Operation op,
                    R ref,
                    LockMode lockMode,
                    boolean isBifurcated,
                    boolean isData,
                    int level,
                    byte retries,
                    Object childInParent) {
                return new OpDescriptor(getJob(), parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, false, retries, childInParent);
            }

            /**
             * A lazy view: its size is the scheduled children plus one for a reschedule. Each
             * iteration builds new descriptors from the live arrays, non-empty slots first and the
             * reschedule last.
             */
            public Collection<? extends OpDescriptor<R>> getOds() {
                return new AbstractCollection<OpDescriptor<R>>() {
                    @Override
                    public int size() {
                        return numScheduledChildren + (rescheduleOp != null ? 1 : 0);
                    }

                    @Override
                    public Iterator<OpDescriptor<R>> iterator() {
                        return new Iterator<OpDescriptor<R>>() {
                            int curIndex = getNext(0);
                            boolean reschedule = rescheduleOp != null;

                            @Override
                            public boolean hasNext() {
                                return curIndex < ops.length | reschedule;
                            }

                            @Override
                            public OpDescriptor<R> next() {
                                if (!hasNext())
                                    throw new NoSuchElementException();

                                if (curIndex < ops.length) {
                                    int index = curIndex;
                                    curIndex = getNext(curIndex + 1);
                                    return createOpDescriptor(index);
                                } else {
                                    assert reschedule;
                                    reschedule = false;
                                    return createRescheduleOpDescriptor();
                                }
                            }

                            @Override
                            public void remove() {
                                throw new UnsupportedOperationException("Not supported yet.");
                            }

                            int getNext(int i) {
                                for (; i < ops.length && ops[i] == null; i++)
                                    ;
                                return i;
                            }
                        };
                    }
                };
            }
        }

        /**
         * Locks the parent and then the child X. A deleted child abandons the job and returns
         * null. If the child's parent changed between the two reads, both are released and the
         * loop starts over.
         */
        @Override
        public R propagate(R child) {
            try {
                record(1, "ConcurrentScheduler", "propagate", "propagate child %s", child);

                Node<R, ?> p;

                AbstractReferencedObject<R> c = null;
                R parent;
                while (true) {
                    parent = getStore().getParent(child);
                    record(1, "ConcurrentScheduler", "propagate", "parent of child %s is %s", child, parent);
                    if (parent != null)
                        lockNoSiblings(parent, LockMode.X);
                    lockNoSiblings(child, LockMode.X);
                    c = (Node<R, ?>) getStore().get(child, txn);
                    if (c == null || c.isDeleted()) {
                        if (parent != null)
                            unlockNoSiblings(getStore(), parent, LockMode.X);
                        unlockNoSiblings(getStore(), child, LockMode.X);

                        record(1, "ConcurrentScheduler", "propagate", "abandoning stale propagate %s -> ?. Child was deleted", child);
                        return null;
                    }

                    if (Objects.equal(getStore().getParent(child), parent)) {
                        // On success both sibling chains are locked and a descriptor for the
                        // parent is installed. After super.propagate the child is released; the
                        // parent stays held, and its descriptor is left for handleTasks to release
                        // or hand on.
                        if (parent != null) {
                            p = (Node<R, ?>) getStore().get(parent, txn);
                            assert p != null && !p.isDeleted();
                            lockSiblings(getStore(), p, LockMode.X);
                            final int entry = p.findEntry(this, child);
                            assert entry >= 0;
                            final OpDescriptor<R> od = new OpDescriptor<R>(getJob(), null, parent, LockMode.X, false, (byte) 0);
                            setOd(od);
                        }
                        final boolean isChildData = false;
                        lockSiblings(getStore(), (Node<R, ?>) c, LockMode.X);
                        super.propagate(child, parent);
                        unlock(child, LockMode.X, isChildData);
                        return parent;
                    }

                    if (parent != null)
                        unlockNoSiblings(getStore(), parent, LockMode.X);
                    unlockNoSiblings(getStore(), child, LockMode.X);
                    record(1, "ConcurrentScheduler", "propagate", "retrying propagate %s -> %s. child was not found in parent, or parent deleted.", child, parent);
                }
            } catch (IKnowWhatImDoing e) {
                throw new AssertionError();
            }
        }

        @Override
        public void upgradeAllNodeLocksToX() {
            record(1, "ConcurrentScheduler", "upgradeAllLocksToX", "upgrading locks to X");
            upgradeAllNodeLocksToX(taskData);
        }

        private <Ref> void upgradeAllNodeLocksToX(TaskData<Ref> td) {
            // Raises every scheduled node child to X; data children keep their modes.
            for (int i = 0; i < taskData.size(); i++) {
                if (td.ops[i] != null && !td.isData(i))
                    td.putLock(i, LockMode.X);
            }
        }

        void reset() {
            taskData.reset();
        }

        /**
         * One descriptor's full pipeline: prepare, run, handle. A Retry thrown anywhere inside is
         * turned into retryOperation.
         */
        protected void cont(OpDescriptor<R> od) {
            record(1, "ConcurrentScheduler", "cont", "executing od %s txn: %s", od, txn);
            try {
                try {
                    try {
                        prepareCont(od);
                        contAndRetryIfFinalizeLock();
                    } catch (ParkableForkJoinTask.Park p) {
                        throw p;
                    } catch (Throwable e) {
                        // Under O, any failure is treated as the result of an inconsistent
                        // optimistic read and retried; a Park is rethrown unchanged.
                        if (taskData.currentLockMode == LockMode.O) {
                            record(1, "ConcurrentScheduler", "cont", "Got exception when O. retrying: %s", e);
                            Retry.retry();
                        }
                        Exceptions.rethrow(e);
                    }
                } catch (UserException e) {
                    // A UserException fails the job but still lets handleTasks release this node's
                    // locks.
                    setException(e.getCause());
                }
                try {
                    handleTasks();
                } catch (Throwable e) {
                    if (taskData.currentLockMode == LockMode.O && !PROPAGATE_DURING_DESCEND())
                        Retry.retry();
                    Exceptions.rethrow(e);
                }
            } catch (Retry retry) {
                retryOperation(od);
            }
        }

        /**
         * A new root descriptor replays the job's whole op. With RETRY_LIMIT 3, retries 1 and 2 go
         * back to O, and retry 3 uses the job's own lock mode.
         */
        private void retryOperation(OpDescriptor<R> od) {
            getMonitor().addOptimisticLockingRetry();
            final byte retries = (byte) (od.retries + 1);
            final LockMode lockMode = retries < getScheduler().RETRY_LIMIT ? LockMode.O : getJob().lockMode;
            final OpDescriptor<R> od1 = new OpDescriptor(getJob(), getJob().op, (Object) null, lockMode, true, retries);
            record(1, "ConcurrentSchedulerTask", "retryOperation", "re-starting descend %s, txn: %s", od1.op, txn);
            submitTasks(Collections.singleton(od1));
        }

        @SuppressWarnings({"unchecked", "NonPublicExported"})
        protected void prepareCont(OpDescriptor<R> od) {
            unlockData = true;
            prepareCont(taskData, od);
        }

        /**
         * Takes or verifies the lock on the descriptor's node, installs the descriptor and settles
         * the current lock mode.
         */
        @SuppressWarnings({"unchecked", "NonPublicExported"})
        protected <Ref> void prepareCont(final TaskData<Ref> td, final OpDescriptor<Ref> od) {

            final int executionPoint = getExecutionPoint();

            LockMode lockMode = od.lockMode;

            // At label 5, any mode except S is forced to P; from label 100 upward the mode is
            // forced to X.
            if (executionPoint == 5 && od.lockMode != LockMode.S)
                lockMode = LockMode.P;
            else if (executionPoint >= 100)
                lockMode = LockMode.X;

            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "prepareCont", "ref: %s executionPoint: %d od.lockMode: %s lockMode: %s", od.ref, executionPoint, od.lockMode, lockMode);
            // Locks are taken here only for non-root descriptors at labels below 6 or exactly 100;
            // at other labels the lock is expected to be held already.
            if (!od.isRoot() & (executionPoint < 6 | executionPoint == 100)) {
                if (lockMode != LockMode.O || !optimisticLockCouple(td, od)) {
                    // If optimistic coupling is not possible, the descriptor continues as P.
                    if (lockMode == LockMode.O)
                        lockMode = LockMode.P;

                    assert od.ref != null || od.parentLockMode == LockMode.O;

                    LockMode heldLockMode = lockMode;
                    if (lockMode == LockMode.P) {
                        // A P lock is held as X on a data child of an X parent and as S otherwise.
                        heldLockMode = (od.isData() & od.parentLockMode == LockMode.X) ? LockMode.X : LockMode.S;
                        if (od.ref != null) {
                            record(1, "ConcurrentScheduler", "prepareCont", "lock is provisional and %s so locking %s - %s", (od.isData() ? "data" : "not data"), (heldLockMode), od.ref);
                            lockNoSiblings(td.store, od.ref, heldLockMode);
                        } else
                            record(1, "ConcurrentScheduler", "prepareCont", "od.ref == null, must be a race with O parent. Will verify later. Not Locking.");
                    } else if (DEFERRED_LOCKING() && !od.isLocked()) {
                        // In deferred mode the child locks itself here. A rescheduled op already
                        // holds its node's lock.
                        if (od.isRescheduled()) // reschedule of the form parent->parent
                            record(1, "ConcurrentScheduler", "prepareCont", "rescheduled op on %s", od.ref);
                        else {
                            if (od.ref != null) {
                                record(1, "ConcurrentScheduler", "prepareCont", "locking %s %s", heldLockMode, od.ref);
                                lockNoSiblings(td.store, od.ref, heldLockMode);
                            } else
                                record(1, "ConcurrentScheduler", "prepareCont", "od.ref == null, must be a race with O parent. Will verify later. Not Locking.");

                            // The child gives back its share of the parent's counter, except in
                            // the propagate X-under-X case (handleTasks does it after
                            // postLockChild) and under an O parent, which has no counter.
                            if (!(PROPAGATE_DURING_DESCEND() & od.lockMode == LockMode.X & od.parentLockMode == LockMode.X) && od.parentLockMode != LockMode.O)
                                decrementParentLock(od, td.store);
                        }
                    }

                    assert od.ref != null || (heldLockMode != null && od.parentLockMode == LockMode.O);
                    // Under an O parent, a parent version that changed since it was read
                    // invalidates this child, so the child lock is dropped and the op retried.
                    if (heldLockMode != null && od.parentLockMode == LockMode.O) {
                        int currentParentVersion = td.store.getVersion(od.parentRef, txn);
                        assert !(od.ref == null && currentParentVersion == od.parentVersion);
                        if (currentParentVersion != od.parentVersion) {
                            if (Debug.isDebug())
                                record(1, "ConcurrentScheduler", "prepareCont", "%s - locked and parent O -> retry because od.parentVersion: %s, currentVersion: %s", od.ref, od.parentVersion, currentParentVersion);
                            unlockNoSiblings(td.store, od.ref, heldLockMode);
                            record(1, "ConcurrentScheduler", "prepareCont", "RETRY");
                            Retry.retry();
                        }
                    }

                    if (!od.isData()) {
                        final Node node = (Node) td.store.get(od.ref, txn);
                        // A missing or deleted node can only come from an optimistic read; the op
                        // retries after dropping any real lock.
                        if (node == null || node.isDeleted()) {
                            assert od.lockMode == LockMode.O | od.parentLockMode == LockMode.O;
                            if (od.lockMode != LockMode.O)
                                unlockNoSiblings(td.store, od.ref, od.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                            Retry.retry();
                        }

                        if (od.ref != null & !od.isRescheduled())
                            lockSiblings(td.store, node, heldLockMode == LockMode.X ? LockMode.X : LockMode.S);
                    }
                }
            }

            td.setOd(od);
            prefetchAndVerifyInvariants(td);
            // The root path may return O, or fall from O to P.
            if (od.isRoot())
                lockMode = getRootAndLock(td, lockMode);
            if (lockMode != LockMode.O) {
                if (executionPoint >= 100)
                    reachedExecutionPoint(101);
                else
                    reachedExecutionPoint(6);
            }

            record(1, "ConcurrentScheduler", "prepareCont", "ref: %s setting currentLockMode to %s", td.getRef(), lockMode);
            td.currentLockMode = lockMode;
            // The assert checks that X is held exactly when the mode is X, or when it is P on a
            // data child of an X parent.
            assert td.store.amHoldingX(td.getRef(), txn) == (lockMode == LockMode.X || (lockMode == LockMode.P & od.isData() & od.parentLockMode == LockMode.X));

            // An object that vanished can only have been reached optimistically, so the op
            // retries.
            if (td.getObj() == null || td.getObj().isDeleted()) {
                assert od.lockMode == LockMode.O;
                Retry.retry();
            }
        }

        /**
         * Reads the child's version instead of locking it. A -1 version is spun on for up to 20
         * cycles and then returns false so the caller locks. A changed parent version throws
         * Retry; on success the child's version is kept for later checks.
         */
        protected <Ref> boolean optimisticLockCouple(final TaskData<Ref> td, final OpDescriptor<Ref> od) {
            assert OPTIMISTIC_LOCKING();
            int version;

            assert od.parentRef != null;
            if (od.ref == null) // read from a changing parent; the P path verifies the parent
                return false;

            record(1, "ConcurrentScheduler", "optimisticLockCouple", "ref: %s", od.ref);
            for (int iter = 0;; iter++) {
                if ((version = td.store.getVersion(od.ref, txn)) == -1) {
                    if (getSpinCycles() > 20)
                        return false;
                    record(1, "ConcurrentScheduler", "optimisticLockCouple", "ref: %s version is -1 - retrying", od.ref);
                } else
                    break;
                spinAwait(iter);
            }

            final long spinDuration = getSpinTime();
            if (spinDuration > 0)
                getMonitor().addCollision(LockMode.S, spinDuration);

            int parentCurrentVersion = td.store.getVersion(od.parentRef, txn);
            if (parentCurrentVersion != od.parentVersion) {
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "optimisticLockCouple", "RETRY parentCurrentVersion: %s od.parentVersion: %s - retrying", parentCurrentVersion, od.parentVersion);
                Retry.retry();
            }

            if (Debug.isDebug())
                record(1, "ConcurrentScheduler", "optimisticLockCouple", "ref: %s version: %s", od.ref, version);
            td.setVersion(version);
            getMonitor().addOptimisticLockingNode();
            return true;
        }

        /**
         * A Retry from cont1 restarts from the root when O is involved. Otherwise, after
         * finalizeLock's retry throw, the node is already relocked, so the task data is reset and
         * the op runs once more in place.
         */
        protected void contAndRetryIfFinalizeLock() {
            try {
                cont1();
            } catch (Retry ex) {
                if (taskData.currentLockMode == LockMode.O || taskData.getOd().parentLockMode == LockMode.O)
                    Retry.retry();

                assert (taskData.getOd().lockMode == LockMode.P || taskData.getOd().lockMode == LockMode.O);
                assert (taskData.getOd().isRoot() || taskData.currentLockMode == LockMode.X);

                reset();
                cont1();
            }
        }

        protected void cont1() {
            // Once the job has an exception, later descriptors skip their op; handleTasks still
            // runs and releases locks.
            if (hasException()) {
                record(1, "ConcurrentScheduler", "cont1", "has exception %s. Aborting ", getJob().getException());
                return;
            }

            final OpDescriptor<R> od = taskData.getOd();
            if (Debug.isAssertionsEnabled() && taskData.ref.equals(getJob().startingRef))
                od.op.assertValidStartingNode((Node<R, ?>) taskData.getObj());

            getScheduler().setCurrentTransaction(getJob());
            try {
                record(1, "ConcurrentScheduler", "cont1", "running op %s on %s", od.op, taskData.getRef());
                // A null op still runs through handleTasks. A node op under X is followed by
                // postWrite before locks move on.
                if (od.op != null) {
                    if (od.isData())
                        od.op.run(this, (Data) taskData.getObj());
                    else {
                        od.op.run(this, (Node<R, ?>) taskData.getObj());
                        if (taskData.currentLockMode == LockMode.X)
                            postWrite(taskData);
                    }
                }
            } finally {
                getScheduler().setCurrentTransaction(null);
            }
        }

        /**
         * Order matters: locks are handled first, then propagation, then child submission;
         * setOd(null) finally empties the task data for the next descriptor.
         */
        public void handleTasks() {
            boolean propagated = false;
            final OpDescriptor<R> od = taskData.getOd();

            // In deferred propagate mode, an X child of an X parent finishes the parent here with
            // postLockChild, releases its counter share, and skips the separate propagate job.
            if (DEFERRED_LOCKING()
                    && !(od.ref != null & !od.isData() & od.parentRef == od.ref)
                    && PROPAGATE_DURING_DESCEND() && (od.lockMode == LockMode.X & od.parentLockMode == LockMode.X)) {
                postLockChild(od.ref, od.parentRef, true);
                decrementParentLock(od, taskData.store);
                propagated = true;
            }

            handleLocks();
            if (!propagated)
                handlePropagate();

            if (taskData.getNumScheduledChildren() > 0 | taskData.rescheduleOp != null)
                submitTasks(taskData.getOds());
            taskData.setOd(null);
        }

        private void handlePropagate() {
            if (taskData.propagate) {
                record(0, "ConcurrentScheduler", "handlePropagate", "got propagate");
                submitPropagate(createPropagateJob(taskData));
            }
        }

        void handleLocks() {
            if (taskData.getOd() != null)
                handleLocks(taskData);
        }

        /**
         * A data item is unlocked unless dontUnlockData was called. A node either continues
         * optimistically or, depending on the mode, prepares deferred locking or couples locks.
         */
        private <Ref> void handleLocks(TaskData<Ref> td) {
            OpDescriptor<Ref> od = td.getOd();
            if (od.isData()) {
                if (unlockData)
                    unlockData(td);
            } else {
                if (!attemptContinueOptimistic(taskData)) {
                    if (DEFERRED_LOCKING())
                        prepareDeferredLocking(td);
                    else
                        lockCouple(td);
                }
            }
        }

        /**
         * Keeps an O node unlocked while passing O down to its single node child. A changed
         * version throws Retry. A node at or below OPTIMISTIC_LOCKING_HEIGHT+1, or a data child,
         * returns false so real locking takes over; with height 2 that happens at level 3.
         */
        private <Ref> boolean attemptContinueOptimistic(TaskData<Ref> td) {
            if (OPTIMISTIC_LOCKING() && td.currentLockMode == LockMode.O) {
                int currentVersion = td.store.getVersion(td.getRef(), txn);
                if (currentVersion != td.getVersion()) {
                    if (Debug.isDebug())
                        record(1, "ConcurrentScheduler", "attemptContinueOptimistic", "RETRY ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                    Retry.retry();
                }

                Node<Ref, ?> node = (Node<Ref, ?>) td.getObj();
                if (node.getLevel() <= getScheduler().OPTIMISTIC_LOCKING_HEIGHT + 1) {
                    record(1, "ConcurrentScheduler", "attemptContinueOptimistic", "ref: %s - low. returning false", td.getRef());
                    return false;
                }
                assert td.getNumScheduledChildren() <= 1;

                int scheduledChild = -1;
                for (int i = 0, size = td.size(); i < size; i++) {
                    if (td.locks[i] == 0)
                        continue;
                    scheduledChild = i;
                    break;
                }
                assert scheduledChild == td.getScheduledChild();
                // The sole child can only be S or P here, because an X child would have triggered
                // turnOtoS.
                assert scheduledChild < 0 || td.locks[scheduledChild] < td.lockToByte(LockMode.X);
                if (scheduledChild >= 0) {
                    if (td.isData(scheduledChild))
                        return false;
                    td.putLock(scheduledChild, LockMode.O);
                }
                return true;
            }
            return false;
        }

        /**
         * Locks each scheduled child while this node is still held, then releases this node unless
         * something pins it.
         */
        private <Ref> void lockCouple(final TaskData<Ref> td) {
            record(1, "ConcurrentSchedulerTask", "lockCouple", "");
            assert !DEFERRED_LOCKING();

            final OpDescriptor<Ref> parentOd = td.getOd();

            assert parentOd != null;
            assert !parentOd.isData();

            final boolean joinedTree = td != taskData;

            // A P node is first settled as S so its children are coupled under a real lock.
            if (td.currentLockMode == LockMode.P) {
                finalizeLock(td.store, td, LockMode.S);
            }

            boolean retry;
            boolean unlockParent;
            int numChildrenScheduled;
            int scheduledChild;
            do {
                retry = false;
                int change = Node.NO_CHANGE;
                unlockParent = true;
                // An O node holds no lock to release, and a node with a reschedule keeps its lock
                // for the rescheduled op.
                if (td.currentLockMode == LockMode.O) {
                    unlockParent = false;
                }

                if (td.rescheduleOp != null)
                    unlockParent = false;

                numChildrenScheduled = 0;
                scheduledChild = -1;

                for (int i = 0, size = td.size(); i < size; i++) {
                    final Object op = td.ops[i];

                    if (op == null)
                        continue;

                    scheduledChild = ++numChildrenScheduled == 1 ? (short) i : -1;

                    final LockMode lockMode = td.getLock(i);
                    final Ref childRef = td.getRef(i);

                    assert lockMode == LockMode.S || !joinedTree : "Join may not lockX the joined tree";

                    // A provisional child is not locked here: the parent counter is raised by one
                    // and the parent stays held until the child releases that share.
                    if (td.isProvisionalLock(i)) {
                        unlockParent = false;
                        if (td.currentLockMode != LockMode.O) {
                            record(1, "ConcurrentScheduler", "lockCouple", "incrementing counter %s for child %s", td.getRef(), childRef);
                            td.store.addLockCounter(td.makeOrGetLockCounter(), td.ref, td.currentLockMode, txn, 1);
                        }
                    } else {
                        lockNoSiblings(td.store, childRef, lockMode); // "real" lock
                        record(1, "ConcurrentScheduler", "lockCouple", "locked ref %s (index %s). marking as locked", childRef, i);
                        td.markLocked(i);
                        assert td.getLocked(i) != null;

                        // X node children of an X parent are finished through postLockChild; if
                        // the node changed, the loop stops and is retried.
                        if (PROPAGATE_DURING_DESCEND() && parentOd.lockMode == LockMode.X && lockMode == LockMode.X && !td.isData(i)) {
                            assert !joinedTree;
                            change = propagateInDescend(taskData, (R) childRef, i, op);
                            if (change != Node.NO_CHANGE)
                                break;
                        }
                    }
                }

                // After a change the ops rerun through cont1 on the reset arrays, and the children
                // are locked again from the start.
                if (change != Node.NO_CHANGE) {
                    retry = true;
                    record(1, "ConcurrentScheduler", "lockCouple", "change = %s. retrying op", change);
                    cont1();
                } else {
                    record(1, "ConcurrentScheduler", "lockCouple", "change = %s. All good.", change);
                }
            } while (retry);

            assert td.getNumScheduledChildren() == numChildrenScheduled : "numChildrenScheduled: " + numChildrenScheduled + " td.getNumScheduledChildren: " + td.getNumScheduledChildren();
            assert td.getScheduledChild() == scheduledChild || (td.getScheduledChild() == -1 && numChildrenScheduled == 1) :
                    "scheduledChild: " + scheduledChild + " td.getScheduledChild(): " + td.getScheduledChild() + " numChildrenScheduled: " + numChildrenScheduled + " td.getNumScheduledChildren: " + td.getNumScheduledChildren();

            // For an O node with a scheduled child, a version change since the read drops any S
            // child lock and retries the op.
            if (td.currentLockMode == LockMode.O) {
                assert td.getNumScheduledChildren() <= 1;
                final int currentVersion = td.store.getVersion(td.getRef(), txn);
                if (numChildrenScheduled > 0 && currentVersion != td.version) {
                    if (Debug.isDebug()) {
                        record(1, "ConcurrentSchedulerTask", "lockCouple", "RETRY ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                    }

                    if (td.getLock(scheduledChild) != LockMode.P) {
                        unlockNoSiblings(td.store, td.getRef(scheduledChild), LockMode.S);
                    }
                    record(1, "ConcurrentSchedulerTask", "lockCouple", "RETRY");
                    Retry.retry();
                }
            }

            // Only this tree's first split (several children, a data child, or an explicit
            // request) is recorded. A job that keeps its transaction open leaves the node locked.
            if (!joinedTree & !parentOd.isBifurcated()) {
                if (td.requestBifurcate || numChildrenScheduled > 1 || (numChildrenScheduled == 1 && td.isData(scheduledChild))) {
                    getJob().setBifurcation(this);
                    if (getJob().isKeepTransactionOpen())
                        unlockParent = false;
                }
            }

            if (unlockParent)
                unlock(td);
        }

        /**
         * Children lock themselves later in prepareCont. This node's counter is raised by the
         * number of children plus one for a reschedule, so the last child to release its share
         * unlocks the node.
         */
        private <Ref> void prepareDeferredLocking(final TaskData<Ref> td) {
            record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "");
            assert DEFERRED_LOCKING();

            final OpDescriptor<Ref> parentOd = td.getOd();
            assert parentOd != null;
            assert !parentOd.isData();

            final boolean joinedTree = td != taskData;

            if (td.currentLockMode == LockMode.P) {
                finalizeLock(td.store, td, LockMode.S);
            }

            final int numChildrenScheduled = td.getNumScheduledChildren();

            // A rescheduled op reuses its parent's counter, because parent and node are the same.
            if (parentOd.isRescheduled()) // reschedule of the form parent->parent
                td.lockCounter = parentOd.parentLockCounter;

            if (numChildrenScheduled > 0 | td.rescheduleOp != null) {
                // For example, 3 children plus a reschedule add 4; each child's
                // decrementParentLock then takes one back.
                td.store.addLockCounter(td.makeOrGetLockCounter(), td.getRef(), td.currentLockMode, txn, numChildrenScheduled + (td.rescheduleOp != null ? 1 : 0));
                assert !parentOd.isRescheduled() || td.lockCounter == parentOd.parentLockCounter;
                if (Debug.isDebug())
                    record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "Increased lock counter for %s by %s", td.getRef(), numChildrenScheduled + (td.rescheduleOp != null ? 1 : 0));

                if (!joinedTree && !parentOd.isBifurcated() && (numChildrenScheduled > 1 || (numChildrenScheduled == 1 && td.isData(td.getScheduledChild())))) {
                    getJob().setBifurcation(this);
                }
            } else {
                // With nothing scheduled the node is released now, unless it is O (never locked)
                // or a reschedule (released through the counter below).
                if (td.currentLockMode != LockMode.O & !parentOd.isRescheduled())
                    unlock(td);
            }

            // The rescheduled descriptor gives back the share it took on its own node.
            if (parentOd.isRescheduled()) {
                record(1, "ConcurrentSchedulerTask", "prepareDeferredLocking", "Decrementing counter for rescheduled op on %s", td.getRef());
                decrementParentLock(parentOd, td.store);
            }
        }

        /**
         * Runs postLockChild for one X child while holding the child's siblings. If the node
         * changed, the child locks up to index i are undone, the ops are reset, and the slot at i
         * is undone. The node's children must still match the copied refs.
         */
        private int propagateInDescend(TaskData<R> td, R childRef, int i, Object op) {
            final Node<R, ?> node = (Node<R, ?>) td.getObj();
            Node childNode = (Node<R, ?>) td.store.get(childRef, txn);
            lockSiblings(td.store, childNode, LockMode.X);
            R[] refsForAssertion = null;
            td.inLockCouplePostLockChild = true;
            final int change = postLockChild(childRef, td.getRef(), true);
            td.inLockCouplePostLockChild = false;
            record(1, "ConcurrentScheduler", "propagateInDescend", "change = %s.", change);
            if (change != Node.NO_CHANGE) {
                record(1, "ConcurrentScheduler", "propagateInDescend", "retrying");
                undoLocks(td, i);
                td.resetAllOps();
                undoOps(td, i, node);
            }
            if (td.refs != null)
                refsForAssertion = td.refs;
            assert verifyNodeChildren(node, refsForAssertion);
            assert childNode.getRightLink() == null;
            return change;
        }

        /**
         * The tree decides which combined ops to undo and whether the slot empties; each collected
         * op then undoes its effect on the node.
         */
        private <T> void undoOps(TaskData<R> td, int index, Node<R, T> node) {
            final Object op = td.ops[index];
            if (op == null)
                return;

            final ArrayList<Operation<R, T>> opsToUndo = new ArrayList<Operation<R, T>>();
            if (this.<T>getTree().undoOps(this, op, opsToUndo)) {
                td.ops[index] = null;
                td.numScheduledChildren--;
                td.scheduledChild = -1;
                td.clearNodeData(index);
            }

            for (Operation<R, T> d : opsToUndo) {
                d.undo(this, node);
            }
        }

        /**
         * Releases child locks taken so far, up to and including index lastIndex. Provisional
         * entries were never locked, only counted. X children also have their sibling chain
         * locked, so they use the sibling-aware unlock.
         */
        private <Ref> void undoLocks(final TaskData<Ref> td, int lastIndex) {
            for (int j = 0; j <= lastIndex; j++) {
                final Ref undoRef = td.getRef(j);
                if (td.ops[j] != null & !td.isProvisionalLock(j)) {
                    LockMode lm = td.getLocked(j);
                    if (lm != null) {
                        if (lm == LockMode.X)
                            unlock(td.store, undoRef, lm, td.isData(j));
                        else
                            unlockNoSiblings(td.store, undoRef, lm);
                    }
                }
            }
        }

        private R[] captureNodeChildren(Node<R, ?> node) {
            final int numChildren = node.getNumChildren(this);
            R[] refs = (R[]) new Object[numChildren];
            for (int i = 0; i < numChildren; i++)
                refs[i] = node.getChild(this, i);
            return refs;
        }

        /**
         * Slots that are null in the copy, and children the node no longer has, are not compared.
         */
        private boolean verifyNodeChildren(Node<R, ?> node, R[] refs) {
            if (refs == null)
                return true;
            final int numChildren = node.getNumChildren(this);
            for (int i = 0; i < refs.length && i < numChildren; i++) {
                if (refs[i] != null) {
                    if (node.getChild(this, i) != null && !Objects.equal(node.getChild(this, i), refs[i])) {
                        if (Debug.isDebug())
                            record(1, "ConcurrentTask", "verifyNodeChildren", "Change in index %d of %s - prev: %s, now: %s (op: %s)", i, this, refs[i], node.getChild(this, i), taskData.ops[i]);
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Turns an O node into a real lock: S on the node and its siblings. A version that differs
         * from the one read optimistically releases the lock and retries; otherwise the node
         * continues as P.
         */
        private <Ref> void turnOtoS(TaskData<Ref> td) {
            int currentVersion;
            record(1, "ConcurrentScheduler", "turnOtoS", "ref: %s", td.getRef());
            reachedExecutionPoint(5);
            try {
                lock(td.store, td.getRef(), LockMode.S, false);
                currentVersion = td.store.getVersionLocked(td.getRef(), txn);
            } catch (Exception e) {
                throw new Error("Cannot handle exception here", e);
            }

            reachedExecutionPoint(6);

            if (currentVersion != td.version) {
                if (Debug.isDebug())
                    record(1, "ConcurrentScheduler", "turnOtoS", "ref: %s - retrying. taskData.version: %s currentVersion: %s", td.getRef(), td.version, currentVersion);
                unlock(td.store, td.getRef(), LockMode.S, false);
                record(1, "ConcurrentScheduler", "turnOtoS", "RETRY");
                Retry.retry();
            }
            td.currentLockMode = LockMode.P;
        }

        /**
         * Exceptions are wrapped in InternalException; Retry is an Error and passes through
         * unchanged.
         */
        @Override
        public boolean finalizeLock(LockMode lockMode) {
            try {
                return finalizeLock(taskData.store, taskData, lockMode);
            } catch (Exception e) {
                throw new InternalException(e);
            }
        }

        private <Ref> boolean isDataP(OpDescriptor<Ref> od) {
            // True for a P data item under an X parent, which prepareCont already holds as X.
            return od.isData() & (od.lockMode == LockMode.P) & od.parentLockMode == LockMode.X;
        }

        /**
         * Moves a P or O lock to its final S or X mode. It returns false when nothing needs to
         * change, and throws Retry when the op must rerun under the new lock.
         */
        private <Ref> boolean finalizeLock(DbStore<Ref, Txn> store, final TaskData<Ref> td, LockMode lockMode) {
            assert lockMode != null && lockMode != LockMode.P && lockMode != LockMode.O;
            // Going from S to X is rejected outright.
            if (td.currentLockMode == LockMode.S && lockMode == LockMode.X)
                throw new RuntimeException("Cannot upgrade lock");

            if ((td.getOd().lockMode != LockMode.P) && (td.getOd().lockMode != LockMode.O) || lockMode == td.currentLockMode)
                return false;

            if (lockMode == LockMode.S && td.currentLockMode == LockMode.O)
                return false;

            if (!unlockData)
                throw new IllegalStateException("Cannot call finalizeLock after dontUnlockData.");

            final OpDescriptor<Ref> od = td.getOd();
            assert od != null;

            record(1, "ConcurrentScheduler", "finalizeLock", "finalizing lock for ref %s, lockMode: %s", td.getRef(), lockMode);

            boolean retry = false;
            final Ref ref = td.getRef();
            final boolean isRoot = od.isRoot();
            // Going from X to S, or finalizing a P data item held X, is a downgrade. A
            // CompositeOperation keeps X, and its mode is left as it was.
            if (lockMode == LockMode.S & (td.currentLockMode == LockMode.X || isDataP(od))) { // downgrading from X to S
                assert store.amHoldingX(ref, txn);
                if (!(od.op instanceof CompositeOperation)) {
                    record(1, "ConcurrentScheduler", "finalizeLock", "downgrading from X to S");
                    downgrade(store, ref, od.isData());
                    td.currentLockMode = lockMode; // lock change is finished

                }
            } else {
                boolean upgrade = false;

                // A root that needs X is released and fetched again from getRootAndLock, because
                // the root may move in between; the op is always rerun.
                if (isRoot && lockMode == LockMode.X && td.currentLockMode != LockMode.X) {
                    record(1, "ConcurrentScheduler", "finalizeLock", "root.  unlocking %s", ref);
                    if (td.currentLockMode != LockMode.O)
                        unlock(store, ref, LockMode.S, false);
                    reachedExecutionPoint(100);
                    getRootAndLock(td, LockMode.X);
                    reachedExecutionPoint(101);
                    verifyNodeInvariants((Node) td.getObj(), null, null, false);
                    record(1, "ConcurrentScheduler", "finalizeLock", "root. set ref to %s", td.getRef());
                    retry = true;
                } else {
                    assert lockMode != td.currentLockMode;
                    if (lockMode == LockMode.X & isDataP(od))
                        ; // data is already locked
                    else if (lockMode == LockMode.X & td.currentLockMode != LockMode.X) {
                        final LockMode currentLockMode = td.currentLockMode;
                        if (currentLockMode == LockMode.P) {
                            if (OPTIMISTIC_LOCKING())
                                td.setVersion(td.store.getVersionLocked(ref, txn));
                            unlock(store, ref, LockMode.S, false);
                            td.currentLockMode = null;
                        }
                        reachedExecutionPoint(100);
                        lockNoSiblings(store, ref, LockMode.X);
                        reachedExecutionPoint(101);
                        upgrade = true;

                        if (OPTIMISTIC_LOCKING()) {
                            int currentVersion = td.store.getVersionLocked(ref, txn);
                            if (Debug.isDebug())
                                record(1, "ConcurrentScheduler", "finalizeLock", "ref: %s taskData.version: %s currentVersion: %s", td.getRef(), td.getVersion(), currentVersion);
                            retry = currentVersion != td.getVersion();
                        } else
                            retry = true;

                        // When O is involved, the X lock is dropped and the whole op retries from
                        // the root instead of rerunning in place.
                        if (retry && (currentLockMode == LockMode.O || td.getOd().parentLockMode == LockMode.O)) {
                            record(1, "ConcurrentScheduler", "finalizeLock", "ref: %s currentLockMode == O and retrying.", td.getRef());
                            unlockNoSiblings(store, ref, LockMode.X);
                            record(1, "ConcurrentScheduler", "finalizeLock", "RETRY");
                            Retry.retry();
                        }
                    }

                    // A non-root child whose parent is not O gives back its share of the parent's
                    // counter.
                    if (!isRoot && td.getOd().parentLockMode != LockMode.O)
                        decrementParentLock(od, store);

                    if (upgrade)
                        lockSiblings(store, (Node<Ref, ?>) td.getObj(), LockMode.X);
                }

                td.currentLockMode = lockMode; // lock change is finished
            }

            // Returns only when retry is false, so a normal return is false; a true result is
            // thrown as Retry.
            if (retry)
                Retry.retry();

            return retry;
        }

        /**
         * Releases the current node in its current mode. Before an X node is released,
         * beforeUnlockX and the invariant check run.
         */
        @SuppressWarnings({"unchecked", "NonPublicExported"})
        <Ref> void unlock(TaskData<Ref> td) {
            final LockMode lockMode = td.currentLockMode;
            assert lockMode != LockMode.P;
            final OpDescriptor<Ref> od = td.getOd();
            record(1, "ConcurrentScheduler", "unlock(TaskData)", "unlock ref: %s", td.getRef());
            if (!od.isData() && lockMode == LockMode.X)
                beforeUnlockX(taskData);
            unlock(td.store, td.getRef(), lockMode, od.isData());
        }

        <Ref> void decrementParentLock(OpDescriptor<Ref> od, DbStore<Ref, Txn> store) {
            // Decrements the parent's shared counter. At zero, the parent is released; an X parent
            // runs its before-unlock hooks first.
            final LockMode lockMode = od.parentLockMode;
            assert lockMode != LockMode.P;
            record(1, "ConcurrentScheduler", "decrementParentLock", "decrementing parentLock. parent: %s", od.parentRef);
            final int c;
            if ((c = store.decLockCounter(od.parentLockCounter, od.parentRef, lockMode, txn)) == 0) {
                if (lockMode == LockMode.X) {
                    assert store == getStore();
                    beforeUnlockParentX((OpDescriptor<R>) od);
                }
                unlock(store, od.parentRef, lockMode, false);
            }

            assert c >= 0 : "op = " + od.op;
        }

        /**
         * A P data item under an X parent is finalized to X (already held), which releases the
         * parent's share before the data is unlocked.
         */
        private <Ref> void unlockData(TaskData<Ref> td) {
            if (td.currentLockMode == LockMode.P) {
                assert td.getOd().parentLockMode == LockMode.X;
                finalizeLock(td.store, td, LockMode.X);
            }

            unlock(td);
        }

        /////// Submit Methods ///////

        protected void submitTasks(Collection<? extends OpDescriptor<R>> ods) {
            // The executor decides how the descriptors run; this task is passed as the context
            // they come from.
            record(1, "ConcurrentSchedulerTask", "submitTasks", "submitting ods");
            executor.submitTasks(this, ods);
        }

        protected void submitPropagate(PropagateJob<R, Txn> pt) {
            record(1, "ConcurrentSchedulerTask", "submitPropagate", "submitting %s", pt);
            // Propagate jobs go through execute, so they are counted as pending.
            getScheduler().execute(pt);
        }

        /////// Node Modification Methods ///////

        @Override
        public <T> Node<R, T> createNode() {
            // New nodes and data items are X-locked by this transaction as soon as they are
            // created.
            final Node<R, T> node = super.createNode();
            lockNoSiblings(node.getRef(), LockMode.X);
            return node;
        }

        @Override
        public <T> Data<R, T> createData(T obj) {
            final Data<R, T> data = super.createData(obj);
            lockNoSiblings(data.getRef(), LockMode.X);
            return data;
        }

        private void postWrite(TaskData<R> td) {
            // Lets the node finish a write while it is still X-held.
            final Node<R, ?> node = (Node<R, ?>) td.getObj();
            record(1, "ConcurrentScheduler", "postWrite", "calling postWrite on %s", node.getRef());
            node.postWrite(this);
        }

        private void beforeUnlockX(TaskData<R> td) {
            final Node<R, ?> node = (Node<R, ?>) td.getObj();
            final OpDescriptor<R> od = td.getOd();
            beforeUnlockX(node, od.parentRef, od.childInParent, true);
        }

        private void beforeUnlockParentX(OpDescriptor<R> childOd) {
            // For a data child, the parent node gets postWrite before its X lock is released.
            final Node<R, ?> node = (Node<R, ?>) getStore().get(childOd.parentRef, txn);
            if (childOd.isData())
                node.postWrite(this);
            beforeUnlockX(node, null, null, true);
        }

        private void beforeUnlockX(Node<R, ?> node, R parentRef, Object childInParent, boolean descend) {
            record(1, "ConcurrentScheduler", "beforeUnlockX", "calling beforeUnlockX on %s", node.getRef());
            node.beforeUnlockX(this);
            verifyNodeInvariants(node, parentRef, childInParent, descend);
        }

        private <T> PropagateJob<R, Txn> createPropagateJob(TaskData<R> td) {
            // Propagates from this task's node, using the level recorded in its descriptor.
            final OpDescriptor<R> od = td.getOd();
            return new PropagateJob<R, Txn>(getScheduler().syncFactory.createSync(), getScheduler(), td.getRef(), od.level);
        }

        /**
         * A plain task serves every TaskData itself; JoinTask overrides this for the second tree.
         */
        protected <Ref> Scheduler.Task<Ref> getMyTask(final TaskData<Ref> td) {
            return (Scheduler.Task<Ref>) this;
        }

        /**
         * Prefetches any node. With assertions on, at labels up to 100, invariants are checked
         * only for the primary task data held in S or P.
         */
        protected <Ref> void prefetchAndVerifyInvariants(final TaskData<Ref> td) {
            if (td.getObj() instanceof Node) {
                Node<Ref, ?> node = (Node<Ref, ?>) td.getObj();
                node.prefetch(-1, true, true);
                if (Debug.isAssertionsEnabled() && getExecutionPoint() <= 100) {
                    if (td.currentLockMode != LockMode.X && td.currentLockMode != LockMode.O && td == taskData)
                        verifyNodeInvariants(node, td.od.parentRef, td.od.childInParent, false);
                }
            }
        }
    }

    // Walks two trees in step, possibly the same tree twice, under S locks only. The second tree's
    // state lives in taskData2 and is read through task2.
    static class JoinTask<R, R2, Txn> extends ConcurrentSchedulerTask<R, Txn> {

        private final TaskData<R2> taskData2;
        private final Task<R2> task2;
        /**
         * Passed to the join operation so it knows both sides are the same tree.
         */
        private final boolean sameTree;

        public <T, T2> JoinTask(JoinJob<R, R2, Txn> job, TaskExecutor<R, Txn> executor) {
            super(job, executor);

            taskData2 = new TaskData<R2>(job.otherStore, job.otherTree.M() * 2);

            task2 = makeOtherTask(job.otherStore, txn);

            sameTree = job.store == job.otherStore;

            assert getMyTask(taskData) == this && getMyTask(taskData2) == task2;
        }

        protected JoinTask(JoinTask<R, R2, Txn> task, TaskExecutor<R, Txn> executor) {
            super(task, executor);

            this.taskData2 = new TaskData<R2>(task.taskData2.store, task.taskData2.size());

            task2 = makeOtherTask(getJob().otherStore, txn);

            sameTree = task.sameTree;

            assert getMyTask(taskData) == this && getMyTask(taskData2) == task2;
        }

        @Override
        public final JoinJob<R, R2, Txn> getJob() {
            return (JoinJob<R, R2, Txn>) super.getJob();
        }

        @Override
        ConcurrentSchedulerTask<R, Txn>.TaskData<R> createTaskData(DbStore<R, Txn> store, int arraySize) {
            // The join's own task data keeps descriptors in a list, so its arrays start at size 0.
            return new JoinTaskData(store);
        }

        @Override
        protected final <Ref> Task<Ref> getMyTask(final TaskData<Ref> td) {
            // The second tree's data is served by task2; everything else by this task.
            return td == taskData ? (Task<Ref>) this : (Task<Ref>) task2;
        }

        @Override
        public Object dontUnlockData() {
            assert taskData.getObj() instanceof Data;
            assert taskData2.getObj() instanceof Data;
            unlockData = false;
            // Both sides must be data items; the join descriptor is returned as the handle.
            return (JoinOpDescriptor) taskData.od;
        }

        public <T, T2> Pair<Data<R, T>, Data<R2, T2>> getPairFromDescriptor(Object descriptor) {
            JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor) descriptor;

            final Data<R, T> data1 = (Data<R, T>) (getJob().store.get(jod.ref, txn));
            final Data<R2, T2> data2 = (Data<R2, T2>) (getJob().otherStore.get(jod.other.ref, txn));

            return new Pair<Data<R, T>, Data<R2, T2>>(data1, data2);
        }

        @Override
        public void unlockData(Object descriptor) {
            // Releases the data items on both sides in their S modes.
            JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor) descriptor;
            assert jod.lockMode == LockMode.S & jod.other.lockMode == LockMode.S;

            final Data<R, ?> data1 = (Data<R, ?>) getJob().store.get(jod.ref, txn);
            final Data<R2, ?> data2 = (Data<R2, ?>) getJob().otherStore.get(jod.other.ref, txn);

            unlock(getJob().store, jod.ref, jod.lockMode, true);
            unlock(getJob().otherStore, jod.other.ref, jod.other.lockMode, true);
        }

        @Override
        public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            return (Node.Iterator<R2, T2>) taskData2.getNodeIterator(startIndex);
        }

        @Override
        public <T> void schedule(final Node<R, T> node, final int index, LockMode lockMode, Operation<R, T> op) {
            throw new UnsupportedOperationException("This join-task cannot schedule a non-join op");
        }

        /**
         * Each scheduled pair becomes one join descriptor for this tree, carrying a plain
         * descriptor for the other tree.
         */
        @Override
        public <T, _R2, T2> void scheduleJoin(
                final AbstractReferencedObject<R> obj1,
                final int index1,
                LockMode lockMode1,
                final AbstractReferencedObject<_R2> obj2,
                final int index2,
                LockMode lockMode2,
                final Scheduler.JoinOperation<R, T, _R2, T2> op) {

            assert !isBanSchedule();

            assert taskData.getOd() == null
                    || (obj1 == taskData.getObj() && (obj2 == taskData2.getObj()));
            assert (obj1 instanceof Node || index1 == 0);
            assert (obj2 instanceof Node || index2 == 0);

            record(1, "ConcurrentScheduler.JoinTask", "scheduleJoin", "scheduling index1: %s, lockMode1: %s, index2: %s, lockMode2: %s op: %s", index1, lockMode1, index2, lockMode2, op);

            final R ref1;
            final R parentRef1;
            final int parentVersion1;
            final boolean isData1;
            final boolean isLocked1;

            // A node side points at the child at its index; a data side is the object itself and
            // is already locked.
            if (obj1 instanceof Node) {
                Node<R, ?> n = (Node<R, ?>) obj1;
                ref1 = n.getChild(this, index1);
                parentRef1 = taskData.ref;
                parentVersion1 = taskData.getVersion();
                isData1 = n.isData(this, index1);
                isLocked1 = false;
            } else {
                ref1 = obj1.getRef();
                parentRef1 = taskData.ref;
                parentVersion1 = taskData.getVersion();
                isData1 = true;
                isLocked1 = true;
            }

            final R2 ref2;
            final R2 parentRef2;
            final LockMode parentLockMode2;
            final int parentVersion2;
            final boolean isData2;
            final boolean isLocked2;

            if (obj2 instanceof Node) {
                Node<R2, ?> n = (Node<R2, ?>) obj2;
                ref2 = n.getChild(task2, index2);
                parentRef2 = taskData2.ref;
                parentLockMode2 = taskData2.currentLockMode;
                parentVersion2 = taskData2.getVersion();
                isData2 = n.isData(task2, index2);
                isLocked2 = false;
            } else {
                ref2 = (R2) obj2.getRef();
                parentRef2 = taskData2.ref;
                parentLockMode2 = taskData2.currentLockMode;
                parentVersion2 = taskData2.getVersion();
                isData2 = true;
                isLocked2 = true;
            }

            assert lockMode1 == LockMode.S : "Only S supported at this time";
            assert lockMode2 == LockMode.S : "Only S supported at this time";

            final boolean isBifurcated1 = false;

            // A node side takes the level of the given node; a data side takes its parent's level
            // minus one.
            final int level1 = !isData1 ? ((Node<R, ?>) obj1).getLevel() : taskData.level - 1;
            final int level2 = !isData2 ? ((Node<R2, ?>) obj2).getLevel() : taskData2.level - 1;

            final OpDescriptor<R2> od2 = new OpDescriptor<R2>(null, parentRef2, parentLockMode2, null, parentVersion2, op, ref2, LockMode.S, false, isData2, level2, isLocked2, (byte) 0, null);
            // The parent's lock counter is attached only in deferred mode, where prepareCont gives
            // it back.
            final JoinOpDescriptor<R, R2> od = new JoinOpDescriptor<R, R2>(getJob(), parentRef1, LockMode.S, DEFERRED_LOCKING() ? taskData.makeOrGetLockCounter() : null, parentVersion1, op, ref1, lockMode1, isBifurcated1, isData1, level1, isLocked1, null, od2);

            ((JoinTaskData<R, R2>) taskData).addOd(od);
        }

        /**
         * Join counterpart of prepareCont: both sides are prepared together and share one parent
         * counter on this side.
         */
        @SuppressWarnings("NonPublicExported")
        @Override
        protected void prepareCont(OpDescriptor<R> od1) {
            unlockData = true;
            final JoinOpDescriptor<R, R2> jod = (JoinOpDescriptor<R, R2>) od1;
            final OpDescriptor<R2> od2 = jod.other;

            if (!od1.isRoot()) {
                int executionPoint = getExecutionPoint();

                if (Debug.isDebug())
                    record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "executionPoint: %d", executionPoint);

                // In deferred mode both children are locked at labels below 2 or exactly 100. The
                // last child to give back its share releases both parents.
                if (DEFERRED_LOCKING() && ((executionPoint < 2) | (executionPoint == 100))) {

                    record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "locking %s %s", od1.lockMode, od1.ref);
                    lockNoSiblings(taskData.store, od1.ref, od1.lockMode);
                    reachedExecutionPoint(1);
                    try {
                        lockNoSiblings(taskData2.store, od2.ref, od2.lockMode);
                    } catch (ParkableForkJoinTask.Park p) {
                        // If the second lock parks, the first is released before the park
                        // propagates.
                        unlockNoSiblings(taskData.store, od1.ref, od1.lockMode);
                        throw p;
                    }

                    assert od1.parentLockMode != LockMode.P && od1.parentLockMode != LockMode.X;

                    record(1, "ConcurrentSchedulerJoinTask", "prepareCont", "decrementing parentLock. parent: %s", od1.parentRef);
                    int c;
                    if ((c = getStore().decLockCounter(od1.parentLockCounter, od1.parentRef, od1.parentLockMode, txn)) == 0) {
                        unlock(taskData.store, od1.parentRef, od1.parentLockMode, od1.isLocked());
                        unlock(taskData2.store, od2.parentRef, od2.parentLockMode, od2.isLocked());
                    }

                    assert c >= 0;
                }

                reachedExecutionPoint(2);

                if (!od1.isData()) {
                    assert !od1.isLocked();
                    // Node sides also lock their siblings, in X when requested, otherwise S.
                    lockSiblings(taskData.store, (Node<R, ?>) taskData.store.get(od1.ref, txn), od1.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                }
                if (!od2.isData()) {
                    assert !od2.isLocked();
                    lockSiblings(taskData2.store, (Node<R2, ?>) taskData2.store.get(od2.ref, txn), od2.lockMode == LockMode.X ? LockMode.X : LockMode.S);
                }
            }

            taskData.setOd(od1);
            prefetchAndVerifyInvariants(taskData);
            taskData2.setOd(od2);
            prefetchAndVerifyInvariants(taskData2);

            // A side whose ref is already held X by this transaction is treated as X.
            if (od1.lockMode != LockMode.X && od1.ref != null && taskData.store.amHoldingX(od1.ref, txn))
                taskData.currentLockMode = LockMode.X;
            if (od2.lockMode != LockMode.X && od2.ref != null && taskData2.store.amHoldingX(od2.ref, txn))
                taskData2.currentLockMode = LockMode.X;

            // At the roots both trees are locked; a park on the second releases the first.
            if (od1.isRoot()) {
                getRootAndLock(taskData, od1.lockMode);
                try {
                    getRootAndLock(taskData2, od2.lockMode);
                } catch (ParkableForkJoinTask.Park p) {
                    unlockNoSiblings(taskData.store, taskData.ref, od1.lockMode);
                    throw p;
                }
            }
        }

        @Override
        protected void cont1() {
            if (hasException()) {
                record(1, "ConcurrentScheduler.JoinTask", "cont1", "has exception %s. Aborting ", getJob().getException());
                return;
            }
            final JoinOpDescriptor<R, R2> od = (JoinOpDescriptor<R, R2>) taskData.getOd();
            final JoinOperation<R, ?, R2, ?> op = (JoinOperation<R, ?, R2, ?>) od.op;

            if (Debug.isAssertionsEnabled() && taskData.ref.equals(getJob().startingRef))
                od.op.assertValidStartingNode((Node<R, ?>) taskData.getObj());

            final R ref1 = taskData.getRef();
            final R2 ref2 = taskData2.getRef();
            final AbstractReferencedObject<R> obj1 = taskData.store.get(ref1, txn);
            final AbstractReferencedObject<R2> obj2 = taskData2.store.get(ref2, txn);

            record(1, "ConcurrentScheduler.JoinTask", "cont1", "running op %s on %s, %s", op, ref1, ref2);
            // Two data items use the data overload; any other pair is passed as objects together
            // with sameTree.
            if (obj1 instanceof Data && obj2 instanceof Data)
                op.run(this, (Data) obj1, (Data) obj2);
            else
                op.run(this, obj1, obj2, sameTree);
        }

        @Override
        public void handleTasks() {
            super.handleTasks();

            // The other tree's descriptor is cleared too, so both sides start empty for the next
            // pair.
            taskData2.setOd(null);
        }

        @Override
        void handleLocks() {
            final JoinTaskData<R, R2> td = (JoinTaskData<R, R2>) taskData;

            // With no pairs both sides are released. Without deferred locking every pair is locked
            // S before both parents are released. In deferred mode the parent counter is raised by
            // the pair count.
            final int childTasks = td.getNumScheduledChildren();

            if (childTasks == 0) {
                unlock(td.store, taskData.getRef(), td.currentLockMode, td.getOd().isData());
                unlock(taskData2.store, taskData2.getRef(), LockMode.S, taskData2.getOd().isData());
            } else if (!DEFERRED_LOCKING()) {
                for (JoinOpDescriptor<R, R2> od : td.ods) {
                    taskData.store.lock(od.ref, LockMode.S, txn);
                    taskData2.store.lock(od.other.ref, LockMode.S, txn);
                }
                unlock(taskData);
                unlock(taskData2);
            } else {
                taskData.store.addLockCounter(taskData.makeOrGetLockCounter(), taskData.getRef(), LockMode.S, txn, childTasks);
            }
        }

        @Override
        void reset() {
            super.reset();
            taskData2.reset();
        }

        /**
         * Keeps scheduled join descriptors in a list; the count and the descriptor view come
         * straight from it.
         */
        protected class JoinTaskData<R, R2> extends TaskData<R> {

            final List<JoinOpDescriptor> ods = new ArrayList<JoinOpDescriptor>();

            public JoinTaskData(DbStore<R, Txn> store) {
                super(store, 0);
            }

            public void addOd(JoinOpDescriptor<R, R2> od) {
                ods.add(od);
            }

            @Override
            public int getNumScheduledChildren() {
                return ods.size();
            }

            @Override
            public Collection<? extends OpDescriptor<R>> getOds() {
                return (Collection<? extends OpDescriptor<R>>) (Collection) ods;
            }

            @Override
            protected void cleanHelper() {
                super.cleanHelper();
                // The list is cleared whenever the task data moves to a new node.
                ods.clear();
            }
        }

        /**
         * A minimal task for the other tree. Only get and getVersion work, against the shared
         * transaction; every other method throws.
         */
        private Task<R2> makeOtherTask(final DbStore<R2, Txn> store, final Txn txn) {
            return new Task<R2>(null) {

                @Override
                public AbstractReferencedObject<R2> get(R2 reference) {
                    return store.get(reference, txn);
                }

                @Override
                public int getVersion(R2 ref) {
                    return store.getVersion(ref, txn);
                }

                @Override
                public R2 getParent() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void schedulePropagate(Node<R2, T> node) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void schedule(Node<R2, T> node, int index, LockMode lockMode, Operation<R2, T> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> LockMode isScheduled(Node<R2, T> node, int index) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void deschedule(Node<R2, T> node, int index, R2 dataRef) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> void reschedule(Operation<R2, T> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T, _R2, T2> void scheduleJoin(AbstractReferencedObject<R2> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<_R2> obj2, int index2, LockMode lockMode2, JoinOperation<R2, T, _R2, T2> op) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean finalizeLock(LockMode lockMode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean lockData(R2 ref, int version, LockMode lockMode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void bifurcate() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockData(R2 ref, LockMode lockMode) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean tryLockNodeXSpecial(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockNodeXSpecial(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockNodeX(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public boolean amHoldingX(R2 ref) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Object dontUnlockData() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> Data<R2, T> getDataFromDescriptor(Object descriptor) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public R2 getParentFromDescriptor(Object descriptor) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void unlockData(Object descriptor) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public PerformanceMonitor getMonitor() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public R2 propagate(R2 child) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void upgradeAllNodeLocksToX() {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <T> Node.Iterator<R2, T> nodeIterator(int startIndex) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
        }
    }

    // An immutable description of one pending operation on one ref. It also carries the parent
    // context that is needed to release the parent's lock share or check its version.
    protected static class OpDescriptor<R> implements Serializable {
        final ConcurrentScheduler.Job<R, ?> job;
        final R ref;
        final byte flags;
        final byte level;
        final byte retries;
        final LockMode lockMode;
        final Operation op;
        final R parentRef;
        final int parentVersion;
        final LockMode parentLockMode;
        final Object parentLockCounter;
        /**
         * Used by dontUnlockData and unlockData(Object) as a not-yet/already-unlocked marker.
         */
        private Object scratch;
        /**
         * Child information from the parent, captured for invariant checks only when assertions
         * are on.
         */
        final Object childInParent;

        /**
         * A null ref makes the descriptor a root descriptor; it has no parent and level -1.
         */
        OpDescriptor(ConcurrentScheduler.Job<R, ?> job, Operation op, R ref, LockMode lockMode, boolean isLocked, byte retries) {
            this(job, null, null, null, -1, op, ref, lockMode, false, false, -1, ref == null, isLocked, retries, null);
        }

        /**
         * A node-based descriptor takes the node's ref and level and is never a root.
         */
        OpDescriptor(ConcurrentScheduler.Job<R, ?> job, Operation op, Node<R, ?> node, LockMode lockMode, boolean isLocked, byte retries) {
            this(job, null, null, null, -1, op, node.getRef(), lockMode, false, false, node.getLevel(), false, isLocked, retries, null);
        }

        OpDescriptor(ConcurrentScheduler.Job<R, ?> job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isLocked, byte retries, Object childInParent) {
            this(job, parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, false, isLocked, retries, childInParent);
        }

        OpDescriptor(ConcurrentScheduler.Job<R, ?> job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isRoot, boolean isLocked, byte retries, Object childInParent) {
            this.job = job;
            this.ref = ref;
            this.flags = setFlags(isData, isRoot, isBifurcated, isLocked);
            this.retries = retries;
            this.lockMode = lockMode;
            this.op = op;
            // The level is narrowed to a byte; -1 stays -1.
            this.level = (byte) level;
            this.parentRef = parentRef;
            this.parentLockMode = parentLockMode;
            this.parentLockCounter = parentLockCounter;
            this.parentVersion = parentVersion;
            this.childInParent = childInParent;
        }

        private static byte setFlags(boolean data, boolean root, boolean bifurcated, boolean locked) {
            // Bits 7, 6, 5 and 4 hold data, root, bifurcated and locked.
            byte flags = 0;

            flags = Bits.setBit(flags, FLAG_ROOT, root);
            flags = Bits.setBit(flags, FLAG_DATA, data);
            flags = Bits.setBit(flags, FLAG_BIFURCATED, bifurcated);
            flags = Bits.setBit(flags, FLAG_LOCKED, locked);

            return flags;
        }

        private OpDescriptor(OpDescriptor<R> od, R ref) {
            this.job = od.job;
            this.ref = ref;
            this.flags = od.flags;
            this.retries = od.retries;
            this.lockMode = od.lockMode;
            this.level = od.level;
            this.op = od.op;
            this.parentRef = od.parentRef;
            this.parentLockMode = od.parentLockMode;
            this.parentLockCounter = od.parentLockCounter;
            this.parentVersion = od.parentVersion;
            this.childInParent = od.childInParent;
        }

        private boolean isProvisionalLock() {
            return lockMode == LockMode.P;
        }

        public Operation getOp() {
            return op;
        }

        private final static int FLAG_DATA = 7;
        private final static int FLAG_ROOT = 6;
        private final static int FLAG_BIFURCATED = 5;
        private final static int FLAG_LOCKED = 4;

        public boolean isData() {
            return Bits.getBit(flags, FLAG_DATA);
        }

        public boolean isRoot() {
            return Bits.getBit(flags, FLAG_ROOT);
        }

        public boolean isBifurcated() {
            return Bits.getBit(flags, FLAG_BIFURCATED);
        }

        public boolean isLocked() {
            return Bits.getBit(flags, FLAG_LOCKED);
        }

        public boolean isRescheduled() {
            // True only when the descriptor points at its own parent (the same ref instance) and
            // is not data, which is how a reschedule is built.
            return ref != null & ref == parentRef & !isData();
        }

        @Override
        public String toString() {
            return new StringBuilder().append("OD@").append(Objects.systemObjectId(this)).append("{").append("ref=").append(ref).append(" lockMode=").append(lockMode)
                    .append(" op=").append(op).append(" (txn=").append(job.txn).append(" parentRef=").append(parentRef).append(" parentLockMode=").append(parentLockMode).append(")}").toString();
        }
    }

    // Pairs a descriptor for this tree with one for the other tree; the join operation is stored
    // only on this side.
    protected static class JoinOpDescriptor<R, R2> extends OpDescriptor<R> {
        private final OpDescriptor<R2> other;

        private JoinOpDescriptor(ConcurrentScheduler.Job<R, ?> job, R parentRef, LockMode parentLockMode, Object parentLockCounter, int parentVersion, Operation op, R ref, LockMode lockMode, boolean isBifurcated, boolean isData, int level, boolean isLocked, Object childInParent, OpDescriptor<R2> other) {
            super(job, parentRef, parentLockMode, parentLockCounter, parentVersion, op, ref, lockMode, isBifurcated, isData, level, isLocked, (byte) 0, childInParent);
            this.other = other;
        }

        private JoinOpDescriptor(ConcurrentScheduler.Job<R, ?> job, Operation op, R ref, LockMode lockMode, OpDescriptor<R2> other) {
            super(job, op, ref, lockMode, false, (byte) 0);
            this.other = other;
        }

        @Override
        public JoinOperation getOp() {
            return (JoinOperation) super.getOp();
        }

        @Override
        public String toString() {
            return "JOD(" + super.toString() + " + " + other + ')';
        }
    }

    // A single shared Error thrown to unwind to cont, which restarts the job's operation through
    // retryOperation.
    private static class Retry extends Error {

        public static final Retry RETRY = new Retry();

        private Retry() {
            // Suppression and stack traces are disabled, and fillInStackTrace returns at once, so
            // throwing it records no stack.
            super(null, null, false, false);
        }

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }

        public static void retry() {
            throw RETRY;
        }
    }
}
