/*
 * Runs tree operations on the calling thread with no real locking. execute runs a job inline: the
 * job's task seeds the scheduler's shared deque with a root visit, then drains it, applying each
 * queued operation to its node or data element. A running operation can queue child visits,
 * reschedule itself or queue propagation steps from a node to its parent. Climb jobs start at a
 * data element, walk up through parents and drain the deque; if the climb declines, they fall back
 * to a normal descent. Lock calls report success or do nothing. Because one deque serves every
 * task, jobs must not overlap.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;

class SingleThreadScheduler<R> extends Scheduler<R> {
    /**
     * One deque for the whole scheduler, holding OperationDescriptor and PropagateDescriptor
     * entries; every task reads it from here.
     */
    final Deque<Object> queue = new ArrayDeque<Object>(20);
    /**
     * Static debug counters shared by all schedulers: runs drained, and operations handled in the
     * current run.
     */
    public static long DBG_RUN_COUNTER = 0;
    public static long DBG_OP_COUNTER = 0;
    /**
     * Set only while execute runs a job; getCurrentTransactionState dereferences it, so it must be
     * called during a job.
     */
    private Job currentJob;

    public SingleThreadScheduler(DbStore<R, Void> store, DbBuilder builder) {
        super(store, builder);
    }

    @Override
    public int getQueueLength() {
        // Reports 0 no matter how many descriptors are queued.
        return 0;
    }

    @Override
    public DbStore<R, Void> getStore() {
        return (DbStore<R, Void>) super.getStore();
    }

    @Override
    public <T> Job<R> createDescendJob(Syncer syncer, LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
        return new SingleThreadDescendJob(this, op, lockMode);
    }

    @Override
    public <T> Job<R> createClimbJob(Syncer syncer, R dataRef, ClimbOperation<R, T> climbOp, LockMode lockMode) {
        return new SingleThreadClimbJob<R>(this, dataRef, climbOp, lockMode);
    }

    @Override
    public <T, R2, T2> Job<R> createJoinJob(Syncer syncer, JoinOperation<R, T, R2, T2> op, LockMode lockMode, Scheduler<R2> other) {
        // other must be a SingleThreadScheduler, the same condition isCompatibleJoinScheduler
        // tests; any other type fails this cast.
        return new SingleThreadJoinJob(this, op, lockMode, (SingleThreadScheduler<R2>) other);
    }

    @Override
    public <T, R2, T2> Job<R> descendJoin(Scheduler<R2> other, LockMode lockMode, JoinOperation<R, T, R2, T2> op) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Object> createCollection() {
        return new HashSet<Object>();
    }

    @Override
    public void execute(Job<R> job) {
        // Recorded for the run and cleared in finally even if the job throws.
        currentJob = job;
        try {
            job.run();
        } finally {
            currentJob = null;
        }
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler scheduler) {
        return scheduler instanceof SingleThreadScheduler;
    }
    
    @Override
    public Job.State getCurrentTransactionState() {
        return currentJob.getState();
    }

    /**
     * A job plus its own task. op is the operation the descent starts with; subclasses may replace
     * it before run.
     */
    static class SingleThreadJob<R> extends Job<R> {
        final SingleThreadSchedulerTask task;
        final DbStore<R, Void> store;
        final SingleThreadScheduler<R> scheduler;
        Operation<R, ?> op;
        final LockMode rootLockMode;
        private State state;

        public <T> SingleThreadJob(SingleThreadScheduler<R> scheduler, Operation<R, T> op, LockMode rootLockMode) {
            super(null);
            this.scheduler = scheduler;
            this.store = scheduler.getStore();
            this.op = op;
            this.rootLockMode = rootLockMode;

            this.task = new SingleThreadSchedulerTask<R>(this);
            this.state = State.CREATED;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public SingleThreadScheduler<R> getScheduler() {
            return scheduler;
        }

        @Override
        public DbStore<R, Void> getStore() {
            return store;
        }

        @Override
        public void run() {
            // Resets the task cursor and asserts the shared deque is empty before seeding it.
            task.start();
            try {
                state = State.RUNNING;
                // If init declines, op.done is skipped, but the finally still marks the job DONE
                // and signals completion.
                if (!op.init(task))
                    return;

                // A null ref with isData false makes cont start at the store's root; depth 0 and
                // no parent.
                task.later(op, null, rootLockMode, false, null, 0, null); // initial operation

                task.run();

                // FINISHING is set only after the whole deque has drained without an exception.
                state = State.FINISHING;
                op.done(task);
            } finally {
                // Runs on success, early return or exception alike, so waiters are released in
                // every case.
                state = State.DONE;
                done();
            }
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDone() {
            return true;
        }
    }

    static class SingleThreadDescendJob<R> extends SingleThreadJob<R> {
        /**
         * Set by descendAgain and cleared by every done(), including the one at the end of run.
         */
        private boolean shouldDescendAgain;

        public <T> SingleThreadDescendJob(SingleThreadScheduler<R> scheduler, Operation<R, T> op, LockMode rootLockMode) {
            super(scheduler, op, rootLockMode);
        }

        @Override
        public void done() {
            shouldDescendAgain = false;
            super.done();
        }

        @Override
        public <T> void descendAgain(LockMode lockMode, boolean keepTransactionOpen, Operation<R, T> op) {
            shouldDescendAgain = true;
            // Replaces op, so a later run() starts its descent from the new operation with the
            // original rootLockMode.
            this.op = op;
        }

        @Override
        public boolean shouldDescendAgain() {
            return shouldDescendAgain;
        }
    }

    static class SingleThreadClimbJob<R> extends SingleThreadJob<R> {
        final R climbDataRef;
        final ClimbOperation<R, ?> climbOp;

        public <T> SingleThreadClimbJob(SingleThreadScheduler<R> scheduler, R climbDataRef, ClimbOperation<R, T> climbOp, LockMode rootLockMode) {
            // No descent operation yet; run takes it from the climb operation only if the climb
            // declines.
            super(scheduler, null, rootLockMode);
            this.climbDataRef = climbDataRef;
            this.climbOp = climbOp;
        }

        @Override
        public void run() {
            task.start();
            // A successful climb has already drained the deque, so the job just completes;
            // otherwise it does a full descent with the climb op's descent operation.
            if (task.climb(climbDataRef, climbOp))
                done();
            else {
                op = climbOp.getDescendOperation();
                super.run();
            }
        }
    }

    static class SingleThreadJoinJob<R, R2> extends SingleThreadJob<R> {
        final DbStore<R2, Void> otherStore;

        public <T, T2> SingleThreadJoinJob(SingleThreadScheduler<R> scheduler, JoinOperation<R, T, R2, T2> op, LockMode rootLockMode, SingleThreadScheduler<R2> otherScheduler) {
            super(scheduler, op, rootLockMode);
            this.otherStore = otherScheduler.getStore();
        }
    }

    /**
     * Cursor state (ref, obj, lockMode, depth, parent) describes the element the current operation
     * runs on. schedule, reschedule, nodeIterator and dontUnlockData read it, so those calls are
     * only valid inside an operation run from cont, climb or propagate.
     */
    static class SingleThreadSchedulerTask<R> extends Task<R> {
        private final Deque<Object> queue;
        private Node.Iterator nodeIterator;
        private DbStore otherStore;
        private LockMode lockMode;
        private int depth;
        private R ref;
        private R parent;
        private AbstractReferencedObject obj;

        public SingleThreadSchedulerTask(Job<R> job) {
            super(job);
            this.queue = ((SingleThreadScheduler) job.getScheduler()).queue;
        }

        private void start()
        {
            // The previous run must have drained or cleared the deque.
            assert queue.isEmpty();

            // -1 so that children scheduled from a climb, where cont never sets depth, get depth +
            // 1 = 0.
            depth = -1;
            otherStore = null;
            ref = null;
            obj = null;
        }

        @Override
        public AbstractReferencedObject<R> get(R reference) {
            return getStore().get(reference, null);
        }

        @Override
        public R getParent() {
            return parent;
        }

        @Override
        public SingleThreadJob<R> getJob() {
            return (SingleThreadJob<R>) super.getJob();
        }

        void run() {
            DBG_RUN_COUNTER++;
            DBG_OP_COUNTER = 0;
                
            try {
                // FIFO: entries are polled from the head while new ones are appended or inserted
                // near the tail.
                while (!queue.isEmpty()) {
                    DBG_OP_COUNTER++;
                    Object op = queue.poll();
                    if (op instanceof PropagateDescriptor) {
                        final PropagateDescriptor pd = (PropagateDescriptor) op;
                        propagate((R) pd.child);
                    } else {
                        final OperationDescriptor od = ((OperationDescriptor) op);
                        // getParent reflects the queued parent only while this descriptor's
                        // operation runs.
                        this.parent = (R) od.parent;
                        cont(od.op, (R) od.ref, od.lockMode, od.isData, (R) od.parent, od.depth, od.childInParent);
                        this.parent = null;
                    }
                }
            } finally {
                // Keeps the start() assertion true for the next job after a failure.
                queue.clear(); // only needed when exception thrown
            }
        }

        private void later(Operation<R, ?> op, R ref, LockMode lockMode, boolean isData, R parent, int depth, Object childInParent) {
            assert !isBanSchedule();
            insertBeforePropagates(new OperationDescriptor<R>(op, ref, lockMode, isData, parent, depth, childInParent));
        }

        /**
         * Appends od but keeps it ahead of any trailing propagates from od's parent. With a queue
         * of [A, P(n), P(n)] and od.parent equal to n, both P(n) are removed from the tail, od is
         * appended, and they are re-added in reverse removal order, giving [A, od, P(n), P(n)]. A
         * node's propagation therefore runs after the child visits it queued.
         */
        private void insertBeforePropagates(OperationDescriptor<R> od) {
            ArrayList<PropagateDescriptor<R>> pds = null;
            for (;;) {
                final Object o = queue.peekLast();
                if (!(o instanceof PropagateDescriptor))
                    break;
                final PropagateDescriptor<R> pd = (PropagateDescriptor) o;
                if (!Objects.equal(pd.child, od.parent))
                    break;
                if (pds == null)
                    pds = new ArrayList<PropagateDescriptor<R>>();
                queue.removeLast();
                pds.add(pd);
            }
            queue.add(od);
            if (pds != null) {
                for (int i = pds.size() - 1; i >= 0; i--)
                    queue.add(pds.get(i));
            }
        }

        private void cont(Operation<R, ?> op, R ref, LockMode lockMode, boolean isData, R parent, int depth, Object childInParent) {
            this.depth = depth;
            this.ref = ref;
            this.lockMode = lockMode;
            // For a node visit a null ref means the root; both the local and the cursor ref are
            // updated.
            if (!isData) {
                if (ref == null)
                    ref = this.ref = getStore().getRoot();

                final Node node = (Node) getStore().get(ref, null);

                // Invariants are checked before the operation only for non-exclusive visits;
                // exclusive visits are checked after the write instead.
                if (lockMode != LockMode.X) {
                    verifyNodeInvariants(node, parent, childInParent, false);
                }
                this.obj = node;
                op.run(this, node);
                // Reads this.lockMode, not the parameter, because finalizeLock can change it
                // during op.run; post-write steps are skipped when the node's ref is null.
                if (this.lockMode == LockMode.X && node.getRef() != null)
                {
                    node.postWrite(this);
                    node.beforeUnlockX(this);
                    verifyNodeInvariants(node, parent, childInParent, true);
                }
            } else {
                final Data<R, ?> data = (Data) getStore().get(ref, null);
                obj = data;
                op.run(this, (Data) data);

                // A write to a data element is finished on the node that owns it, found through
                // data.getNode().
                if (this.lockMode == LockMode.X) {
                    final Node<R, ?> node = (Node) getStore().get(data.getNode(), null);
                    node.postWrite(this);
                    node.beforeUnlockX(this);
                }
            }
            // Clears the cursor so the next descriptor or a propagate step cannot see this
            // element.
            this.ref = null;
            this.obj = null;
        }

        <T> boolean climb(R dataRef, ClimbOperation<R, T> op) {
            start();

            // The climb op first runs on the data element; false declines the climb and the caller
            // falls back to a descent.
            Data<R, T> data = (Data) getStore().get(dataRef, null);
            if (data == null)
                throw new IllegalArgumentException("Element referred to by token is not in the tree");

            if (!op.run(this, data))
                return false;

            Node<R, T> node = (Node) getStore().get(data.getNode(), null);
            try {
                // Climbs parent by parent while the op asks; reaching the root with SPLIT set
                // aborts the climb so the caller falls back to a descent.
                while (op.climb(this, node)) {
                    if (node.getParent() == null) {
                        if (node.isFlag(Node.SPLIT))
                            return false;
                        else
                            break;
                    }
                    // Task's postLockChild is called for the child and its parent before the
                    // cursor moves up to the parent.
                    postLockChild(node.getRef(), node.getParent(), true);
                    node = (Node) getStore().get(node.getParent(), null);
                }
            } catch (IKnowWhatImDoing e) {
            }
            obj = node;
            ref = node.getRef();
            op.run(this, node);

            // The top node reached is always finished as an exclusive write.
            node.postWrite(this);
            node.beforeUnlockX(this);

            obj = null;
            ref = null;

            // Drains whatever the climb's operations queued, then reports success.
            run();
            return true;
        }

        @Override
        public <T> void schedule(Node<R, T> node, int index, LockMode lockMode, Operation<R, T> op) {
            assert !isBanSchedule();
            assert node == obj;
            assert Objects.equal(node.getRef(), ref);
            assert node.getChild(this, index) != null;
            assert lockMode != null;

            // Computed only when assertions are on; verifyNodeInvariants consumes it when the
            // child is visited.
            Object childInParent = null;
            if (Debug.isAssertionsEnabled())
                childInParent = node.getChildInfoForVerification(this, index);

            // The child is visited one level deeper with the current node as parent, so
            // insertBeforePropagates keeps it ahead of this node's pending propagates.
            later(op, node.getChild(this, index), lockMode, node.isData(this, index), ref, depth + 1, childInParent);
        }

        @Override
        public <T, R2, T2> void scheduleJoin(AbstractReferencedObject<R> obj1, int index1, LockMode lockMode1, AbstractReferencedObject<R2> obj2, int index2, LockMode lockMode2, JoinOperation<R, T, R2, T2> op) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> void reschedule(Operation<R, T> op) {
            // Requeues the op on the same node with the same lock mode and depth; the cursor must
            // hold a Node, or the cast fails.
            later(op, ref, lockMode, false, ref, depth, ((Node) obj).getInfoForVerification(this));
        }

        @Override
        public <T> LockMode isScheduled(Node<R, T> node, int index) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> void deschedule(Node<R, T> node, int index, R dataRef) {
            // Removes only the first OperationDescriptor whose ref is the same object as dataRef
            // (==, not equals); node and index play no part.
            for (Iterator<Object> it = queue.iterator(); it.hasNext();) {
                final Object next = it.next();
                if (!(next instanceof OperationDescriptor))
                    continue;
                final OperationDescriptor<R> od = (OperationDescriptor<R>) next;
                if (od.ref == dataRef) {
                    it.remove();
                    break;
                }
            }
        }

        @Override
        public PerformanceMonitor getMonitor() {
            return null;
        }

        @Override
        public <T> void schedulePropagate(Node<R, T> node) {
            // Appended at the tail, after every queued visit; visits this node schedules later are
            // inserted ahead of it.
            queue.add(new PropagateDescriptor<R>(node.getRef()));
        }

        @Override
        public R propagate(R child) {
            try {
                // Moves the cursor to the child's parent for Task.propagate and returns that
                // parent.
                final R parent = getStore().getParent(child);
                this.ref = parent;
                this.obj = getStore().get(parent, null);
                super.propagate(child, parent);
                this.ref = null;
                this.obj = null;
                return parent;
            } catch (IKnowWhatImDoing e) {
                // Converts the exception to an AssertionError without attaching the original as
                // its cause.
                throw new AssertionError();
            }
        }

        @Override
        public boolean amHoldingX(R ref) {
            // With one thread, lock queries and acquisitions below report success and the releases
            // do nothing.
            return true;
        }

        @Override
        public void bifurcate() {
        }

        @Override
        public int getVersion(R ref) {
            // Every version is 0; lockData ignores the version it is given.
            return 0;
        }

        @Override
        public boolean lockData(R ref, int version, LockMode lockMode) {
            return true;
        }

        @Override
        public void unlockData(R ref, LockMode lockMode) {
        }

        @Override
        public Object dontUnlockData() throws IKnowWhatImDoing {
            // The descriptor is the current Data itself, which getDataFromDescriptor and
            // getParentFromDescriptor cast back; the cursor must hold a Data.
            return (Data) obj;
        }

        @Override
        public <T> Data<R, T> getDataFromDescriptor(Object descriptor) {
            return (Data) descriptor;
        }

        @Override
        public R getParentFromDescriptor(Object descriptor) {
            return ((Data<R, ?>) descriptor).getNode();
        }

        @Override
        public void unlockData(Object descriptor) {
        }

        @Override
        public boolean tryLockNodeXSpecial(R ref) {
            return true;
        }

        @Override
        public void unlockNodeXSpecial(R ref) {
        }

        @Override
        public void unlockNodeX(R ref) {
        }

        @Override
        public boolean finalizeLock(LockMode lockMode) {
            // Records the mode so cont's post-operation check sees any switch to X.
            this.lockMode = lockMode;
            return false;
        }

        @Override
        public void upgradeAllNodeLocksToX() {
        }

        @Override
        public <T> Node.Iterator<R, T> nodeIterator(int startIndex) {
            // One iterator per task, reset to the current node on each call, so it is only valid
            // until the next call.
            if (nodeIterator != null)
                nodeIterator.reset((Node<R, T>) obj, startIndex);
            else
                this.nodeIterator = ((Node<R, T>) (obj)).iterator(this, startIndex);
            return nodeIterator;
        }

        @Override
        public <R2, T2> Node.Iterator<R2, T2> joinNodeIterator(int startIndex) {
            throw new UnsupportedOperationException();
        }

        private void trace(String str) {
            // Indents one tab per depth level; depth -1 or 0 gives no indent.
            for (int i = 0; i < depth; i++)
                System.out.print('\t');
            System.out.println(str);
        }
    }

    /**
     * One queued visit: an operation applied to a node or data ref, with the parent, depth and
     * verification info it was scheduled with.
     */
    private static class OperationDescriptor<R> {
        final Operation<R, ?> op;
        final R ref;
        final LockMode lockMode;
        final boolean isData;
        final R parent;
        final int depth;
        final Object childInParent;

        public OperationDescriptor(Operation<R, ?> op, R ref, LockMode lockMode, boolean isData, R parent, int depth, Object childInParent) {
            this.op = op;
            this.ref = ref;
            this.lockMode = lockMode;
            this.isData = isData;
            this.parent = parent;
            this.depth = depth;
            this.childInParent = childInParent;
        }

        @Override
        public String toString() {
            // Only op, ref, lockMode and isData are printed.
            return "OperationDescriptor{"
                    + "op: " + op
                    + " ref: " + ref
                    + " lockMode: " + lockMode
                    + " isData: " + isData
                    + '}';
        }
    }

    /**
     * One queued propagation step from child to its parent, run by propagate.
     */
    private static class PropagateDescriptor<R> {
        final R child;

        public PropagateDescriptor(R child) {
            this.child = child;
        }

        @Override
        public String toString() {
            return "PropagateDescriptor{" + "child=" + child + '}';
        }
    }
}
