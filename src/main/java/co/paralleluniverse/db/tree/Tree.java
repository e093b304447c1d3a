/*
 * Provides the base of a balanced tree of node width M whose nodes live in a DbStore and whose
 * operations run as scheduler jobs. The constructor binds the scheduler to the tree, hands the
 * tree to a JMX performance monitor and, if the store has no root, creates one through a blocking
 * descend job before building the monitors. heightenTree and shortenTree change the tree's height
 * while the task holds X locks: the first places the old root under a new one, and the second
 * promotes a lone index child to root and removes the old root from the store. Subclasses supply
 * nodes, data, new roots and op combining; visitTree and prettyPrint are read-only descends in S
 * mode.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.monitoring.DbParamsMonitor;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;
import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;

import java.io.PrintStream;
import java.util.Collection;

public abstract class Tree<R, T> {
    private final String name;
    private final DbStore<R, ?> store;
    protected final transient Scheduler<R> scheduler;
    private final PerformanceMonitor perfMonitor;
    private final StructuralMonitor structuralMonitor;
    private final DbParamsMonitor paramsMonitor;
    /**
     * M and m come straight from the builder and are checked only by validateTreeParams, which the
     * constructor does not call.
     */
    public final int M; // node width
    private final int m; // min number of keys (0 <= m < M)

    public Tree(String name, DbStore<R, ?> store, Scheduler<R> scheduler, final DbBuilder builder) {
        this.name = name;
        this.store = store;
        this.scheduler = scheduler;
        this.M = builder.getNodeWidth();
        this.m = builder.get_m();
        // The tree is bound to the scheduler before the root-creation job below is run through it.
        scheduler.setTree(this);
        this.perfMonitor = builder.getPerfMonitor();
        if (perfMonitor instanceof JMXPerformanceMonitor)
            ((JMXPerformanceMonitor) perfMonitor).setStore(this, scheduler);

        // A root is created only when the store has none, so an existing store keeps its root.
        if (store.getRoot() == null)
            createRoot(builder);

        // The monitors are built after a root is in place.
        this.paramsMonitor = makeDbParamsMonitor(name, builder);
        this.structuralMonitor = makeStructuralMonitor();
    }

    private void createRoot(final DbBuilder builder) {
        // The job's init creates the root, publishes it and releases its X lock; join blocks the
        // constructor until this is finished.
        scheduler.descend(LockMode.S, new Scheduler.Operation<R, T>() {
            @Override
            public boolean init(Scheduler.Task task) {
                final Node<R, T> rootNode = createNewRoot(builder, task, null);
                setRoot(rootNode);
                task.unlockNodeX(rootNode.getRef());
                // init returns false here, unlike the boolean other operations may return; what
                // the scheduler does with it is defined by Scheduler.
                return false;
            }

            @Override
            public String toString() {
                return "Tree.<init>@" + Objects.systemObjectId(this);
            }
        }).join();
    }

    public void unregisterMBeans() {
        if (perfMonitor instanceof JMXPerformanceMonitor)
            ((JMXPerformanceMonitor) perfMonitor).unregisterMBean();
        if (structuralMonitor instanceof JMXStructuralMonitor)
            ((JMXStructuralMonitor) structuralMonitor).unregisterMBean();
        // The params monitor and the scheduler are always unregistered; the other two only when
        // they are JMX types.
        paramsMonitor.unregisterMBean();
        scheduler.unregisterMBeans();
    }

    protected StructuralMonitor makeStructuralMonitor() {
        return new JMXStructuralMonitor(this);
    }

    protected DbParamsMonitor makeDbParamsMonitor(String name, DbBuilder builder) {
        return new DbParamsMonitor("PUDB", name, builder, this);
    }

    public String getName() {
        return name;
    }

    public int M() {
        return M;
    }

    public int m() {
        return m;
    }

    protected void validateTreeParams() {
        // Example: M=4 with m=0 passes, M=3 is rejected, and m=M or a negative m is rejected.
        if (M <= 3)
            throw new IllegalArgumentException("M must be larger than 3");
        if (!(m >= 0 && m < M))
            throw new IllegalArgumentException("m must be between 0 and M");
    }

    protected PerformanceMonitor getPerfMonitor() {
        return perfMonitor;
    }

    public Scheduler<R> getScheduler() {
        return scheduler;
    }

    public int getQueueLength() {
        return scheduler.getQueueLength();
    }

    public Collection<Object> createCollection() {
        return scheduler.createCollection();
    }

    protected abstract Node<R, T> createNewRoot(DbBuilder builder, Scheduler.Task<R> task, Node<R, T> root);

    public void heightenTree(Scheduler.Task<R> task, Node<R, T> root) {
        // Unlike createRoot, no builder is passed and the current root is supplied to the new
        // root.
        Node<R, T> newRoot = createNewRoot(null, task, root);
        task.record(1, "RTree", "heightenTree", "new root: %s", newRoot.getRef());

        // insert the old root uninitialized, it is initialized by propagateOverflow below
        newRoot.insert(task, root);
        assert newRoot.getChild1(0).equals(root.getRef());

        // the old root must be X-locked for propagateOverflow
        assert task.amHoldingX(root.getRef());
        // Fills in the old root's entry, slot 0, in the new root; the old root must already hold
        // an X lock.
        root.propagateOverflow(task, newRoot, 0, true);

        // The new root is finished and prepared for unlock before it is published, and it is
        // published before its X lock is released.
        newRoot.postWrite(task);
        newRoot.beforeUnlockX(task);
        setRoot(newRoot);
        task.record(1, "RTree", "heightenTree", "Created and set new root: %s", newRoot.getRef());

        task.unlockNodeX(newRoot.getRef());
    }

    public void shortenTree(Scheduler.Task<R> task, Node<R, T> root) {
        task.record(1, "RTree", "shortenTree", "root: %s", root.getRef());
        // Shortening applies only when the root is an index node above level 0 with exactly one
        // child and that child is not data.
        if (root.getNumChildren(task) == 1 && root.getLevel() > 0 && !root.isData1(0)) {
            // Each path ends in break except the one where the lone child changed after locking;
            // that path loops again with the current single child.
            for (;;) { // try to make the single child the new root
                final R newRoot = root.getChild1(0);
                final boolean alreadyHoldingNewRoot = task.amHoldingX(newRoot);
                // A child X-locked by this task before the call is not locked again and is never
                // unlocked here; a failed tryLock aborts the shortening instead of waiting.
                if (alreadyHoldingNewRoot || task.tryLockNodeXSpecial(newRoot)) {
                    root.postLockChild(task, newRoot, true); // note: this may delete or modify newroot
                    root.condenseChildren(task);
                    // Rechecked because postLockChild and condenseChildren can change the root's
                    // children.
                    if (root.getNumChildren(task) == 1 && root.getLevel() > 0 && !root.isData1(0)) {
                        // Compares references with ==, not equals.
                        if (root.getChild1(0) == newRoot) { // the single child is still the one we locked
                            final Node<R, T> newRootNode = (Node<R, T>) task.get(newRoot);
                            newRootNode.setParent(task, null);
                            newRootNode.postWrite(task);
                            newRootNode.beforeUnlockX(task);
                            // A promoted root with no children or only data children becomes level
                            // 0.
                            if (newRootNode.getNumChildren(task) == 0 || newRootNode.isDataOnly(task)) {
                                newRootNode.setLevel(0);
                            }
                            // Published while still X-locked; releases the child only if this
                            // method took the lock.
                            setRoot(newRoot);
                            if (!alreadyHoldingNewRoot)
                                task.unlockNodeXSpecial(newRoot);

                            // The old root is removed from the store only after the new root has
                            // been published.
                            task.removeFromStore(root.getRef());

                            task.record(1, "RTree", "shortenTree", "Set new root: %s", newRoot);
                            break;
                        }
                        else {
                            if (!alreadyHoldingNewRoot)
                                task.unlockNodeXSpecial(newRoot);
                        }
                    }
                    else {
                        if (!alreadyHoldingNewRoot)
                            task.unlockNodeXSpecial(newRoot);
                        // With no children left, the old root is kept and demoted to level 0; the
                        // assertion expects the child to be gone from the store.
                        if (root.getNumChildren(task) == 0) {
                            assert task.get(newRoot) == null;
                            task.record(1, "RTree", "shortenTree", "child %s has been deleted. Setting old root's level to 0 (%s)", newRoot, root.getRef());
                            root.setLevel(0);
                        }
                        task.record(1, "RTree", "shortenTree", "Aborting shorten tree on account of child %s propagating into the old root %s", newRoot, root.getRef());
                        break;
                    }
                }
                else {
                    task.record(1, "RTree", "shortenTree", "Aborting shorten tree on root %s because we failed to lock child %s", root.getRef(), newRoot);
                    break;
                }
            }
        }
    }

    protected void setRoot(Node<R, T> root) {
        setRoot(root.getRef());
    }

    protected void setRoot(R ref) {
        store.setRoot(ref);
    }

    protected DbStore<R, ?> getStore() {
        return store;
    }

    /**
     * Creates a <em>new</em> node.
     */
    public abstract Node<R, T> createNode(Scheduler.Task<R> task);

    public abstract Data<R, T> createData(Scheduler.Task<R> task, T value);

    protected boolean shouldntResetOnPropagation(Object op) {
        // By default every op may be reset on propagation; subclasses override to exempt ops.
        return false;
    }

    protected boolean undoOps(final Scheduler.Task<R> task, Object op, Collection<Scheduler.Operation<R, T>> opsToUndo) {
        // The default throws, so undo works only in subclasses that override it.
        throw new UnsupportedOperationException();
    }

    protected abstract Scheduler.Operation<R, T> combineOps(Object op);

    public void verifyNotInTransaction() {
        scheduler.verifyNotInTransaction();
    }

    protected Scheduler.Job<R> descend(LockMode lockMode, Scheduler.Operation<R, T> op) {
        // Equivalent to descend with keepTransactionOpen false.
        return descend(lockMode, false, op);
    }

    protected Scheduler.Job<R> descend(LockMode lockMode, boolean keepTransactionOpen, Scheduler.Operation<R, T> op) {
        return scheduler.descend(lockMode, keepTransactionOpen, op);
    }

    protected Scheduler.Job<R> climb(R dataRef, LockMode lockMode, Scheduler.ClimbOperation<R, T> climbOp) {
        // The scheduler takes the climb operation before the lock mode, the reverse of this
        // method's parameters.
        return scheduler.climb(dataRef, climbOp, lockMode);
    }

    protected <R2, T2> Scheduler.Job<R> descendJoin(Scheduler<R2> otherSched, LockMode lockMode, Scheduler.JoinOperation<R, T, R2, T2> op) {
        return scheduler.descendJoin(otherSched, lockMode, op);
    }

    public Scheduler.Job<R> visitTree(final TreeVisitor<T> visitor) {
        return descend(LockMode.S, new VisitAll<R, T>(Visit.MODE_READONLY) {
            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> node) {
                visitor.visitNode(node.getInfoForVerification(task), node.getLevel());

                // Reports every child of the current node through the task's node iterator before
                // VisitAll continues its own traversal.
                for (final Node.Iterator<R, T> it = task.nodeIterator(); it.hasNext();) {
                    it.next();
                    visitor.visitChild(it.node().getChildInfoForVerification1(it.child()), node.getLevel());
                }

                super.run(task, node);
            }

            @Override
            protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
                // For a data child the argument is the holding node's level, so the element is
                // reported one level lower; data under a level-0 node is reported at -1.
                int level = ((Integer) getArg()) - 1;
                visitor.visitElement(data.getInfoForVerification(task), level, data.getData());
            }

            @Override
            protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child) {
                // Data children get the holding node's level as an Integer, which visitData reads
                // back; other children get VisitAll's default argument.
                if (node.isData(task, child))
                    return node.getLevel();
                return super.createArgForChild(task, node, child);
            }
        });
    }

    public void prettyPrint(PrintStream out) {
        final PrettyPrint prettyPrint = new PrettyPrint<>();
        // join waits until the whole tree has been collected before anything is printed.
        scheduler.descend(LockMode.S, prettyPrint).join();
        prettyPrint.print(out);
    }
}
