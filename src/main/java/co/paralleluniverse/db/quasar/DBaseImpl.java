/*
 * Adapts a Tree into a DBase, running work through the tree's scheduler. For each thread it
 * decides whether a submitted job's Sync is returned for later joining or awaited at once. The
 * async flag lives in a thread-local, so setCurrentStrandAsynchronous affects only the calling
 * thread, and perhapsJoin checks it together with the scheduler's transaction state.
 */
package co.paralleluniverse.db.quasar;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.tree.AbstractDBase;
import co.paralleluniverse.db.tree.ConcurrentScheduler;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.quasar.QuasarSync;

import java.io.PrintStream;
import java.util.Collection;

import jsr166e.ForkJoinTask;

public class DBaseImpl<R, T> extends AbstractDBase<R, T> implements DBase<T> {
    private final ThreadLocal<Boolean> async = new ThreadLocal<Boolean>();

    public DBaseImpl(Tree<R, T> tree) {
        super(tree);
    }

    protected ForkJoinScheduler<R, ?> getScheduler() {
        // Casts the tree's scheduler, so this class needs a tree whose scheduler is a
        // ForkJoinScheduler.
        return (ForkJoinScheduler<R, ?>) tree.getScheduler();
    }

    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    @Override
    public boolean isCurrentStrandAsynchronous() {
        return isAsync();
    }

    @Override
    public void setCurrentStrandAsynchronous(boolean value) {
        if (getScheduler() instanceof ForkJoinScheduler)
            async.set(value);
    }

    protected void verifyNotInBlock() {
        if (getScheduler().isInTransaction())
            throw new IllegalStateException("This method may not be called inside a database trnsaction block");
    }

    protected QuasarSync sync() {
        return new QuasarSync();
    }

    protected Sync sync(Scheduler.Job job) {
        // A null job means nothing was scheduled, so callers get the already-completed Sync.
        if (job == null)
            return Sync.DONE;
        return (Sync) job.getSyncer();
    }

    protected boolean isAsync() {
        final Boolean value = async.get();
        // A thread that never called setCurrentStrandAsynchronous reads null here, which counts as
        // synchronous.
        return value != null && value;
    }

    protected void joinSync(Scheduler.Job<R> job) throws SuspendExecution {
        joinSync(sync(job));
    }

    protected void joinSync(Sync sync) throws SuspendExecution {
        try {
            sync.join();
        } catch (InterruptedException ex) {
            // Interruption is rethrown unchecked, so callers of joinSync need not declare
            // InterruptedException.
            throw new RuntimeException(ex);
        }
    }

    protected Sync perhapsJoin(Scheduler.Job<R> job) throws SuspendExecution {
        return perhapsJoin(sync(job));
    }

    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        // Returns the Sync without waiting when inside a transaction, in async mode, or when
        // already running in a fork/join pool. Only in the remaining case does it block and then
        // return DONE.
        if (getScheduler().getCurrentTransactionState() != null)
            return sync;
        if (isAsync() || ForkJoinTask.inForkJoinPool())
            return sync;
        else {
            joinSync(sync);
            return Sync.DONE;
        }
    }

    protected void setCurrentBlock(Scheduler.Job<R> job) {
        super.setCurrentTransaction(job);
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
    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution {
        ((ConcurrentScheduler)tree.getScheduler()).getPendingJobsTracker().joinAllPendingOperations();
    }

    @Override
    public void shutdown() {
        // Shutting down only unregisters the tree's MBeans.
        tree.unregisterMBeans();
    }
}
