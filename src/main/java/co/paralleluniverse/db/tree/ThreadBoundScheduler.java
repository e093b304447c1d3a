/*
 * Runs each propagate job on a thread of the builder's pool and any other job directly in the
 * calling thread. Every job is first given a ThreadBoundTaskExecutor, which holds the job's op
 * descriptors in an unsynchronized FIFO queue and drains them in whichever thread calls its run,
 * then marks the job done. Because the queue is not synchronized, submitting and draining have to
 * stay on the job's own thread. MyTaskAux supplies the spin-wait backoff (busy spin, then yield,
 * then exponentially growing sleeps) and reports how long and how far a spin went. awaitIdle polls
 * the pool until it is drained, and awaitDone shuts the pool down.
 */
package co.paralleluniverse.db.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each propagate job is executed by a thread in a thread pool.
 * 
 * All OpDescriptors of a job are queued and executed by the thread that runs the job's executor.
 * 
 */
public class ThreadBoundScheduler<R, Txn> extends ConcurrentScheduler<R, Txn> {
    /**
     * Iterations per backoff stage in spinAwait: iterations 0–9 spin, 10–19 yield, and from 20 on
     * each sleeps 2^(iteration/10) ms.
     */
    private static final int SPIN_CYCLES = 10;
    private final ThreadPoolExecutor propExecutor;

    public ThreadBoundScheduler(DbStore<R, Txn> store, DbBuilder builder) {
        super(store, builder);
        // Throws ClassCastException unless the builder's executor is a ThreadPoolExecutor; the
        // queue and active-count queries below depend on that type.
        this.propExecutor = (ThreadPoolExecutor) builder.getExecutor();
    }

    @Override
    protected boolean isCompatibleJoinScheduler(Scheduler s) {
        return s instanceof ThreadBoundScheduler;
    }

    @Override
    public int getQueueLength() {
        // Counts only propagate jobs still waiting in the pool, not running jobs or the op
        // descriptors queued inside them.
        return propExecutor.getQueue().size();
    }

    @Override
    public Collection<Object> createCollection() {
        return new ArrayList<Object>();
    }

    @Override
    public void execute(Scheduler.Job<R> job) {
        super.execute(job);
        final Job<R, Txn> concurrentJob = (Job<R, Txn>) job;
        // The executor is attached before either branch runs the job, so the job's run finds it
        // already in place.
        concurrentJob.setInitialExecutor(new ThreadBoundTaskExecutor<>(concurrentJob));
        if (concurrentJob instanceof PropagateJob) {
            // MyRunnable carries this scheduler, so code that holds the pool's runnable can reach
            // it through getScheduler.
            propExecutor.execute(new MyRunnable(this) {
                @Override
                public void run() {
                    concurrentJob.run();
                }
            });
        }
        else
            concurrentJob.run(); // main job should be run in the same thread
    }

    class ThreadBoundTaskExecutor<R, Txn> implements TaskExecutor<R, Txn> {
        private final Job<R, Txn> job;
        /**
         * An ArrayDeque, so there is no locking; it is written by submitTasks and drained by run.
         */
        private final Queue<OpDescriptor<R>> queue = new ArrayDeque<OpDescriptor<R>>();

        public ThreadBoundTaskExecutor(Job<R, Txn> job) {
            this.job = job;
        }

        @Override
        public TaskAux createTaskAux() {
            return new MyTaskAux(this);
        }

        @Override
        public void submitTasks(ConcurrentSchedulerTask<R, Txn> task, Collection<? extends OpDescriptor<R>> ods) {
            // Descriptors are appended in the collection's iteration order and later run in that
            // same FIFO order.
            for (OpDescriptor<R> od : ods) {
                task.record(1, "ThreadBoundScheduler", "doTasks", "enqueing od %s", od);
                queue.add(od);
            }
        }

        @Override
        public void run(ConcurrentSchedulerTask<R, Txn> task) {
            try {
                // The emptiness test is repeated on every pass, so descriptors added to the queue
                // while an earlier one runs are also processed before job.done().
                for (;;) {
                    if (queue.isEmpty())
                        break;
                    OpDescriptor<R> od = queue.poll();
                    assert od != null;
                    task.record(1, "ThreadBoundTaskExecutor", "run", "starting od %s txn: %s", od, job.txn);
                    task.cont(od);
                    task.record(1, "ThreadBoundTaskExecutor", "run", "finished od %s txn: %s", od, job.txn);
                }
                task.record(1, "ThreadBoundTaskExecutor", "run", "finished job %s", job);
                job.done();
            } catch (final Throwable t) {
                task.record(1, "ThreadBoundTaskExecutor", "run", "exception");
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), t);
            }
        }

        @Override
        public boolean isDone() {
            // Completion is reported unconditionally and both internalJoin variants return at once
            // without waiting.
            return true;
        }

        @Override
        public void internalJoin() {
        }

        @Override
        public boolean internalJoin(long timeout, TimeUnit unit) {
            return true;
        }
    }

    private class MyTaskAux extends TaskAux {
        private final ThreadBoundTaskExecutor executor;
        /**
         * -1 means no spin is being timed; it is set at iteration 0 and reset by getSpinTime.
         */
        private long startTime = -1;
        private int iteration;

        public MyTaskAux(ThreadBoundTaskExecutor executor) {
            this.executor = executor;
        }

        @Override
        public void spinAwait(int iteration) {
            this.iteration = iteration;
            // Timing starts only when a new spin begins at iteration 0.
            if (iteration == 0)
                this.startTime = getMonitor().nanoTime();
            try {
                final int cycle = iteration / SPIN_CYCLES;
                switch (cycle) {
                    case 0:
                        break;
                    case 1:
                        Thread.yield();
                        break;
                    default:
                        // Example: iteration 25 gives cycle 2 and a 4 ms sleep, and iteration 80
                        // gives 256 ms; iteration 90 would give 512 ms and fail the assertion when
                        // assertions are enabled.
                        int sleepMillis = 1 << cycle;
                        assert sleepMillis < 500 : " iteration: " + iteration;
                        Thread.sleep(sleepMillis);
                }
            } catch (InterruptedException ex) {
                // retry
            }
        }

        @Override
        public long getSpinTime() {
            // With no spin started since the last call, the result is 0; otherwise it is the time
            // since iteration 0, and the timer is cleared.
            if (startTime == -1)
                return 0;
            long duration = getMonitor().nanoTime() - startTime;
            startTime = -1;
            return duration;
        }

        @Override
        public long getSpinCycles() {
            // This is the last iteration number passed to spinAwait, not a running total across
            // spins.
            return iteration;
        }

        @Override
        public boolean reachedExecutionPoint(int label) {
            // No execution points are tracked: every label counts as reached, resets do nothing
            // and the current point is -1.
            return true;
        }

        @Override
        public void resetExecutionPoint(int label) {
        }

        @Override
        public int getExecutionPoint() {
            return -1;
        }
    }

    @Override
    public void awaitIdle() throws InterruptedException {
        // Always waits at least 100 ms, then polls every 100 ms until the pool has no queued and
        // no active tasks.
        Thread.sleep(100);
        while (!propExecutor.getQueue().isEmpty() || propExecutor.getActiveCount() > 0)
            Thread.sleep(100);
        // Checked only when assertions are enabled.
        assert numPending() == 0 : getPendingJobsTracker().toString();
    }

    @Override
    public void awaitDone(long timeout) throws InterruptedException {
        // shutdown lets queued jobs finish but rejects new ones; the result of awaitTermination is
        // ignored, so this can return after the timeout with jobs still running.
        propExecutor.shutdown();
        propExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    }

    private static abstract class MyRunnable implements Runnable {
        private final Scheduler scheduler;

        public MyRunnable(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        public Scheduler getScheduler() {
            return scheduler;
        }

        @Override
        public abstract void run();
    }
}
