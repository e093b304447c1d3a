// Replacement for the outside library class co.paralleluniverse.concurrent.forkjoin.BlockableForkJoinTask: a fork-join task whose waits block its worker under ForkJoinPool.managedBlock.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.ForkJoinPool;

/**
 * A task that waits, for a lock or to let other tasks run, blocks its worker inside
 * ForkJoinPool.managedBlock, so the pool can bring in a spare worker for the queued tasks. A task
 * is never re-executed: execution points are not kept and getExecutionPoint is always -1.
 */
public abstract class BlockableForkJoinTask<V> extends jsr166e.ForkJoinTask<V> {
    /**
     * Set around exec; saved and restored, since a worker may run a task inside another's wait.
     */
    static final ThreadLocal<BlockableForkJoinTask<?>> CURRENT = new ThreadLocal<BlockableForkJoinTask<?>>();
    private static final ForkJoinPool.ManagedBlocker YIELD = new ForkJoinPool.ManagedBlocker() {
        @Override
        public boolean isReleasable() {
            return false;
        }

        @Override
        public boolean block() {
            Thread.yield();
            return true;
        }
    };
    private int parkCount;
    private long parkTimestamp;
    private Object parkReason;
    private ForkJoinReadWriteLock waitLock;
    private int waitLockMode;

    public static BlockableForkJoinTask<?> getCurrent() {
        return CURRENT.get();
    }

    public boolean reachedExecutionPoint(int label) {
        return true;
    }

    public void resetExecutionPoint(int label) {
    }

    public int getExecutionPoint() {
        return -1;
    }

    /**
     * Lock waits and yields so far.
     */
    public int getParkCount() {
        return parkCount;
    }

    /**
     * System.nanoTime() at the start of the last wait or yield, 0 if none.
     */
    public long getParkTimestamp() {
        return parkTimestamp;
    }

    public void setParkReason(Object reason) {
        this.parkReason = reason;
    }

    /**
     * Gives the worker up for a moment. Going through managedBlock matters when every worker is
     * spinning on a holder whose completion waits in a queue: the pool then adds a worker.
     */
    public void yield1() {
        parked(true);
        try {
            ForkJoinPool.managedBlock(YIELD);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called when a wait starts; getLock and getLockMode then tell the lock waited on (none for a
     * yield).
     */
    protected void onParked(boolean yield) {
    }

    /**
     * Called once the lock waited on is taken; clears getLock and getLockMode.
     */
    protected void clearEnqueued() {
        waitLock = null;
        waitLockMode = 0;
    }

    protected ForkJoinReadWriteLock getLock() {
        return waitLock;
    }

    /**
     * 1 for an exclusive wait, 0 for a shared one.
     */
    protected int getLockMode() {
        return waitLockMode;
    }

    void enqueue(ForkJoinReadWriteLock lock, int mode) {
        waitLock = lock;
        waitLockMode = mode;
        parked(false);
    }

    private void parked(boolean yield) {
        parkCount++;
        parkTimestamp = System.nanoTime();
        onParked(yield);
    }
}
