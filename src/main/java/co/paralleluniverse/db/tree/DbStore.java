/*
 * Base for reference-based storage of tree nodes and data: subclasses allocate references, map
 * them to objects, and provide locking and parent links, while this class builds new nodes and
 * data, keeps a per-thread current transaction, and offers a version-checked optimistic read. A
 * JVM-wide element counter, present only when Init reports a positive maximum, is taken on each
 * createData and given back when a data reference is removed.
 */
package co.paralleluniverse.db.tree;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class DbStore<R, Txn> {
    private final ThreadLocal<Txn> currentTransaction = new ThreadLocal<Txn>();
    /**
     * Static, so the limit is shared by every store in the JVM; null means no limit.
     */
    private static final AtomicInteger remainingElements = (Init.getMaxElements() > 0 ? new AtomicInteger(Init.getMaxElements()) : null);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract Txn newTransaction(Object options);
    public abstract void closeTransaction(Txn txn);

    public abstract AbstractReferencedObject<R> get(R ref, Txn txn);

    public abstract long lock(R ref, LockMode mode, Txn txn);

    public abstract long lock(R ref, int index, LockMode mode, Txn txn);
    
    public abstract R lockParentIfNoCollision(AbstractReferencedObject<R> node, LockMode mode, Txn txn);

    public abstract boolean tryLock(R ref, LockMode mode, Txn txn);

    public abstract void unlock(R ref, LockMode mode, Txn txn);

    public abstract void downgrade(R ref, Txn txn);

    public abstract Object makeLockCounter(R ref, LockMode mode, Txn txn);

    public abstract int addLockCounter(Object counter, R ref, LockMode mode, Txn txn, int amount);

    public abstract int decLockCounter(Object counter, R ref, LockMode mode, Txn txn);

    public int getVersion(R ref, Txn txn) {
        throw new UnsupportedOperationException();
    }

    public int getVersionLocked(R ref, Txn txn) {
        throw new UnsupportedOperationException();
    }

    public abstract boolean amHoldingX(R ref, Txn txn);

    public abstract void setParent(R ref, R parentRef);

    public abstract boolean casParent(R ref, R oldParentRef, R newParentRef);

    public abstract R getParent(R ref) throws IKnowWhatImDoing;

    public void remove(R ref, Txn txn) {
        // Resolves the object first so the overload below sees both the reference and what it
        // points to.
        remove(ref, get(ref, txn));
    }

    public abstract void clear();

    public abstract R getRoot();

    public abstract void setRoot(R root);

    protected abstract R allocateReference(boolean data);

    protected abstract void associateReference(R ref, AbstractReferencedObject<R> obj);

    public <T> Node<R, T> createNode() {
        R newRef = allocateReference(false);
        Node<R, T> node = allocateNode();
        associateReference(newRef, node);
        return node;
    }

    public <T> Data<R, T> createData(T obj) {
        // The counter is decremented before the check: with a limit of 2, the third call takes it
        // to -1 and throws, and the counter stays at -1.
        if (remainingElements != null && remainingElements.decrementAndGet() < 0)
            throw new CapacityExceededException("Element limit reached.");

        R newRef = allocateReference(true);
        Data<R, T> data = allocateData(obj);
        associateReference(newRef, data);
        return data;
    }

    protected void remove(R ref, AbstractReferencedObject<R> obj) {
        // Only data references give back capacity; node references and a null ref are ignored.
        if (remainingElements != null)
            if (ref != null)
                if (isData(ref))
                    remainingElements.incrementAndGet();
    }

    void setCurrentTransaction(Txn txn) {
        // Either a transaction is bound where none was, or the bound one is cleared with null;
        // binding twice or clearing twice fails the assertion when assertions are enabled.
        assert (txn == null) ^ (currentTransaction.get() == null);
        currentTransaction.set(txn);
    }

    Txn getCurrentTransaction() {
        return currentTransaction.get();
    }

    /**
     * Optimistic read. A negative version means the ref is locked, so the loop spins. The visit
     * counts only if the version is unchanged afterwards; an exception from the visit causes a
     * retry when the version changed, and is thrown otherwise. Needs a store that overrides
     * getVersion.
     */
    public void readData(R dataRef, DataVisitor visitor) {
        // A transaction used only for the version reads and the get; it is closed in the finally
        // block whatever the outcome.
        Txn txn = newTransaction(null);
        try {
            long version;
            while (true) {
                // wait for node to be unlocked:
                version = getVersion(dataRef, txn);
                // Busy-waits without yielding until the version is non-negative.
                if (version < 0) // locked?
                    continue;
                try {
                    visitor.visit((Data) get(dataRef, txn));
                    // data is valid - check for deletion or version change
                    if (getVersion(dataRef, txn) == version)
                        return;
                } catch (Exception e) {
                    // A failure seen against a changed version may come from a concurrent write,
                    // so the read is retried; against an unchanged version the exception is
                    // propagated.
                    if (getVersion(dataRef, txn) == version)
                        throw e;
                }
            }
        } finally {
            closeTransaction(txn);
        }
    }

    public boolean needToLockSiblings() {
        return true;
    }

    public boolean optimisticLockingPossible() {
        return false;
    }

    public interface DataVisitor<R, T> {
        void visit(Data<R, T> data);
    }

    public abstract <T> Node<R, T> allocateNode();

    public abstract <T> Data<R, T> allocateData(T obj);

    protected boolean isData(AbstractReferencedObject obj) {
        return obj instanceof Data;
    }

    public abstract boolean isData(R ref);

    protected <R> void nullifyRef(AbstractReferencedObject<R> obj) {
        obj.setRef(null);
    }

    protected static <R> void setParent1(AbstractReferencedObject obj, R parentRef) {
        if (obj instanceof Data)
            ((Data) obj).setNode(parentRef);
        else
            ((Node) obj).setParent(parentRef);
    }

    protected static <R> boolean casParent1(AbstractReferencedObject obj, R oldParentRef, R newParentRef) {
        // Data holders swap their node link atomically; a Node's parent is simply overwritten and
        // the result reported as true.
        if (obj instanceof Data)
            return ((Data) obj).casNode(oldParentRef, newParentRef);
        else
            ((Node) obj).setParent(newParentRef);
        return true;
    }

    protected static <R> R getParent1(AbstractReferencedObject obj) throws IKnowWhatImDoing {
        // A null object or a cleared ref yields no parent.
        if (obj == null || obj.getRef() == null)
            return null;
        if (obj instanceof Data)
            return (R) ((Data) obj).getNode();
        return (R) ((Node) obj).getParent();
    }
}
