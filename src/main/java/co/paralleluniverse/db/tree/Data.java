package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Holds data and a reference to holding {@link Node}.
 *
 * @param <R> the type of the reference to lower order serializable objects and the type of whatever token is used to lock them.
 * @param <T> the type of the data
 */
public abstract class Data<R, T> extends AbstractReferencedObject<R> {
    /**
     * The field updater gives CAS on node without an extra atomic object per Data. The name string
     * must match the volatile field below.
     */
    private static final AtomicReferenceFieldUpdater<Data, Object> nodeUpdater = AtomicReferenceFieldUpdater.newUpdater(Data.class, Object.class, "node");
    private volatile R node;
    protected final T data;

    public Data(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * Only used when creating a new root.
     * In all other circumstances, {@link  #setNode(co.paralleluniverse.db.tree.Scheduler.Task, java.lang.Object)} must be used.
     *
     * @param node
     */
    public void setNode(R node) {
        nodeUpdater.set(this, node);
    }

    /**
     * Succeeds only if node is still the same reference as oldNode, so a concurrent re-parenting
     * that got there first makes this fail.
     */
    boolean casNode(R oldNode, R newNode) {
        return nodeUpdater.compareAndSet(this, oldNode, newNode);
    }

    /**
     * The task is used only for debug tracing; the node is stored either way.
     */
    void setNode(Scheduler.Task<R> task, R node) {
        if (Debug.isDebug())
            task.record(1, "Data", "setNode", "setting node of %s to %s", getRef(), node);

        setNode(node);
    }

    public R getNode() {
        return node;
    }

    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return null;
    }

    @Override
    public String toString() {
        // A ref equal to this prints as "self" so toString does not recurse. Node objects print
        // with their identity hash to tell instances apart.
        return super.toString() + " - ref: " + (getRef() == this ? "self" : getRef()) + " data: " + data + " node: " + (node instanceof AbstractReferencedObject ? node + "@" + Integer.toHexString(System.identityHashCode(node)) : node);
    }
}
