// Replacement for the outside library class co.paralleluniverse.fibers.FiberAsync: turns a callback into a blocking call on the calling thread; the resumed fiber runs inside the callback until it gives control back.
package co.paralleluniverse.fibers;

import java.util.concurrent.CountDownLatch;

public abstract class FiberAsync<V, Callback, A, E extends Throwable> {
    private final CountDownLatch attached = new CountDownLatch(1);
    private final CountDownLatch completed = new CountDownLatch(1);
    private volatile A attachment;
    private V result;
    private Throwable exception;

    /**
     * This stub ignores immediateExec, unlike Quasar, where it chooses whether the resumed fiber
     * runs on the callback's thread.
     */
    public FiberAsync(boolean immediateExec) {
    }

    protected abstract A requestAsync(Fiber current, Callback callback);

    /**
     * Requests the operation with this object as its callback, then blocks until completed or
     * failed is called, and returns the value or throws the failure.
     */
    @SuppressWarnings("unchecked")
    public V run() throws E, SuspendExecution, InterruptedException {
        final Fiber<?> fiber = Fiber.currentFiber();
        if (fiber != null)
            fiber.handBack(); // waiting again
        try {
            attachment = requestAsync(fiber, (Callback) this);
        } finally {
            attached.countDown();
        }
        completed.await();
        if (exception == null)
            return result;
        if (exception instanceof RuntimeException)
            throw (RuntimeException) exception;
        if (exception instanceof Error)
            throw (Error) exception;
        throw (E) exception;
    }

    /**
     * The value requestAsync returned. A callback may run before requestAsync has returned, so
     * this waits until the value is set.
     */
    protected A getAttachment() {
        boolean interrupted = false;
        while (true) {
            try {
                attached.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        return attachment;
    }

    /**
     * The fiber then runs inside this callback: it returns once the fiber yields, waits again or
     * ends.
     */
    protected void completed(V value, Fiber fiber) {
        final boolean wait = fiber != null && fiber.resumedBy();
        if (finish(value, null)) {
            if (wait)
                fiber.awaitHandBack();
        } else if (wait)
            fiber.handBack();
    }

    protected void failed(Throwable t, Fiber fiber) {
        finish(null, t);
    }

    /**
     * Only the first completion counts. The latch publishes result and exception to run.
     */
    private synchronized boolean finish(V value, Throwable t) {
        if (completed.getCount() == 0)
            return false;
        result = value;
        exception = t;
        completed.countDown();
        return true;
    }
}
