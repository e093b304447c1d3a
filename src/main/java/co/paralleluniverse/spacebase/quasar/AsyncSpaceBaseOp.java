/*
 * Base for fiber-blocking adapters that turn a SpaceBase callback into a value returned to the
 * calling fiber. The constructor captures the current fiber, so it must run on one. Callbacks
 * complete or fail that fiber. Once the value arrives, run records the job attached to the
 * operation as the store's current block.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.fibers.SuspendExecution;

abstract class AsyncSpaceBaseOp<T, V, Callback> extends FiberAsync<V, Callback, Scheduler.Job<?>, RuntimeException> implements FailureListener {
    final Fiber<?> fiber;
    final SpaceBaseImpl<?, T> base;

    AsyncSpaceBaseOp(SpaceBaseImpl<?, T> base) {
        super(true);
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void failed(Throwable cause) {
        failed(cause, fiber);
    }

    @Override
    public V run() throws RuntimeException, SuspendExecution, InterruptedException {
        V v = super.run();
        base.setCurrentBlock((Scheduler.Job) getAttachment());
        return v;
    }
}
