/*
 * Tracks completion of one scheduled job plus any child syncs, and lets strands wait for it. The
 * done method sets a volatile flag and wakes waiters on a condition synchronizer, and each join
 * brackets its wait with the job's preJoin and postJoin. Timed joins spend one nanosecond budget
 * on this sync and then on its children in order. setJob must be called before any join.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Syncer;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.strands.SimpleConditionSynchronizer;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A fiber-blocking {@link Sync} implementation that blocks Fibers and not threads when waiting for the operation to complete.
 */
public class QuasarSync implements Sync, Syncer {
    /**
     * Volatile so that a waiter checking it in its loop sees a done set by another strand.
     */
    private volatile boolean done = false;
    private Scheduler.Job job;
    private final SimpleConditionSynchronizer sync = new SimpleConditionSynchronizer();
    /**
     * Copy-on-write so children can be added while a join or isDone iterates them; addChild casts,
     * so each child must also be a Sync.
     */
    private final Collection<Sync> children = new CopyOnWriteArrayList<>();

    @Override
    public void reset() {
        // Clears only the flag; the job and the children are kept.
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
        // Repeated calls are no-ops, so waiters are signalled once per completion.
        if (done)
            return;

        done = true;
        sync.signalAll();
    }

    private void join1() throws InterruptedException, SuspendExecution {
        // Runs before the done check, and postJoin follows even on this fast path.
        job.preJoin();

        if (done) {
            job.postJoin();
            return;
        }

        // The strand registers before re-checking done in the loop, and it unregisters in finally
        // even if a wait throws.
        sync.register();
        int i = 0;
        try {
            while (!done) {
                sync.await(i);
                i++;
            }
        } finally {
            sync.unregister();
        }
        job.postJoin();
    }

    /**
     * Returns the nanoseconds still left, which is zero or less on timeout. postJoin is called
     * once, after the wait.
     */
    private long joinNanos1(long nanos) throws InterruptedException, SuspendExecution {
        job.preJoin();
        if (done) {
            job.postJoin();
            return nanos;
        }
        sync.register();
        int i = 0;
        try {
            while (!done) {
                // A zero or negative budget stops waiting; awaitNanos returns the time still left.
                if (nanos <= 0)
                    break;
                nanos = sync.awaitNanos(i, nanos);
                i++;
            }
        } finally {
            sync.unregister();
        }
        job.postJoin();
        return nanos;
    }

    private static long joinNanos(Sync sync, long nanos) throws InterruptedException, SuspendExecution {
        if (sync instanceof QuasarSync)
            return ((QuasarSync) sync).joinNanos1(nanos);

        // Other Sync types report only a boolean, so elapsed time is measured here, and a timeout
        // returns -1 so the caller's loop stops.
        final long start = System.nanoTime();
        if (!sync.join(nanos, TimeUnit.NANOSECONDS))
            return -1;
        final long elapsed = System.nanoTime() - start;
        return nanos - elapsed;
    }

    protected boolean join1(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution {
        // True only if time was left; a sync that is already done keeps its whole budget, so it
        // returns true for any positive timeout.
        return joinNanos1(unit.toNanos(timeout)) > 0;
    }

    @Override
    public void join() throws InterruptedException, SuspendExecution {
        join1();
        // Children are joined after this sync, in the order they were added.
        for (Sync child : children)
            child.join();
    }

    protected boolean isDone1() {
        return done;
    }

    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution {
        long nanos = unit.toNanos(timeout);
        // Example: with a 100 ms timeout where this job takes 30 ms, about 70 ms are left for the
        // children; once the budget reaches zero the rest are not waited for, and false is
        // returned.
        nanos = joinNanos1(nanos);

        for (Sync child : children) {
            if (nanos <= 0)
                break;
            nanos = joinNanos(child, nanos);
        }

        return nanos > 0;
    }

    @Override
    public boolean isDone() {
        // Done only when this job and every child report done.
        if (!done)
            return false;

        for (Sync child : children) {
            if (!child.isDone())
                return false;
        }

        return true;
    }

    @Override
    public void addChild(Syncer sync) {
        assert sync != this;
        children.add((Sync) sync);
    }

    protected Collection<Sync> getChildren() {
        return children;
    }
}
