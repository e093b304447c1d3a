/*
 * Implements the DBase operations over a Tree, turning each scheduler job into a Sync handle and
 * deciding whether the caller waits for it. perhapsJoin returns the handle as is inside a
 * transaction, for threads marked asynchronous, or when already running in a fork-join pool;
 * otherwise it blocks until the job completes and returns Sync.DONE. The asynchronous flag is kept
 * per thread.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.fibers.SuspendExecution;

import java.io.PrintStream;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jsr166e.ForkJoinTask;

public class DBaseImpl<R, T> extends AbstractDBase<R, T> implements DBase<T> {
    /**
     * Per-thread flag; unset counts as false, so threads that never call
     * setCurrentThreadAsynchronous run synchronously.
     */
    private final ThreadLocal<Boolean> async = new ThreadLocal<Boolean>();

    public DBaseImpl(Tree<R, T> tree) {
        super(tree);
    }

    @Override
    public void shutdown() {
        tree.unregisterMBeans();
    }

    protected Scheduler<R> getScheduler() {
        return tree.getScheduler();
    }

    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    @Override
    public boolean isCurrentThreadAsynchronous() {
        return isAsync();
    }

    @Override
    public void setCurrentThreadAsynchronous(boolean value) {
        // The flag is only recorded under a ForkJoinScheduler; with any other scheduler the call
        // is ignored and the thread stays synchronous.
        if (getScheduler() instanceof ForkJoinScheduler)
            async.set(value);
    }

    protected SimpleSync sync() {
        return new SimpleSync();
    }

    private Sync sync(Scheduler.Job job) {
        // A null job means nothing was scheduled, so an already completed Sync is returned.
        if (job == null)
            return Sync.DONE;
        Object s = job.getSyncer();
        if (s instanceof Sync)
            return (Sync) s;
        else {
            // Any other syncer must be the fiber-based Sync; it is adapted to the blocking Sync
            // interface here, and a SuspendExecution on a plain thread is treated as impossible.
            final co.paralleluniverse.db.quasar.Sync sq = (co.paralleluniverse.db.quasar.Sync) s;
            return new Sync() {
                @Override
                public void join() throws InterruptedException {
                    try {
                        sq.join();
                    } catch (SuspendExecution e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
                    try {
                        return sq.join(timeout, unit);
                    } catch (SuspendExecution e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                public Void get() throws InterruptedException, ExecutionException {
                    join();
                    return null;
                }

                @Override
                public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    // join reports a timeout by returning false, which is turned into the
                    // TimeoutException that Future.get requires.
                    if (!join(timeout, unit))
                        throw new TimeoutException();
                    return null;
                }

                @Override
                public boolean isDone() {
                    return sq.isDone();
                }

                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    // Pending jobs cannot be cancelled through this adapter.
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }
            };
        }
    }

    protected boolean isAsync() {
        final Boolean value = async.get();
        return value != null && value;
    }

    protected final void joinSync(Scheduler.Job<R> job) {
        joinSync(sync(job));
    }

    protected final void joinSync(Sync sync) {
        try {
            sync.join();
        } catch (InterruptedException ex) {
            // Interruption is rethrown unchecked, so callers of joinSync see a RuntimeException
            // wrapping the InterruptedException.
            throw new RuntimeException(ex);
        }
    }

    protected Sync perhapsJoin(Scheduler.Job<R> job) {
        final Sync sync = sync(job);

        // Within an open transaction the handle is returned without waiting.
        if (getScheduler().getCurrentTransactionState() != null)
            return sync;

        if (isAsync() || ForkJoinTask.inForkJoinPool())
            return sync;

        // Synchronous caller: block until the job is done, then hand back the completed Sync.
        joinSync(job);
        return Sync.DONE;
    }

    @Override
    public String getName() {
        return tree.getName();
    }

    public Collection<Object> createCollection() {
        return getScheduler().createCollection();
    }

    public int getQueueLength() {
        return tree.getQueueLength();
    }

    public void unregisterMBeans() {
        tree.unregisterMBeans();
    }

    public void prettyPrint(PrintStream out) {
        tree.prettyPrint(out);
    }

    @Override
    public void joinAllPendingOperations() throws InterruptedException {
        // Assumes the tree's scheduler is a ConcurrentScheduler; the cast fails otherwise.
        try {
            ((ConcurrentScheduler) tree.getScheduler()).getPendingJobsTracker().joinAllPendingOperations();
        } catch (SuspendExecution e) {
            throw new AssertionError(e);
        }
    }
}
