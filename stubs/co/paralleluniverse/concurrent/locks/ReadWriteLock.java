// Replacement for the outside library class co.paralleluniverse.concurrent.locks.ReadWriteLock: a CAS read-write lock not owned by threads, with a version bumped by writers; waiting blocks the thread.
package co.paralleluniverse.concurrent.locks;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Any thread may release a hold taken by another, and the owner arguments are not checked. The
 * narrow form keeps one state word: -1 while held exclusively, else the number of shared holders.
 * The wide form counts shared holders in padded slots chosen by thread (a release on another
 * thread only moves the count between slots, the sum stays right) and uses the state word as a
 * writer flag, set while a writer holds the lock or is checking that the readers are gone.
 */
public class ReadWriteLock implements RWLock {
    private static final AtomicIntegerFieldUpdater<ReadWriteLock> STATE = AtomicIntegerFieldUpdater.newUpdater(ReadWriteLock.class, "state");
    private static final AtomicIntegerFieldUpdater<ReadWriteLock> WAITERS = AtomicIntegerFieldUpdater.newUpdater(ReadWriteLock.class, "waiters");
    private static final int STRIDE = 16; // ints per slot, one cache line
    private static final int SLOTS = Integer.highestOneBit(Math.min(Runtime.getRuntime().availableProcessors(), 8) * 2 - 1);
    private final AtomicIntegerArray readers;
    private volatile int state;
    private volatile int version;
    private volatile int waiters;

    public ReadWriteLock() {
        this(false);
    }

    protected ReadWriteLock(boolean wide) {
        this.readers = wide ? new AtomicIntegerArray(SLOTS * STRIDE) : null;
    }

    @Override
    public void lock(boolean exclusive, Object owner) {
        if (tryAcquire(exclusive))
            return;
        WAITERS.incrementAndGet(this);
        try {
            await(exclusive);
        } finally {
            WAITERS.decrementAndGet(this);
        }
    }

    @Override
    public boolean lock(boolean exclusive, int version, Object owner) {
        if (this.version != version)
            return false;
        lock(exclusive, owner);
        // The version only moves when an exclusive hold ends, so it is stable now.
        if (this.version == version)
            return true;
        release(exclusive);
        return false;
    }

    @Override
    public boolean tryLock(boolean exclusive, Object owner) {
        return tryAcquire(exclusive);
    }

    /**
     * Always true: holds are not owned, so a release cannot be refused.
     */
    @Override
    public boolean unlock(boolean exclusive) {
        if (exclusive)
            bumpVersion();
        release(exclusive);
        return true;
    }

    @Override
    public void unlockWriteNoVersion() {
        release(true);
    }

    /**
     * Bumps the version, since the exclusive hold may have changed what the lock guards.
     */
    @Override
    public void downgrade(Object owner) {
        bumpVersion();
        if (readers == null)
            state = 1;
        else {
            readers.incrementAndGet(slot());
            state = 0;
        }
        signal();
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getVersionNotExclusive() {
        // The state is read before the version; a writer bumps the version before releasing.
        if (readers == null ? state < 0 : state != 0)
            return -1;
        return version;
    }

    protected boolean tryAcquire(boolean exclusive) {
        if (readers == null) {
            if (exclusive)
                return STATE.compareAndSet(this, 0, -1);
            for (int s; (s = state) >= 0;) {
                if (STATE.compareAndSet(this, s, s + 1))
                    return true;
            }
            return false;
        }
        if (exclusive) {
            if (!STATE.compareAndSet(this, 0, 1))
                return false;
            if (readerCount() == 0)
                return true;
            state = 0;
        } else {
            final int i = slot();
            readers.incrementAndGet(i);
            if (state == 0)
                return true;
            readers.decrementAndGet(i);
        }
        // A waiter may have failed on the hold just withdrawn.
        signal();
        return false;
    }

    protected void release(boolean exclusive) {
        if (exclusive)
            state = 0;
        else if (readers == null)
            STATE.decrementAndGet(this);
        else
            readers.decrementAndGet(slot());
        signal();
    }

    /**
     * Blocks until tryAcquire succeeds. Called by lock with the caller counted as a waiter, so
     * every release wakes it.
     */
    protected void await(boolean exclusive) {
        boolean interrupted = false;
        synchronized (this) {
            while (!tryAcquire(exclusive)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    private void signal() {
        if (waiters != 0) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    private void bumpVersion() {
        // Only the exclusive holder writes, and the version never reaches -1.
        version = (version + 1) & Integer.MAX_VALUE;
    }

    private int readerCount() {
        int sum = 0;
        for (int i = 0; i < SLOTS; i++)
            sum += readers.get(i * STRIDE);
        return sum;
    }

    private static int slot() {
        return ((int) Thread.currentThread().getId() & (SLOTS - 1)) * STRIDE;
    }
}
