/*
 * Carries one element down the spatial tree to the node that will hold it. init creates the data
 * record when no reference was supplied, and the scheduler then calls run on each node along the
 * path. Each run call either inserts the element under an exclusive lock or enlarges bounds as
 * needed and schedules itself on a chosen child. insertHere adds the entry, records the parent on
 * the data, unlocks it and marks the operation done, after which later run calls return at once.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

class Insert<R, T> extends SpatialOperation<R, T> {
    private final AABB aabb;
    private R dataRef;
    private RData<R, T> data;
    private T obj;
    private boolean done;
    private volatile SpatialToken1 token; // used to communicate dataRef to waiting threads

    public Insert(T obj, AABB aabb) {
        assert aabb != null && aabb.isValid();
        this.obj = obj;
        this.aabb = AABB.dup(aabb);
        done = false;
    }

    /**
     * The boolean is never read. It only keeps this constructor apart from the (T, AABB) one,
     * since both would have the same signature after erasure.
     */
    public Insert(R dataRef, AABB aabb, boolean dummy) {
        assert aabb != null;
        this.aabb = aabb;
        this.dataRef = dataRef;
        done = false;
    }

    Insert(RData<R, T> data) {
        this.dataRef = data.getRef();
        this.aabb = data.getAABB() != null ? AABB.dup(data.getAABB()) : null;
        this.data = data;
        done = false;
    }

    public R getDataRef() {
        return dataRef;
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    public void setToken(SpatialToken token) {
        this.token = (SpatialToken1) token;
    }

    @Override
    public boolean init(Scheduler.Task<R> task) {
        assert aabb.isValid();
        // When no reference was supplied, as with the (T, AABB) constructor, a data record is
        // created here, given the box of the element, and its reference is kept for the rest of
        // the operation.
        if (dataRef == null) {
            data = (RData<R, T>) task.createData(obj);
            data.initAABB(aabb);
            dataRef = data.getRef();
            task.record(1, "Insert", "init", "created new data ref %s for element %s, aabb: %s", dataRef, obj, aabb);
        }
        return true;
    }

    @Override
    public void run(final Scheduler.Task<R> task, RNode<R, T> node) {
        // This flag is set by insertHere or setDone, and it stops a rescheduled run from adding
        // the same reference twice.
        if (done) {
            task.record(1, "Insert", "run", "Insert already inserted %s into %s. aborting.", dataRef, node.getRef());
            return;
        }

        if (node.isLeaf()) {
            // insert into leaf
            task.record(1, "Insert", "run", "found leaf");
            // insertHere asserts an exclusive hold on the node, so the lock is raised to X before
            // inserting.
            task.finalizeLock(LockMode.X);
            insertHere(task, node);
            return;
        }

        // check whether a node on the path already holds data whose bounds match the element
        final Node.Iterator<R, T> it = task.nodeIterator();
        // Walks the nodes of the current path. If any of them holds a data child that passes
        // childBoundsContained1 against the box of the element, the element is inserted into the
        // current node rather than further down.
        while (it.hasNext()) {
            it.next();
            final RNode<R, T> n = (RNode<R, T>) it.node();
            if (n.isData1(it.child()) && n.childBoundsContained1(it.child(), aabb)) {
                if (Debug.isDebug())
                    task.record(1, "Insert", "run", "found data in internal node that contains my element: %s %s", n.getChild1(it.child()), n.getChildBounds1(it.child()));
                task.finalizeLock(LockMode.X);
                insertHere(task, node);
                return;
            }
        }

        // insert into non-leaf
        LockMode lockMode = LockMode.P;
        // The box of the node must cover the element before descending, so it is enlarged under an
        // exclusive lock. The assertion lists the states in which an uncovered box is expected,
        // and any IKnowWhatImDoing it throws is swallowed.
        if (!node.getAABB().contains(aabb)) {
            try {
                assert task.amHoldingX(node.getRef()) || node.isRoot() || node.isFlag(Node.NEEDS_PROPAGATE) || node instanceof CompressedArrayRNode : "Insert AABB: " + aabb + " node AABB: " + node.getAABB();
            } catch (IKnowWhatImDoing e) {
                // deliberately ignored
            }
            task.record(1, "Insert", "run", "node's aabb not containing element.");
            task.finalizeLock(LockMode.X);
            task.record(1, "Insert", "run", "node (%s) aabb (%s) not containing data (%s) - enlarging", node.getRef(), node.getAABB(), aabb);
            node.enlargeAABB(task, aabb);
            lockMode = LockMode.X;
        }

        int child = chooseSubtreeForInsert(task, aabb, node);
        // A negative index means no child was chosen, so the element stays in this internal node.
        if (child < 0) {
            // insert into non-leaf
            task.record(1, "Insert", "run", "found data only in internal node");
            task.finalizeLock(LockMode.X);
            insertHere(task, node);
            return;
        }

        if (!node.childBoundsContain(task, child, aabb)) {
            task.record(1, "Insert", "run", "child's bounds don't contain element.");
            task.finalizeLock(LockMode.X);
            node.enlargeChildForInsert(task, child, aabb);
            lockMode = LockMode.X;
        }

        if (Debug.isDebug())
            task.record(1, "Insert", "run", "continuing into %s, aabb: %s. lockMode: %s", node.getChild(task, child), node.getChildBounds(task, child), lockMode);
        cont(task, node, child, lockMode);
    }

    boolean insertHere(Scheduler.Task<R> task, RNode<R, T> node) {
        assert task.amHoldingX(node.getRef());

        task.record(1, "Insert", "insertHere", "inserting %s with aabb %s, into %s. done.", dataRef, aabb, node.getRef());

        assert node.findEntry(task, dataRef) < 0 : "Insert " + this + " found ref with aabb: " + node.getChildBounds(task, node.findEntry(task, dataRef));
        // The box of the data record is overwritten with the insert box before the entry is added
        // to the node.
        data.getAABB().copy(aabb);
        // CONSIDER_DEMOTION is saved and restored so that inserting cannot change it.
        boolean considerDemotion = node.isFlag(Node.CONSIDER_DEMOTION);
        node.insertFromAbove(task, data.getRef(), aabb, false, null);
        node.setFlag(Node.CONSIDER_DEMOTION, considerDemotion);
        task.record(1, "Insert", "insertHere", "setting parent of data %s to %s", dataRef, node.getRef());
        data.setNode(node.getRef());
        // The lock on the data record is released only after its parent node is set. Setting done
        // then makes any later run call return early.
        task.unlockData(data.getRef(), LockMode.X);
        done = true;
        return true;
    }

    RData<R, T> getData() {
        return data;
    }

    void setData(RData<R, T> data) {
        this.data = data;
    }

    boolean isDone() {
        return done;
    }

    public void setDone() {
        done = true;
    }

    /**
     * This package-private hook only asks the node, and run treats a negative result as an
     * instruction to insert here.
     */
    int chooseSubtreeForInsert(Scheduler.Task<R> task, AABB aabb, RNode<R, T> node) {
        return node.chooseSubtreeForInsert(task, aabb);
    }

    private void cont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        task.schedule(node, child, lockMode, this);
    }

    @Override
    public void run(Scheduler.Task<R> task, RData<R, T> data) { // shouldn't happen
        throw new AssertionError();
    }

    @Override
    public String toString() {
        return "Insert@" + Integer.toHexString(System.identityHashCode(this)) + " {" + "dataRef: " + dataRef + " aabb: " + getAABB() + '}';
    }

    ///////////// token handling /////////////
    @Override
    public void done(Scheduler.Task<R> task) {
        super.done(task);
        // The volatile field is read once, so the null check and setDataRef see the same token.
        final SpatialToken1 tk = token;
        if (tk != null)
            tk.setDataRef(dataRef);
    }
}
