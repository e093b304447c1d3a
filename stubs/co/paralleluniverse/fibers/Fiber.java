// Replacement for the outside library class co.paralleluniverse.fibers.Fiber: a fiber backed by its own thread.
package co.paralleluniverse.fibers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class Fiber<V> {
    private static final ThreadLocal<Fiber<?>> current = new ThreadLocal<>();
    private final FutureTask<V> task;
    private final Thread thread;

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
        Thread.yield();
    }
}
