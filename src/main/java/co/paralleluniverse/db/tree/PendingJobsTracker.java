/*
 * Counts scheduler jobs that are in flight so that a caller can wait for all of them to finish.
 * start adds one to the counter and done takes one away. In debug mode, each counted job is also
 * stored in one of two sets, and assertions check that no job is started twice or finished without
 * being started. joinAllPendingOperations then joins the syncer of each job in the general set.
 * Outside debug mode, done wakes waiters on a condition synchronizer when the count reaches zero.
 * joinAllPendingOperations blocks on that synchronizer until it does.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.ConcurrentSet;
import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.strands.SimpleConditionSynchronizer;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import jsr166e.ConcurrentHashMapV8;

public class PendingJobsTracker {
    private static final boolean TRACK_PENDING = Debug.isDebug();
    /**
     * This set and the next exist only in debug mode and are null otherwise; propagate jobs go in
     * the second set, wrapped by Objects.identity.
     */
    final Set<Scheduler.Job> pendingJobs = TRACK_PENDING ? (Set) ConcurrentSet.make(new ConcurrentHashMapV8<>()) : null;
    final Set<Object> pendingPropagates = TRACK_PENDING ? (Set) ConcurrentSet.make(new ConcurrentHashMapV8<>()) : null;
    final AtomicLong pendingCount = new AtomicLong();
    /**
     * Exists only outside debug mode, so in debug mode done never signals and the join method
     * never waits on it.
     */
    final SimpleConditionSynchronizer pendingConditional = TRACK_PENDING ? null : new SimpleConditionSynchronizer();

    void start(Scheduler.Job<?> job) {
        // A job that will descend again is not counted or recorded here.
        if (!job.shouldDescendAgain()) {
            this.pendingCount.incrementAndGet();
            if (TRACK_PENDING) {
                boolean res = true;
                if (!(job instanceof ConcurrentScheduler.PropagateJob))
                    res = this.pendingJobs.add(job);
                else
                    res = this.pendingPropagates.add(Objects.identity(job));
                assert res : "already contained job " + job;
            }

        }
    }

    void done(Scheduler.Job<?> job) {
        long count = this.pendingCount.decrementAndGet();

        // A done call with no matching start drives the count below zero and trips this assertion.
        assert count >= 0L : "count = " + count;
        if (TRACK_PENDING) {
            boolean res = true;
            if (!(job instanceof ConcurrentScheduler.PropagateJob)) {
                res = this.pendingJobs.remove(job);
            } else
                res = this.pendingPropagates.remove(Objects.identity(job));
            assert res : "did not contain job " + job;
        } else if (count == 0L)
            this.pendingConditional.signalAll();
    }

    long numPending() {
        return this.pendingCount.get();
    }

    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution {
        if (TRACK_PENDING) {
            // join every tracked job, rethrowing the first failure after all have been joined
            RuntimeException exception = null;
            for (Iterator i = this.pendingJobs.iterator(); i.hasNext(); ) {
                Scheduler.Job job = (Scheduler.Job) i.next();
                try {
                    Object s = job.getSyncer();
                    if ((s instanceof co.paralleluniverse.db.api.Sync))
                        ((co.paralleluniverse.db.api.Sync) s).join();
                    else
                        ((co.paralleluniverse.db.quasar.Sync) s).join();
                } catch (RuntimeException e) {
                    if (exception == null)
                        exception = e;
                }
                // The joined job is removed while iterating, which the concurrent set allows, so a
                // later call skips it.
                this.pendingJobs.remove(job);
            }
            if (exception != null)
                throw exception;
        } else {
            // wait until the pending count drops to zero
            this.pendingConditional.register();
            int i = 0;
            try {
                while (this.pendingCount.get() > 0L) {
                    this.pendingConditional.await(i++);
                }
            } finally {
                this.pendingConditional.unregister();
            }
        }
    }

    public String toString() {
        return "pending: " + this.pendingCount.get() + " jobs: " + this.pendingJobs + " propagates: " + this.pendingPropagates;
    }
}
