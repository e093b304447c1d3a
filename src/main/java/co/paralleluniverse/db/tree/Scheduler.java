/*
 * Runs tree operations as jobs: descend, climb and join requests become a Job through subclass
 * factory methods, each with a fresh Syncer from the builder's SyncFactory, and are handed to
 * execute through runOrAppenJob. That method sends any failure other than a UserException to the
 * uncaught-exception handler. A Job holds its Syncer and a list of child jobs, which run only
 * after the parent releases its syncer in done, unless the job chooses to descend again. A Task is
 * the context that operations receive for locking, scheduling, store parent links and propagation.
 * In debug mode record calls write to a flight recorder; otherwise the recorder fields are null
 * and records are dropped. setTree must be called once before getTree returns anything but null.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.common.monitoring.FlightRecorderMessage;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Exceptions;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * R is the reference type used by the store and the tree. Each instance is tied to at most one
 * tree, which is attached after construction through setTree.
 */
public abstract class Scheduler<R> {
    private final DbStore<R, ?> store;
    /**
     * Null until setTree is called, and never replaced after that.
     */
    private Tree<R, ?> tree;
    protected final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    /**
     * Null outside debug mode, so every scheduler-level record call checks it first.
     * debugUncaughtException and dumpRecorder use it without a check because they only act in
     * debug mode.
     */
    private final FlightRecorder flightRecorder;
    private final Product product;
    protected final SyncFactory<?> syncFactory;

    public Scheduler(DbStore<R, ?> store, DbBuilder builder) {
        this.product = builder.getProduct();
        this.store = store;
        // A process-wide global recorder is reused when one exists, so several stores log into one
        // recorder; otherwise a recorder named after the store is created.
        if (Debug.isDebug())
            this.flightRecorder = Debug.getGlobalFlightRecorder() == null ? new FlightRecorder(store.getName()) : Debug.getGlobalFlightRecorder();
        else
            this.flightRecorder = null;
        // The debug flag is read once, here, so the handler kind is fixed for the scheduler's
        // lifetime.
        this.uncaughtExceptionHandler = makeUncaughtExceptionHandler(builder.getUncaughtExceptionHandler());
        syncFactory = builder.getSyncFactory();
    }

    /**
     * In debug mode the builder's handler is ignored and every error goes to
     * debugUncaughtException. Otherwise the builder's handler is used, or, when none was given, a
     * default that prints the error and ends the process.
     */
    private Thread.UncaughtExceptionHandler makeUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        if (Debug.isDebug()) {
            return new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    debugUncaughtException(t, e);
                }
            };
        } else {
            if (uncaughtExceptionHandler == null) {
                uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        System.err.println("Parallel Universe software has encountered an internal error in thread " + t.getName() + ":");
                        e.printStackTrace(System.err);
                        // Exits the whole JVM, not just the failing thread.
                        System.exit(1);
                    }
                };
            }

            return uncaughtExceptionHandler;
        }
    }

    <T> Tree<R, T> getTree() {
        // Unchecked cast: the caller picks T, and a mismatch surfaces only later as a
        // ClassCastException at the point of use.
        return (Tree<R, T>) tree;
    }

    /**
     * Only nullness is checked, so any second call throws, even with the same tree.
     */
    public void setTree(Tree<R, ?> tree) {
        if (this.tree != null)
            throw new RuntimeException("Tree for this scheduler has already been set");
        this.tree = tree;
    }

    public DbStore<R, ?> getStore() {
        return store;
    }

    /**
     * Nothing to unregister when no recorder was created, that is outside debug mode.
     */
    public void unregisterMBeans() {
        if (flightRecorder != null)
            flightRecorder.unregisterMBean();
    }

    public abstract int getQueueLength();

    /**
     * Returns the same job it was given so the caller can join on it. UserException passes
     * straight through without reaching the handler. Any other throwable goes to the handler
     * first, which may end the process, and is then rethrown unchanged.
     */
    public Job<R> runOrAppenJob(Job<R> job) {
        try {
            execute(job);
            return job;
        } catch (UserException t) {
                throw t;
        } catch (Throwable t) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            Exceptions.rethrow(t);
            // Marked unreachable; it only satisfies the compiler's need for every path to end in a
            // return or a throw.
            throw new AssertionError("unreachable");
        }
    }

    public abstract void execute(Job<R> job);

    public abstract Job.State getCurrentTransactionState();

    /**
     * Only RUNNING and FINISHING count as inside a transaction. CREATED, DONE and a null state all
     * count as outside.
     */
    public boolean isInTransaction() {
        final Job.State jobState = getCurrentTransactionState();
        return jobState == Job.State.RUNNING || jobState == Job.State.FINISHING;
    }

    /**
     * Used by preJoin so that a job is not waited on from inside a running transaction.
     */
    void verifyNotInTransaction() {
        if (isInTransaction())
            throw new IllegalStateException("This method may not be called from within a visitor");
    }

    /**
     * Same as the three-argument form with keepTransactionOpen set to false.
     */
    public final <T> Job<R> descend(LockMode lockMode, Operation<R, T> op) {
        return descend(lockMode, false, op);
    }

    public <T> Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return runOrAppenJob(createDescendJob(lockMode, keepTransactionOpen, op));
    }

    /**
     * The join job is created by and runs on this scheduler; other supplies the second tree's side
     * of the join.
     */
    public <T, R2, T2> Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op) {
        return runOrAppenJob(createJoinJob(op, lockMode, other));
    }

    public <T> Job<R> climb(R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return runOrAppenJob(createClimbJob(dataRef, climbOp, lockMode));
    }

    protected abstract boolean isCompatibleJoinScheduler(Scheduler other);

    /**
     * Each convenience factory takes a new Syncer from syncFactory, so no two jobs created this
     * way share a syncer.
     */
    public final <T> Job<R> createDescendJob(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return createDescendJob(syncFactory.createSync(), lockMode, keepTransactionOpen, op);
    }

    public final <T> Job<R> createClimbJob(final R dataRef, final ClimbOperation<R, T> climbOp, final LockMode lockMode) {
        return createClimbJob(syncFactory.createSync(), dataRef, climbOp, lockMode);
    }

    public final <T, R2, T2> Job<R> createJoinJob(final JoinOperation<R, T, R2, T2> op, final LockMode lockMode, Scheduler<R2> other) {
        return createJoinJob(syncFactory.createSync(), op, lockMode, other);
    }

    public abstract <T> Job<R> createDescendJob(Syncer sync, LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op);

    public abstract <T> Job<R> createClimbJob(Syncer sync, final R dataRef, final ClimbOperation<R, T> climbOp, final LockMode lockMode);

    public abstract <T, R2, T2> Job<R> createJoinJob(Syncer sync, final JoinOperation<R, T, R2, T2> op, final LockMode lockMode, Scheduler<R2> other);

    public abstract Collection<Object> createCollection();

    /**
     * A unit of work that a scheduler executes. It owns one Syncer and collects child jobs that
     * are started when it completes.
     */
    public static abstract class Job<R> implements Runnable {

        public static enum State {

            CREATED, RUNNING, FINISHING, DONE
        }
        final Syncer syncer;
        /**
         * A synchronized list, so children may be added from other threads. They are started in
         * insertion order in done.
         */
        private final List<Job> children = Collections.synchronizedList(new ArrayList<Job>());

        public Job(Syncer syncer) {
            this.syncer = syncer;
            // The syncer is bound back to this job before the job is used anywhere else.
            syncer.setJob(this);
        }

        public abstract Scheduler<R> getScheduler();

        public abstract DbStore<R, ?> getStore();

        public <T> Tree<R, T> getTree() {
            return getScheduler().getTree();
        }

        public Syncer getSyncer() {
            return syncer;
        }

        public abstract State getState();

        @Override
        public abstract void run();

        public abstract <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op);

        /**
         * The default of false sends done straight to releasing the syncer and starting the
         * children; subclasses override this to repeat a descent.
         */
        public boolean shouldDescendAgain() {
            return false;
        }

        /**
         * Besides listing the child, this links the child's syncer under this job's syncer when
         * both exist.
         */
        public void addChild(Job<R> job) {
            getScheduler().record(1, "Scheduler.Job", "addChild", "adding child job %s to job %s", job, this);
            children.add(job);
            if (syncer != null && job.syncer != null) {
                syncer.addChild(job.syncer);
            }
        }

        /**
         * When shouldDescendAgain is true, the job is re-submitted to execute and its syncer and
         * children are left untouched for the next round. Otherwise the syncer is released first
         * and only then is each child executed. For example, a parent with children A and B calls
         * syncer.done(), then execute(A), then execute(B), so children never start before the
         * parent's release.
         */
        public void done() {
            if (shouldDescendAgain()) {
                getScheduler().record(1, "Scheduler.Job", "done", "job %s is descending again", this);
                getScheduler().execute(this);
            } else {
                getScheduler().record(1,"Scheduler.Job", "done", "releasing sync for job %s. (may wait for child jobs)", this);
                if (syncer != null) {
                    syncer.done();
                }
                for (Job<R> childJob : children) {
                    getScheduler().record(1, "Scheduler.Job", "done", "Executing child job %s of job %s", childJob, this);
                    getScheduler().execute(childJob);
                }
            }
        }

        public List<Job> getChildren() {
            return children;
        }

        /**
         * By default join returns at once; subclasses that run jobs asynchronously override it.
         */
        public void join() {
        }

        /**
         * Reports completion immediately unless overridden.
         */
        public boolean join(long timeout, TimeUnit unit) {
            return true;
        }

        public abstract boolean isDone();

        /**
         * Called before joining so that a caller inside a transaction fails fast with
         * IllegalStateException.
         */
        public void preJoin() {
            getScheduler().verifyNotInTransaction();
        }

        public void postJoin() {
        }
    }

    /**
     * The context passed to Operation callbacks. Abstract methods cover scheduling, locking and
     * data access, while the concrete ones handle store parent links and child-to-parent
     * propagation.
     */
    public static abstract class Task<R> {
        private final Job<R> job;
        private final FlightRecorder.ThreadRecorder recorder;

        public Task(Job<R> job) {
            this.job = job;
            // A recorder is taken only in debug mode and only when a job is given. Its aux slot is
            // set to the product's message factory, which makeFlightRecorderMessage later reads.
            if (Debug.isDebug() && job != null) {
                this.recorder = job.getScheduler().flightRecorder.get();
                this.recorder.setAux(job.getScheduler().product.getFlightRecorderMessageFactory());
            } else {
                this.recorder = null;
            }
        }

        DbStore<R, ?> getStore() {
            return job.getStore();
        }

        public Job<R> getJob() {
            return job;
        }

        /**
         * Set for the duration of a local-only postLockChild and cleared in its finally block.
         */
        private boolean banSchedule;

        public boolean isBanSchedule() {
            return banSchedule;
        }

        public void setBanSchedule(boolean banSchedule) {
            this.banSchedule = banSchedule;
        }

        /**
         * Time comes from the monitor, so the propagation timings added in propagate and
         * postLockChild use the same clock that the monitor aggregates.
         */
        public long nanoTime() {
            return getMonitor().nanoTime();
        }

        public abstract PerformanceMonitor getMonitor();

        public abstract <T> void schedulePropagate(Node<R, T> node);

        public abstract <T> void schedule(Node<R, T> node, int index, LockMode mode, Operation<R, T> op);

        public abstract <T> void reschedule(Operation<R, T> op);

        public abstract <T, R2, T2> void scheduleJoin(AbstractReferencedObject<R> obj1, int index1, LockMode mode1, AbstractReferencedObject<R2> obj2, int index2, LockMode mode2, JoinOperation<R, T, R2, T2> op);

        public abstract <T> LockMode isScheduled(Node<R, T> node, int index);

        public abstract <T> void deschedule(Node<R, T> node, int index, R dataRef);

        public abstract boolean finalizeLock(LockMode mode);

        public abstract boolean lockData(R ref, int version, LockMode mode);

        public abstract void bifurcate();

        public abstract void unlockData(R ref, LockMode mode);

        public abstract boolean tryLockNodeXSpecial(R ref);

        public abstract void unlockNodeXSpecial(R ref);

        public abstract void unlockNodeX(R ref);

        public abstract boolean amHoldingX(R ref);

        public abstract Object dontUnlockData() throws IKnowWhatImDoing;

        public abstract <T> Data<R, T> getDataFromDescriptor(Object dataDescriptor);

        public abstract R getParentFromDescriptor(Object descriptor);

        public abstract void unlockData(Object dataDescriptor);

        public abstract AbstractReferencedObject<R> get(R ref);

        public abstract int getVersion(R ref);

        /**
         * By default an unlocked data item is removed the same way as any other reference.
         */
        public void removeUnlockedDataFromStore(R ref) {
            removeFromStore(ref);
        }

        public void removeFromStore(R ref) {
            record(1, "Scheduler.Task", "removeFromStore", "Deleting %s from store.", ref);
            getStore().remove(ref, null);
        }

        public void setParent(R ref, R parentRef) {
            record(1, "Scheduler.Task", "setParent", "Setting parent ref for %s: %s.", ref, parentRef);
            getStore().setParent(ref, parentRef);
        }

        public R getParent(R ref) throws IKnowWhatImDoing {
            return getStore().getParent(ref);
        }

        /**
         * The CAS result is logged in debug mode but not returned, so callers cannot tell whether
         * the parent link changed.
         */
        public void casParent(R ref, R oldParentRef, R newParentRef) {
            record(1, "Scheduler.Task", "casParent", "Possibly CASing parent ref for %s: %s -> %s.", ref, oldParentRef, newParentRef);
            boolean res = getStore().casParent(ref, oldParentRef, newParentRef);
            if (Debug.isDebug()) {
                record(1, "Scheduler.Task", "casParent", "CAS result: %s.", res);
            }
        }

        public <T> Tree<R, T> getTree() {
            return job.getTree();
        }

        public abstract R getParent();

        public abstract R propagate(R ref);

        /**
         * With a parent, the work is delegated to a non-local postLockChild. Without one, the
         * child node itself is rearranged upward.
         */
        protected void propagate(R child, R parent) {

            if (parent != null) {
                postLockChild(child, parent, false);
            } else { // no parent given: rearrange the child node itself
                final long startTime = nanoTime();
                final Node node = (Node) get(child);
                // A missing or deleted node means the propagation request is stale. The early
                // return also skips the monitor update.
                if (node == null || node.isDeleted())
                    return; // node already has been deleted
                node.rearrangeUp(this, null, 0, true);
                if (!node.isDeleted()) {
                    node.beforeUnlockX(this);
                    // NEEDS_PROPAGATE set after rearranging means more propagation is pending, so
                    // the node is scheduled again rather than handled here.
                    if (node.isFlag(Node.NEEDS_PROPAGATE))
                        schedulePropagate(node);
                    // Only checked when assertions are enabled.
                    verifyNodeInvariants(node, null, null, false);
                }
                getMonitor().addPropagate(nanoTime() - startTime);
            }
        }

        /**
         * Returns the parent node's postLockChild result, or 0 when the parent or the child is
         * missing or deleted, so 0 also means the request was abandoned. The finally block records
         * the elapsed time even on those early returns. It also resets banSchedule to false, even
         * when the flag was already true on entry.
         */
        protected int postLockChild(R child, R parent, boolean localOnly) {
            record(1, "Scheduler", "postLockChild", "%s -> %s. localOnly: %s", child, parent, localOnly);

            if (localOnly)
                setBanSchedule(true);
            final long startTime = nanoTime();
            try {
                final Node propagateParent = (Node) get(parent);
                if (propagateParent == null || propagateParent.isDeleted()) {
                    record(1, "Scheduler", "postLockChild", "abandoning stale propagate %s -> %s. Parent was deleted", child, parent);
                    return 0;
                }
                final AbstractReferencedObject<R> c = get(child);
                if (c == null || c.isDeleted()) {
                    record(1, "Scheduler", "postLockChild", "abandoning stale propagate %s -> %s. Child was deleted", child, parent);
                    return 0;
                }
                try {
                    // The check that the child's stored parent equals parent runs only under
                    // assertions; an IKnowWhatImDoing from getParent1 just skips it.
                    assert Objects.equal(DbStore.getParent1(c), parent);
                } catch (IKnowWhatImDoing ignored) {
                }
                record(1, "Scheduler", "postLockChild", "child %s parent %s. Calling postLockChild", child, parent);
                final int res = propagateParent.postLockChild(this, child, localOnly);
                // The parent's postLockChild may have deleted the child, so only a surviving Node
                // gets beforeUnlockX and a post-write invariant check.
                if (!c.isDeleted() && c instanceof Node) {
                    ((Node) c).beforeUnlockX(this);
                    verifyNodeInvariants((Node) c, null, null, true);
                }
                return res;
            } finally {
                getMonitor().addPropagate(nanoTime() - startTime);
                setBanSchedule(false);
            }
        }

        public <T> Node<R, T> createNode() {
            return this.<T>getTree().createNode(this);
        }

        public <T> Data<R, T> createData(T value) {
            Data<R, T> data = this.<T>getTree().createData(this, value);
            record(1, "Scheduler.Task", "createData", "created new element %s", data.getRef());
            return data;
        }

        public abstract void upgradeAllNodeLocksToX();

        public abstract <T> Node.Iterator<R, T> nodeIterator(int startIndex);

        public abstract <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex);

        public <T> Node.Iterator<R, T> nodeIterator() {
            return nodeIterator(0);
        }

        public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator() {
            return joinNodeIterator(0);
        }

        /**
         * The generic Ref lets it check nodes of a tree with another reference type, as in joins,
         * by casting this. It does nothing unless assertions are enabled.
         */
        final <Ref> void verifyNodeInvariants(Node<Ref, ?> node, Ref parent, Object nodeInParent, boolean postWrite) {
            if (Debug.isAssertionsEnabled()) {
                node.verifyInvariants((Task<Ref>) this, parent, nodeInParent, postWrite);
            }
        }

        public void record(int level, String clazz, String method, String format) {
            // Holds when the recorder is non-null exactly in debug mode. It fails in debug mode
            // for a task created with a null job.
            assert Debug.isDebug() ^ (recorder == null);
            Scheduler.record(recorder, level, clazz, method, format);
        }

        public void record(int level, String clazz, String method, String format, Object arg1) {
            assert Debug.isDebug() ^ (recorder == null);
            Scheduler.record(recorder, level, clazz, method, format, arg1);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2) {
            assert Debug.isDebug() ^ (recorder == null);
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
            assert Debug.isDebug() ^ (recorder == null);
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
            assert Debug.isDebug() ^ (recorder == null);
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3, arg4);
        }

        public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
            assert Debug.isDebug() ^ (recorder == null);
            Scheduler.record(recorder, level, clazz, method, format, arg1, arg2, arg3, arg4, arg5);
        }

        /**
         * Fallback for more than five arguments; the array is built at the call site even when
         * recording is disabled.
         */
        public void record(int level, String clazz, String method, String format, Object... args) {
            assert Debug.isDebug() ^ (recorder == null);
            Scheduler.record(recorder, level, clazz, method, format, args);
        }
    }

    /**
     * Callbacks run against a Task. Every method has a no-op default, and init returns true.
     */
    public static abstract class Operation<R, T> {
        public boolean init(Task<R> t) {
            return true;
        }

        public void run(Task<R> t, Data<R, T> data) {
        }

        public void run(Task<R> t, Node<R, T> node) {
        }

        public void done(Task<R> t) {
        }

        public void doneExceptionally(Task<R> t, Throwable e) {
        }

        public void undo(Task<R> t, Node<R, T> node) {
        }

        public void assertValidStartingNode(Node<R, T> node) {
        }
    }

    /**
     * The single-tree run overloads are final and throw, so a join operation must do its work in
     * the four-argument run.
     */
    public static abstract class JoinOperation<R, T, R2, T2> extends Operation<R, T> {
        public abstract void run(Task<R> t, AbstractReferencedObject<R> obj1, AbstractReferencedObject<R2> obj2, boolean writeLock);

        public void run(Task<R> t, Data<R, T> data1, Data<R2, T2> data2) {
        }

        @Override
        public final void run(Task<R> t, Node<R, T> node) {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void run(Task<R> t, Data<R, T> data) {
            throw new UnsupportedOperationException();
        }
    }

    public interface CompositeOperation {
    }

    /**
     * Every method is abstract, so each climb operation supplies its data step, its node step, its
     * climb test and the descend operation.
     */
    public static abstract class ClimbOperation<R, T> {
        public abstract boolean run(Task<R> t, Data<R, T> data);

        public abstract boolean climb(Task<R> t, Node<R, T> node);

        public abstract Operation<R, T> run(Task<R> t, Node<R, T> node);

        public abstract Operation<R, T> getDescendOperation();
    }

    public FlightRecorder getFlightRecorder() {
        return flightRecorder;
    }
    /**
     * Static, so they are shared by all schedulers in the JVM. Only the first internal error
     * triggers the shutdown, and only the first dump writes a file.
     */
    private static final AtomicBoolean requestShutdown = new AtomicBoolean(false);
    private static final AtomicBoolean fileDumped = new AtomicBoolean(false);

    /**
     * Prints the error, records it at level 0 and stops the recorder. Only the first caller across
     * all schedulers then exits; any later caller simply returns.
     */
    private void debugUncaughtException(Thread t, Throwable e) {
        System.err.println("DEBUG MODE: Parallel Universe software has encountered an internal error in thread " + t.getName() + ":");
        e.printStackTrace(System.err);
        record(0, "Scheduler", "uncaughtException", "PARALLEL UNIVERSE SOFTWARE INTERNAL ERROR %s IN THREAD %s: %s", e, t.getName(), e.getStackTrace());
        
        // Safe to dereference, since this handler is installed only in debug mode, where the
        // constructor always creates or reuses a recorder.
        flightRecorder.stop();
        
        if (requestShutdown.compareAndSet(false, true)) {
        System.err.println("SHUTTING DOWN THE VM.");
        Debug.exit(1);
    }
    }
    
    /**
     * Does nothing outside debug mode. A null or blank dump file name only prints a notice, and
     * compareAndSet limits dumping to one file per process.
     */
    protected void dumpRecorder() {
        if (Debug.isDebug()) {
            final String fileName = Debug.getDumpFile();
            if (fileName != null && !fileName.trim().equals("")) {
                if (fileDumped.compareAndSet(false, true))
                    dumpRecorder(fileName);
            } else
                System.err.println("NO ERROR LOG FILE SPECIFIED.");
        }
    }

    protected void dumpRecorder(String filename) {
        if (Debug.isDebug())
            flightRecorder.dump(filename);
    }

    /**
     * Scheduler-level records call flightRecorder.get() on each call, whereas a Task keeps the
     * recorder it obtained at construction.
     */
    public void record(int level, String clazz, String method, String format) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format);
    }

    public void record(int level, String clazz, String method, String format, Object arg1) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2, arg3);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2, arg3, arg4);
    }

    public void record(int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, arg1, arg2, arg3, arg4, arg5);
    }

    public void record(int level, String clazz, String method, String format, Object... args) {
        if (flightRecorder != null)
            record(flightRecorder.get(), level, clazz, method, format, args);
    }

    /**
     * The fixed-arity overloads build their argument array only inside the null check, so disabled
     * recording allocates nothing. Passing null means no format arguments.
     */
    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, null));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2, arg3}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2, arg3, arg4}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, new Object[]{arg1, arg2, arg3, arg4, arg5}));
    }

    private static void record(FlightRecorder.ThreadRecorder recorder, int level, String clazz, String method, String format, Object... args) {
        if (recorder != null)
            recorder.record(level, makeFlightRecorderMessage(recorder, clazz, method, format, args));
    }

    /**
     * The aux slot holds the product's message factory set by the Task constructor. Without a
     * factory a plain FlightRecorderMessage is built.
     */
    private static FlightRecorderMessage makeFlightRecorderMessage(FlightRecorder.ThreadRecorder recorder, String clazz, String method, String format, Object[] args) {
        final FlightRecorderMessageFactory factory = (FlightRecorderMessageFactory)recorder.getAux();
        if (factory != null)
            return factory.makeFlightRecorderMessage(clazz, method, format, args);
        else
            return new FlightRecorderMessage(clazz, method, format, args);
    }
}
