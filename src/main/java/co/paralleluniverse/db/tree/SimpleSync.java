/*
 * A completion latch that also serves as a Future<Void> and can wait on a tree of child syncs.
 * done() sets a volatile flag and wakes waiters under the lock. join first waits for this object's
 * own flag and then joins each child added through addChild, in insertion order. A timed join
 * passes one shrinking nanosecond budget from this object to each child in turn. Each wait on the
 * own flag is bracketed by the job's preJoin/postJoin hooks, so setJob must be called before any
 * join.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.db.api.Sync;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SimpleSync implements Sync, Syncer {
    /**
     * Volatile so done(), join1 and isDone can read it without taking the lock on their fast
     * paths.
     */
    private volatile boolean done = false;
    private Scheduler.Job job;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition doneCondition = lock.newCondition();
    /**
     * Copy-on-write lets join and isDone iterate the children without the lock while addChild
     * appends.
     */
    private final Collection<Sync> children = new CopyOnWriteArrayList<Sync>();

    @Override
    public void reset() {
        // Clears only the flag; the job and the registered children are kept.
        done = false;
    }

    public Scheduler.Job getJob() {
        return job;
    }

    @Override
    public void setJob(Scheduler.Job<?> job) {
        this.job = job;
    }

    @Override
    public void done() {
        // Already done: skips the lock and the signal.
        if (done)
            return;
        lock.lock();
        try {
            done = true;
            doneCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private void join1() throws InterruptedException {
        // preJoin runs before the flag check, so both the fast path and the waiting path call
        // postJoin exactly once after a normal return.
        job.preJoin();
        if (done) {
            job.postJoin();
            return;
        }
        lock.lock();
        try {
            // The flag is re-checked under the lock because done() sets it under the same lock, so
            // a done() landing between the unlocked check and lock() is not missed; the loop also
            // absorbs spurious wakeups.
            while (!done) {
                doneCondition.await();
            }
            job.postJoin();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the nanoseconds left, zero or negative on timeout; postJoin is called once, after
     * the wait.
     */
    private long joinNanos1(long nanos) throws InterruptedException {
        job.preJoin();
        if (done) {
            job.postJoin();
            return nanos;
        }
        lock.lock();
        try {
            while (!done) {
                if (nanos <= 0)
                    break;
                // awaitNanos returns the estimated time left; a 1000 ns budget after 400 ns of
                // waiting comes back as about 600.
                nanos = doneCondition.awaitNanos(nanos);
            }
            job.postJoin();
            return nanos;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the budget left after joining one child, or -1 on timeout so the caller's nanos <= 0
     * test stops the loop; a non-SimpleSync child is timed with nanoTime around its own timed
     * join.
     */
    private static long joinNanos(Sync sync, long nanos) throws InterruptedException {
        if (sync instanceof SimpleSync)
            return ((SimpleSync) sync).joinNanos1(nanos);
        final long start = System.nanoTime();
        if (!sync.join(nanos, TimeUnit.NANOSECONDS))
            return -1;
        final long elapsed = System.nanoTime() - start;
        return nanos - elapsed;
    }

    protected boolean join1(long timeout, TimeUnit unit) throws InterruptedException {
        // True only if budget strictly remains, so an already-done sync joined with a zero timeout
        // returns nanos = 0 and reports false.
        return joinNanos1(unit.toNanos(timeout)) > 0;
    }

    /////////// Sync ///////////////////////////////////
    @Override
    public void join() throws InterruptedException {
        join1();
        // Children are joined one after another, only after this object itself is done.
        for (Sync child : children)
            child.join();
    }

    protected boolean isDone1() {
        return done;
    }

    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        nanos = joinNanos1(nanos);
        // One budget is threaded through: with 10 ms total, if the own wait takes 3 ms the first
        // child gets about 7 ms, and later children get whatever it leaves.
        for (Sync child : children) {
            if (nanos <= 0)
                break;
            nanos = joinNanos(child, nanos);
        }
        return nanos > 0;
    }

    @Override
    public boolean isDone() {
        // Recursive: true only when this flag and every child's isDone (and so their children's)
        // are true.
        if (!done)
            return false;
        for (Sync child : children) {
            if (!child.isDone())
                return false;
        }
        return true;
    }
    /////////// Sync ///////////////////////////////////

    /////////// Syncer ///////////////////////////////////
    @Override
    public void addChild(Syncer sync) {
        // Adding itself would make join call itself through the children loop without end; a
        // Syncer that is not also a Sync fails the cast below.
        assert sync != this;
        lock.lock();
        try {
            children.add((Sync)sync);
        } finally {
            lock.unlock();
        }
    }
    /////////// Syncer ///////////////////////////////////

    /////////// Future ///////////////////////////////////
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        // Blocks on the whole tree; the Void result is always null.
        join();
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A join that runs out of budget becomes a TimeoutException.
        if (!join(timeout, unit))
            throw new TimeoutException();
        return null;
    }
    /////////// Future ///////////////////////////////////

    protected Collection<Sync> getChildren() {
        // Returns the live child list, not a copy.
        return children;
    }
}
