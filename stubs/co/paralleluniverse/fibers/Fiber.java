// Replacement for the outside library class co.paralleluniverse.fibers.Fiber: a fiber backed by its own thread.
package co.paralleluniverse.fibers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

public class Fiber<V> {
    private static final ThreadLocal<Fiber<?>> current = new ThreadLocal<>();
    private final FutureTask<V> task;
    private final Thread thread;
    /**
     * Callback threads that resumed this fiber and wait until it gives control back.
     */
    private final Semaphore resumers = new Semaphore(0);
    private final Semaphore handedBack = new Semaphore(0);

    /**
     * Each fiber here runs on its own platform thread, unlike Quasar, which runs fibers as
     * continuations on a scheduler's pool.
     */
    public Fiber(Callable<V> target) {
        this.task = new FutureTask<V>(target);
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                current.set(Fiber.this);
                try {
                    task.run();
                } finally {
                    current.remove();
                    handBack();
                }
            }
        });
    }

    public Fiber<V> start() {
        thread.start();
        return this;
    }

    /**
     * Waits for the fiber to finish; a failure is rethrown as ExecutionException.
     */
    public V join() throws ExecutionException, InterruptedException {
        return task.get();
    }

    /**
     * The fiber running on the current thread, or null on a plain thread.
     */
    public static Fiber<?> currentFiber() {
        return current.get();
    }

    public static void yield() throws SuspendExecution {
        final Fiber<?> fiber = currentFiber();
        if (fiber != null)
            fiber.handBack();
        Thread.yield();
    }

    /**
     * A fiber resumed by a callback runs inside it: the callback's thread registers before it
     * resumes the fiber, then waits in awaitHandBack until the fiber yields, waits again or ends.
     * False on the fiber's own thread, which need not wait.
     */
    boolean resumedBy() {
        if (Thread.currentThread() == thread)
            return false;
        resumers.release();
        return true;
    }

    void awaitHandBack() {
        handedBack.acquireUninterruptibly();
    }

    /**
     * Lets the callback threads waiting in awaitHandBack go on.
     */
    void handBack() {
        for (int n; (n = resumers.drainPermits()) > 0;)
            handedBack.release(n);
    }
}
