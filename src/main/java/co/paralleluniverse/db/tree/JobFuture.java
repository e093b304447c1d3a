/*
 * Adapts a Scheduler.Job to RefFuture by delegating waiting and completion to the job, leaving the
 * rest to subclasses.
 */
package co.paralleluniverse.db.tree;

import java.util.concurrent.TimeUnit;

public abstract class JobFuture<R> extends RefFuture<R> {
    private final Scheduler.Job<?> job;

    public JobFuture(Scheduler.Job job) {
        this.job = job;
    }

    @Override
    public final void join() {
        job.join();
    }

    @Override
    public final boolean isDone() {
        return job.isDone();
    }
    
    @Override
    public final boolean join(long timeout, TimeUnit unit) {
        return job.join(timeout, unit);
    }
}
