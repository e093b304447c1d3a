package co.paralleluniverse.db.store.memory;

import co.paralleluniverse.concurrent.locks.RWLock;
import co.paralleluniverse.concurrent.locks.ReadWriteLock;
import co.paralleluniverse.db.tree.AbstractReferencedObject;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A Locker records the transaction holding its lock exclusively until that hold ends, by unlock or
 * by downgrade to shared.
 */
public class LockerTest {
    @Test
    public void downgradeEndsTheExclusiveHold() {
        // createLock is overridden so the locker works over a plain ReadWriteLock.
        final Locker<AbstractReferencedObject> locker = new Locker<AbstractReferencedObject>(null) {
            @Override
            protected RWLock createLock() {
                return new ReadWriteLock();
            }
        };
        final Transaction writer = new Transaction(null);
        final Transaction other = new Transaction(null);
        locker.lock(true, writer);
        assertTrue(locker.isWriter(writer));
        // While writer holds the lock exclusively, another transaction gets -1 as the version.
        assertEquals(-1, locker.getVersion(other));
        locker.downgrade(writer);
        assertFalse(locker.isWriter(writer));
        // Once downgraded, other transactions read the locked version.
        assertEquals(locker.getVersionLocked(), locker.getVersion(other));
        locker.unlock(false, writer);
        // Only after writer's shared hold ends can other take the lock exclusively without
        // waiting.
        assertTrue(locker.tryLock(true, other));
        assertTrue(locker.isWriter(other));
    }
}
