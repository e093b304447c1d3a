/*
 * Carries the job a transaction runs for; close and the three lock hooks have empty bodies, so the
 * calls LockerStore makes to them have no effect unless a subclass overrides them, as
 * DebugTransaction may.
 */
package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.LockMode;

public class Transaction {
    final Object job;

    public Transaction(Object job) {
        this.job = job;
    }

    @Override
    public String toString() {
        return "Transaction@" + Integer.toHexString(System.identityHashCode(this)) + "{"
                + "job:" + Objects.systemToString(job) + '}';
    }

    void close() {
    }

    void attemptLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
    }

    void addLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
    }

    void removeLock(Locker<AbstractReferencedObject> ref, LockMode lockMode) {
    }
}
