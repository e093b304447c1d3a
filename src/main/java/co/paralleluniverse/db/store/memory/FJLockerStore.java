/*
 * A LockerStore whose lockers guard objects with fork/join read-write locks, wide or narrow
 * according to wideLocks, and take them on behalf of the current BlockableForkJoinTask. Both lock
 * methods follow the same sequence: a re-entrant exclusive request returns at once. Otherwise the
 * transaction is told of the attempt, the task records why it may park, and the lock is taken. The
 * transaction then records the lock, and the time spent parked is returned in nanoseconds.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;
import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.LockMode;

import java.util.Arrays;

public abstract class FJLockerStore extends LockerStore {
    /**
     * Set only when debug mode is on; otherwise null.
     */
    public static final FlightRecorder RECORDER = Debug.isDebug() ? Debug.getGlobalFlightRecorder() : null;

    public FJLockerStore(DbBuilder builder) {
        super(builder);
    }

    @Override
    protected Locker<AbstractReferencedObject> allocateReference(boolean isData) {
        return new Locker<AbstractReferencedObject>(this) {
            @Override
            protected RWLock createLock() {
                return FJLockerStore.this.wideLocks ? ForkJoinReadWriteLock.createNewWide() : ForkJoinReadWriteLock.createNewNarrow();
            }
        };
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        final ForkJoinReadWriteLock lock = (ForkJoinReadWriteLock) ref.lock;
        final BlockableForkJoinTask<?> current = BlockableForkJoinTask.getCurrent();
        boolean exclusive = lockMode == LockMode.X;
        // A task that already holds the write lock gets 0, and nothing is recorded again in the
        // transaction.
        if (exclusive && lock.isCurrentTaskWriter(current))
            return 0;
        else {
            // A transaction that holds X on a ref cannot then take S on the same ref.
            if (ref.isWriter(txn) && !exclusive)
                throw new UnsupportedOperationException("Lock downgrade is not supported");
            txn.attemptLock(ref, lockMode); // sanity
            current.setParkReason(lockMode);
            ref.lock(exclusive, txn);
            long nanos = 0;
            // A zero park timestamp is reported as no wait. Otherwise the time elapsed since
            // parking is returned: parked at 1,000 ns and now 4,000 ns gives 3,000.
            if (current.getParkTimestamp() != 0)
                nanos = System.nanoTime() - current.getParkTimestamp();
            txn.addLock(ref, lockMode);
            assert notDirtyOnLock(ref, lockMode, txn) : "dirty ref: " + ref + " - " + Arrays.toString(ref.getObj().getTrace());
            return nanos;
        }
    }

    @Override
    public long lock(Locker<AbstractReferencedObject> ref, int version, LockMode lockMode, Transaction txn) {
        final ForkJoinReadWriteLock lock = (ForkJoinReadWriteLock) ref.lock;
        final BlockableForkJoinTask<?> current = BlockableForkJoinTask.getCurrent();
        boolean exclusive = lockMode == LockMode.X;
        if (exclusive && lock.isCurrentTaskWriter(current))
            return 0;
        else {
            if (ref.isWriter(txn) && !exclusive)
                throw new UnsupportedOperationException("Lock downgrade is not supported");
            txn.attemptLock(ref, lockMode); // sanity
            current.setParkReason(lockMode);
            // When the versioned lock fails, the method returns -1 before addLock, so the
            // transaction does not record the lock.
            if (!ref.lock(exclusive, version, txn))
                return -1L;
            long nanos = 0;
            if (current.getParkTimestamp() != 0)
                nanos = System.nanoTime() - current.getParkTimestamp();

            txn.addLock(ref, lockMode);
            assert notDirtyOnLock(ref, lockMode, txn) : "dirty ref: " + ref + " - " + Arrays.toString(ref.getObj().getTrace());
            return nanos;
        }
    }

    @Override
    protected boolean notDirtyOnLock(Locker<AbstractReferencedObject> ref, LockMode lockMode, Transaction txn) {
        // An exclusive request by the task that already holds the write lock counts as not dirty;
        // all other cases defer to the base check.
        return (lockMode == LockMode.X && ((ForkJoinReadWriteLock) ref.lock).isCurrentTaskWriter())
                || super.notDirtyOnLock(ref, lockMode, txn);
    }
}
