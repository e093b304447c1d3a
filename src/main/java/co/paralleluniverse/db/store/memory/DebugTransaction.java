/*
 * A debugging transaction that records which locks it holds, in exclusive and shared sets, and
 * which lock attempts are still pending, with their start times. attemptLock rejects relocking a
 * held lock, addLock moves an attempt into the held sets, and close fails if any lock is still
 * held. findDeadlock follows chains of exclusive holders for attempts waiting over three seconds.
 * It raises an AssertionError when a chain comes back to a lock this transaction holds.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.util.ConcurrentSet;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.LockMode;

import java.util.Set;

import jsr166e.ConcurrentHashMapV8;

public class DebugTransaction extends Transaction {
    private final DbStore<Locker<AbstractReferencedObject>, Transaction> store;
    private Set<AttemptTime> locksAttempted = ConcurrentSet.make(new ConcurrentHashMapV8());
    private final Set<Locker<AbstractReferencedObject>> xLocks = ConcurrentSet.make(new ConcurrentHashMapV8());
    private final Set<Locker<AbstractReferencedObject>> sLocks = ConcurrentSet.make(new ConcurrentHashMapV8());

    public DebugTransaction(Object job, DbStore<Locker<AbstractReferencedObject>, Transaction> store) {
        super(job);
        this.store = store;
    }

    @Override
    void attemptLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
        // A second lock on a ref already held X, or an X request on a ref held S, is treated as an
        // error rather than as a re-entrant acquisition.
        if (xLocks.contains(ref))
            throw new RuntimeException("txn: " + this + " attempted to lock " + ref + ' ' + lockMode + " while it's already locked X");
        if (lockMode == LockMode.X && sLocks.contains(ref))
            throw new RuntimeException("txn: " + this + " attempted to lock " + ref + ' ' + lockMode + " while it's already locked S");
        // Because AttemptTime equality ignores the time, a repeated attempt on the same ref keeps
        // its first timestamp.
        locksAttempted.add(new AttemptTime(ref, System.currentTimeMillis()));
    }

    public void findDeadlock() {
        long time = System.currentTimeMillis();
        for (AttemptTime at : locksAttempted) {
            // Only attempts pending for more than 3000 ms are checked, so short waits are not
            // reported.
            if (time - at.start > 3000)
                findDeadlock(at.ref);
        }
    }

    private void findDeadlock(Locker<AbstractReferencedObject> lock) {
        String str = findDeadlock(this, lock);
        if (str != null)
            throw new AssertionError("DEADLOCK: " + str);
    }

    private String findDeadlock(DebugTransaction txn, Locker<AbstractReferencedObject> lock) {
        // Assumes every exclusive holder is a DebugTransaction. When the lock has no exclusive
        // holder, the chain ends and null is returned.
        final DebugTransaction writer = (DebugTransaction) lock.getExclusiveTransaction();
        if (writer != null) {
            for (AttemptTime at : writer.locksAttempted) {
                Locker<AbstractReferencedObject> lck = at.ref;
                // Each lock the holder is itself waiting for is checked against this transaction's
                // held sets, and a hit closes a cycle: for example, this waits on L1 held X by T2,
                // while T2 waits on L2 that this holds. Otherwise the search recurses into that
                // lock's own exclusive holder and prefixes the chain it finds.
                if (xLocks.contains(lck))
                    return "txn: " + txn + " waiting on lock: " + lock + " which is held X by txn: " + writer + " waiting on " + lck + " which is held X by me: " + this;
                if (sLocks.contains(lck))
                    return "txn: " + txn + " waiting on lock: " + lock + " which is held X by txn: " + writer + " waiting on " + lck + " which is held S by me: " + this;
                String str = findDeadlock(writer, lck);
                if (str != null)
                    return "txn: " + txn + " waiting on lock: " + lock + " which is held X by txn: " + str;
            }
        }

        return null;
    }


    @Override
    void addLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
        locksHeld(lockMode).add(ref);
        // The dummy start time is enough, since removal matches on the ref alone.
        locksAttempted.remove(new AttemptTime(ref, 0));
    }

    @Override
    void removeLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
        locksHeld(lockMode).remove(ref);
    }

    @Override
    void close() {
        if (!xLocks.isEmpty() || !sLocks.isEmpty())
            throw new AssertionError("Unfreed locks in txn " + this + " X: " + xLocks + " S: " + sLocks);
    }

    private Set<Locker<AbstractReferencedObject>> locksHeld(LockMode lockMode) {
        if (lockMode == LockMode.X)
            return xLocks;
        else {
            assert lockMode == LockMode.S;
            return sLocks;
        }
    }

    public Set<Locker<AbstractReferencedObject>> getXLocks() {
        return xLocks;
    }

    public Set<Locker<AbstractReferencedObject>> getSLocks() {
        return sLocks;
    }

    @Override
    public String toString() {
        return super.toString() + " (xLocks: " + xLocks + ", sLocks: " + sLocks + ')';
    }

    private static class AttemptTime {
        final Locker<AbstractReferencedObject> ref;
        final long start;

        public AttemptTime(Locker<AbstractReferencedObject> ref, long start) {
            this.ref = ref;
            this.start = start;
        }

        @Override
        public int hashCode() {
            return ref.hashCode();
        }

        // attempts are equal when they are on the same lock, regardless of start time
        @Override
        public boolean equals(Object obj) {
            return obj instanceof AttemptTime && ref.equals(((AttemptTime) obj).ref);
        }
    }
}
