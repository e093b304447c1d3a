/*
 * Pairs a stored object with a read/write lock supplied by a subclass through createLock, and
 * records which transaction currently holds that lock exclusively. The locking methods acquire the
 * underlying lock first and only then record the writer; the releasing methods clear the writer
 * before letting the lock go. Version queries read the lock's version counter, with one variant
 * hiding it from transactions that are not the current writer.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.monitoring.GenericRecordingDouble;
import co.paralleluniverse.common.monitoring.RecordingDouble;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbStore;

public abstract class Locker<T extends AbstractReferencedObject> extends Reference<T> implements RecordingDouble {
    /**
     * createLock runs during construction, before any field initializers of a subclass have
     * executed.
     */
    final RWLock lock = createLock();
    /**
     * Volatile so isWriter and getVersion(txn), called by other transactions without holding the
     * lock, see the latest writer; null means no transaction holds it exclusively.
     */
    private volatile Transaction exclusiveTransaction = null;

    public Locker(T obj, DbStore<Locker<T>, ?> store) {
        super(obj);
    }

    public Locker(DbStore<Locker<T>, ?> store) {
        super();
    }

    protected abstract RWLock createLock();

    private void setExclusive(Transaction txn) {
        // A second setExclusive while a writer is recorded passes the assertion only for the same
        // transaction on a ForkJoinReadWriteLock.
        assert exclusiveTransaction == null || (exclusiveTransaction == txn && (lock instanceof ForkJoinReadWriteLock)) : "txn: " + txn + " exclusiveTransaction: " + exclusiveTransaction;
        exclusiveTransaction = txn;
    }

    private void clearExclusive(Transaction txn) {
        assert exclusiveTransaction == txn : "exclusiveTransaction: " + exclusiveTransaction;
        exclusiveTransaction = null;
    }

    public boolean isWriter(Transaction txn) {
        return exclusiveTransaction == txn;
    }

    Transaction getExclusiveTransaction() {
        return exclusiveTransaction;
    }

    public final void unlockWriteNoVersion(Transaction txn) {
        clearExclusive(txn);
        lock.unlockWriteNoVersion();
    }

    public final void lock(boolean exclusive, Transaction txn) {
        lock.lock(exclusive, txn);
        // The writer is recorded only after the lock is held, so exclusiveTransaction never names
        // a transaction still waiting.
        if (exclusive)
            setExclusive(txn);
    }

    public final boolean lock(boolean exclusive, int version, Transaction txn) {
        final boolean res = lock.lock(exclusive, version, txn);
        if (res & exclusive)
            setExclusive(txn);
        return res;
    }

    public final boolean unlock(boolean exclusive, Transaction txn) {
        // Clearing before release matters: if the writer were cleared after unlock, a new writer
        // that acquired the lock in between could have its entry erased.
        if (exclusive)
            clearExclusive(txn);
        return lock.unlock(exclusive);
    }

    public final boolean tryLock(boolean exclusive, Transaction txn) {
        final boolean res = lock.tryLock(exclusive, txn);
        if (res & exclusive)
            setExclusive(txn);
        return res;
    }

    public final void downgrade(Transaction txn) {
        clearExclusive(txn);
        lock.downgrade(txn);
    }

    public final int getVersion() {
        return lock.getVersionNotExclusive();
    }

    public final int getVersionLocked() {
        return lock.getVersion();
    }

    public final int getVersion(Transaction txn) {
        final Transaction currentX = exclusiveTransaction;
        // Another transaction's exclusive hold yields -1; with no writer, or when txn is the
        // writer, the lock's version is returned.
        if (currentX != null && currentX != txn)
            return -1;
        return lock.getVersion();
    }

    @Override
    public String toString() {
        return "Locker@" + Integer.toHexString(System.identityHashCode(this)) + "[" + Objects.systemToString(getObj()) + ", " + Objects.systemToString(lock) + " version: " + getVersion() + " writer: " + Objects.systemToString(exclusiveTransaction) + "]";
    }

    @Override
    public Object getRecordingDouble() {
        // Values are captured now, so the returned double's toString shows the state at recording
        // time rather than at print time.
        final Object lck = new GenericRecordingDouble(lock);
        final int version = getVersionLocked();
        final Object writer = new GenericRecordingDouble(exclusiveTransaction);
        final Object obj = new GenericRecordingDouble(getObj());
        return new GenericRecordingDouble(this, "Locker") {
            @Override
            public String toString() {
                return super.toString() + "[" + obj + ", " + lck + " version: " + version + " writer: " + writer + "]";
            }
        };
    }
}
