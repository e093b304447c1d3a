package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialSetVisitor;

import java.util.Set;

/**
 * A {@link FiberAsync} for the {@link SpatialSetVisitor} callback interface
 */
abstract class FiberAsyncSpatialSetVisitor<T> extends FiberAsync<ResultSet<T>, SpatialSetVisitor<T>, Scheduler.Job<?>, RuntimeException> implements SpatialSetVisitor<T>, FailureListener {
    private final Fiber<?> fiber;
    private final SpaceBaseImpl<?, T> base;

    public FiberAsyncSpatialSetVisitor(SpaceBaseImpl<?, T> base) {
        super(true);
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void visit(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate) {
        // Both sets are handed over with the job attachment so the resulting ResultSet can end
        // the same transaction when it is closed.
        completed(new ResultSet<>(resultReadOnly, resultForUpdate, base, getAttachment()), fiber);
    }

    @Override
    public void failed(Throwable cause) {
        // Failures from the tree are routed to the captured fiber, so the waiting fiber sees the
        // cause instead of blocking forever.
        failed(cause, fiber);
    }
}
