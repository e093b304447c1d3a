// Replacement for the outside library class co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock: a read-write lock for fork-join tasks that blocks the waiting worker under ForkJoinPool.managedBlock.
package co.paralleluniverse.concurrent.forkjoin;

import co.paralleluniverse.concurrent.locks.ReadWriteLock;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * A ReadWriteLock whose waits go through ForkJoinPool.managedBlock, so the pool can add a worker
 * while one is blocked, and which tells the waiting task (BlockableForkJoinTask.onParked and
 * clearEnqueued). The exclusive holder is remembered as the task that took it.
 */
public class ForkJoinReadWriteLock extends ReadWriteLock {
    private static final AtomicIntegerFieldUpdater<ForkJoinReadWriteLock> QUEUED = AtomicIntegerFieldUpdater.newUpdater(ForkJoinReadWriteLock.class, "queued");
    private volatile int queued;
    private volatile BlockableForkJoinTask<?> writer;

    private ForkJoinReadWriteLock(boolean wide) {
        super(wide);
    }

    public static ForkJoinReadWriteLock createNewWide() {
        return new ForkJoinReadWriteLock(true);
    }

    public static ForkJoinReadWriteLock createNewNarrow() {
        return new ForkJoinReadWriteLock(false);
    }

    public boolean isCurrentTaskWriter(BlockableForkJoinTask<?> task) {
        return task != null && writer == task;
    }

    public boolean isCurrentTaskWriter() {
        return isCurrentTaskWriter(BlockableForkJoinTask.getCurrent());
    }

    /**
     * Tasks waiting for this lock.
     */
    public int queueLength() {
        return queued;
    }

    @Override
    protected boolean tryAcquire(boolean exclusive) {
        if (!super.tryAcquire(exclusive))
            return false;
        if (exclusive)
            writer = BlockableForkJoinTask.getCurrent();
        return true;
    }

    @Override
    protected void release(boolean exclusive) {
        if (exclusive)
            writer = null;
        super.release(exclusive);
    }

    @Override
    public void downgrade(Object owner) {
        writer = null;
        super.downgrade(owner);
    }

    @Override
    protected void await(final boolean exclusive) {
        final BlockableForkJoinTask<?> task = BlockableForkJoinTask.getCurrent();
        final ForkJoinPool.ManagedBlocker blocker = new ForkJoinPool.ManagedBlocker() {
            private boolean acquired;

            @Override
            public boolean isReleasable() {
                return acquired || (acquired = tryAcquire(exclusive));
            }

            @Override
            public boolean block() {
                ForkJoinReadWriteLock.super.await(exclusive);
                acquired = true;
                return true;
            }
        };
        boolean interrupted = false;
        QUEUED.incrementAndGet(this);
        task.enqueue(this, exclusive ? 1 : 0);
        try {
            for (;;) {
                try {
                    ForkJoinPool.managedBlock(blocker);
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            QUEUED.decrementAndGet(this);
            task.clearEnqueued();
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
