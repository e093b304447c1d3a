/*
 * Provides an in-memory DbStore whose references are Locker objects holding the node itself, so
 * get and remove work directly on the Locker's object. lock, tryLock and unlock map LockMode.X to
 * an exclusive hold and any other mode to a shared one, refuse to downgrade an exclusive hold to a
 * shared one, and report each lock to the transaction through attemptLock, addLock and removeLock.
 * Blocking lock calls return the nanoseconds spent, which lets callers measure contention. When
 * debugging is on, transactions are DebugTransaction instances kept in a concurrent set, which an
 * optional background thread scans for deadlocks.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.util.ConcurrentSet;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.concurrent.locks.ReadWriteLock;
import co.paralleluniverse.concurrent.locks.WideReadWriteLock;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jsr166e.ConcurrentHashMapV8;

public abstract class LockerStore extends DbStore<Locker<AbstractReferencedObject>, Transaction> {
    /**
     * With both switches false, debug transaction tracking depends only on Debug.isDebug(), and
     * the deadlock-detector thread is never started.
     */
    private static final boolean USE_DEBUG_TRANSACTIONS = false;
    private static final boolean DEADLOCK_DETECTOR = false;
    private volatile Locker<AbstractReferencedObject> root;
    private String name;
    /**
     * Null outside debug mode; newTransaction and closeTransaction test it before use.
     */
    private final Set<DebugTransaction> activeTransactions;
    private final boolean optimistic;
    final boolean wideLocks;

    public LockerStore(DbBuilder builder) {
        this.optimistic = builder.isOptimisticLocking();
        this.wideLocks = builder.isWideLocks();
        if (!USE_DEBUG_TRANSACTIONS && !Debug.isDebug())
            activeTransactions = null;
        else
            activeTransactions = new ConcurrentSet<DebugTransaction>(new ConcurrentHashMapV8());

        if ((USE_DEBUG_TRANSACTIONS || Debug.isDebug()) && DEADLOCK_DETECTOR) {
            final LockerStore store = this;
            final Thread deadlockDetector = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Scans every active transaction about every three seconds until the
                        // thread is interrupted.
                        while (!Thread.interrupted()) {
                            for (Transaction txn : store.getActiveTransactions())
                                ((DebugTransaction) txn).findDeadlock();
                            Thread.sleep(3000);
                        }
                    } catch (InterruptedException e) {
                    } catch (final Exception e) {
                        e.printStackTrace();
                        final String dumpFile = Debug.getDumpFile();
                        Debug.getGlobalFlightRecorder().dump(dumpFile);
                        System.exit(1);
                    }
                }
            });
            // As a daemon thread the detector does not keep the JVM running on its own.
            deadlockDetector.setDaemon(true);
            deadlockDetector.start();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean needToLockSiblings() {
        return false;
    }

    @Override
    public boolean optimisticLockingPossible() {
        return optimistic;
    }

    @Override
    public Locker<AbstractReferencedObject> getRoot() {
        return root;
    }

    @Override
    public void setRoot(Locker<AbstractReferencedObject> root) {
        this.root = root;
    }

    @Override
    public void clear() {
        root = null;
    }

    @Override
    protected Locker<AbstractReferencedObject> allocateReference(boolean isData) {
        // isData is not consulted: every reference gets a fresh Locker whose lock is a
        // WideReadWriteLock or a ReadWriteLock depending on wideLocks.
        return new Locker<AbstractReferencedObject>(this) {
            @Override
            protected RWLock createLock() {
                return wideLocks ? new WideReadWriteLock() : new ReadWriteLock();
            }
        };
    }

    @Override
    protected void associateReference(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
        // Links both ways, so ref.getObj() and the object's reference agree.
        ref.setObj(obj);
        obj.setRef(ref);
    }

    @Override
    public AbstractReferencedObject<Locker<AbstractReferencedObject>> get(Locker<AbstractReferencedObject> ref, Transaction txn) {
        AbstractReferencedObject<Locker<AbstractReferencedObject>> obj = ref.getObj();
        // Deleted objects read as null; ref must be non-null with an attached object, or this
        // throws NullPointerException.
        return obj.isDeleted() ? null : obj;
    }

    @Override
    public void remove(Locker<AbstractReferencedObject> ref, Transaction txn) {
        // A null reference is ignored.
        if (ref != null) {
            nullifyRef(ref.getObj());
            super.remove(ref, ref.getObj());
        }
    }

    @Override
    public boolean isData(Locker<AbstractReferencedObject> ref) {
        return isData(ref.getObj());
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        // Any mode other than X is treated as shared.
        boolean exclusive = (lockMode == LockMode.X);
        // A transaction that already holds X and asks for a shared lock would need a downgrade, so
        // it is refused; asking for X again passes.
        if (ref.isWriter(txn) && !exclusive)
            throw new UnsupportedOperationException("Lock downgrade is not supported");

        // The transaction hook is called before any waiting begins.
        txn.attemptLock(ref, lockMode);
        long nanos = 0;
        // The uncontended path returns 0; only the blocking path is timed, so a two-millisecond
        // wait returns about 2,000,000.
        if (!ref.tryLock(exclusive, txn)) {
            final long start = System.nanoTime();
            ref.lock(exclusive, txn);
            nanos = System.nanoTime() - start;
        }
        assert notDirtyOnLock(ref, lockMode, txn) : "Ref " + ref + " is dirty";

        txn.addLock(ref, lockMode);
        return nanos;
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, int version, LockMode lockMode, Transaction txn) {
        boolean exclusive = (lockMode == LockMode.X);
        if (ref.isWriter(txn) && !exclusive)
            throw new UnsupportedOperationException("Lock downgrade is not supported");

        txn.attemptLock(ref, lockMode);
        final long start = System.nanoTime();
        // On failure the method returns -1 without calling addLock; on success the time covers the
        // whole call, even without contention.
        if (!ref.lock(exclusive, version, txn))
            return -1;
        final long nanos = System.nanoTime() - start;
        assert notDirtyOnLock(ref, lockMode, txn) : "Ref " + ref + " is dirty";

        txn.addLock(ref, lockMode);
        return nanos;
    }

    @Override
    public boolean tryLock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        // Unlike the blocking lock methods, this test compares with S directly.
        if (ref.isWriter(txn) && lockMode == LockMode.S)
            throw new UnsupportedOperationException("Lock downgrade is not supported");

        final boolean res = ref.tryLock(lockMode == LockMode.X, txn);
        if (res) {
            assert notDirtyOnLock(ref, lockMode, txn) : "Ref " + ref + " is dirty";
            txn.addLock(ref, lockMode);
        }
        return res;
    }

    /**
     * Protected hook checked under assertions; this default requires the object not to be dirty
     * when it is locked.
     */
    protected boolean notDirtyOnLock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        return !ref.getObj().isDirty();
    }

    @Override
    public void unlock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        // A null reference is ignored.
        if (ref == null)
            return;

        // preUnlock clears the dirty flag first, so the assertion below holds; a dirty object
        // whose transaction lacks the write lock throws Error instead.
        preUnlock(ref, txn);

        // The transaction drops its record before the lock is released.
        txn.removeLock(ref, lockMode);

        assert !ref.getObj().isDirty();

        ref.unlock((lockMode == LockMode.X), txn);
    }

    @Override
    public Object makeLockCounter(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        // Counters start at 0, so decrementing a fresh counter returns -1.
        return new AtomicInteger(0);
    }

    @Override
    public int addLockCounter(Object counter, Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn, int delta) {
        return ((AtomicInteger) counter).addAndGet(delta);
    }

    @Override
    public int decLockCounter(Object counter, Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        return ((AtomicInteger) counter).decrementAndGet();
    }

    @Override
    public Locker<AbstractReferencedObject> getParent(Locker<AbstractReferencedObject> ref) throws IKnowWhatImDoing {
        return getParent1(ref.getObj());
    }

    @Override
    public void setParent(Locker<AbstractReferencedObject> ref, Locker<AbstractReferencedObject> parentRef) {
        setParent1(ref.getObj(), parentRef);
    }

    @Override
    public boolean casParent(Locker<AbstractReferencedObject> ref, Locker<AbstractReferencedObject> oldParentRef, Locker<AbstractReferencedObject> newParentRef) {
        return casParent1(ref.getObj(), oldParentRef, newParentRef);
    }

    @Override
    public Locker<AbstractReferencedObject> lockParentIfNoCollision(AbstractReferencedObject child, LockMode lockMode, Transaction txn) {
        try {
            final Locker<AbstractReferencedObject> parentRef = getParent1(child);
            if (parentRef == null)
                return null;
            // Uses tryLock, so a busy parent returns null rather than waiting; a missing parent
            // also returns null.
            if (!tryLock(parentRef, lockMode, txn))
                return null;
            return parentRef;
        } catch (IKnowWhatImDoing ex) {
            // IKnowWhatImDoing is not expected here, so it becomes an AssertionError.
            throw new AssertionError();
        }
    }

    @Override
    public void downgrade(Locker<AbstractReferencedObject> ref, Transaction txn) {
        assert amHoldingX(ref, txn);
        ref.downgrade(txn);
    }

    @Override
    public int getVersion(Locker<AbstractReferencedObject> ref, Transaction txn) {
        // The transaction argument is ignored; the unlocked version read is returned.
        return ref.getVersion();
    }

    @Override
    public int getVersionLocked(Locker<AbstractReferencedObject> ref, Transaction txn) {
        return ref.getVersionLocked();
    }

    @Override
    public boolean amHoldingX(Locker<AbstractReferencedObject> ref, Transaction txn) {
        return ref.isWriter(txn);
    }

    private void preUnlock(Locker<AbstractReferencedObject> ref, Transaction txn) {
        final AbstractReferencedObject obj = ref.getObj();
        if (obj.isDirty()) {
            if (!ref.isWriter(txn))
                throw new Error("Object is dirty but has no write lock: " + ref);
            obj.clearDirty();
        }
    }

    @Override
    public Transaction newTransaction(Object job) {
        // The condition matches the one that creates activeTransactions, so whenever the set
        // exists the transaction is a DebugTransaction and the cast below holds, as long as
        // Debug.isDebug() answers the same as at construction.
        Transaction txn = (!USE_DEBUG_TRANSACTIONS & !Debug.isDebug()) ? new Transaction(job) : new DebugTransaction(job, this);
        if (activeTransactions != null)
            activeTransactions.add((DebugTransaction) txn);
        return txn;
    }

    @Override
    public void closeTransaction(Transaction txn) {
        // The transaction is closed before it is dropped from the active set.
        txn.close();
        if (activeTransactions != null)
            activeTransactions.remove((DebugTransaction) txn);
    }

    public Set<DebugTransaction> getActiveTransactions() {
        return activeTransactions;
    }
}
