/*
 * Bridges SpaceBase's callback-style modifying visitor to a blocking call on a Quasar fiber. The
 * fiber that constructs the visitor is recorded, and when the store calls visit with an updater,
 * that fiber is resumed with the updater wrapped so it can be closed. Subclasses must supply the
 * request that registers this visitor with the store. The wrapper forwards element reads and edits
 * to the store's updater, while its TransactionCloseable base keeps the scheduler job.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialToken;

/**
 * A {@link FiberAsync} for the {@link SpatialModifyingVisitor} callback interface
 */
abstract class FiberAsyncSpatialModifyingVisitor<T> extends FiberAsync<ElementUpdater1<T>, SpatialModifyingVisitor<T>, Scheduler.Job<?>, RuntimeException> implements SpatialModifyingVisitor<T> {
    /**
     * The fiber captured at construction is the one completed(...) resumes, so the visitor must be
     * built on the fiber that will wait for the result.
     */
    private final Fiber<?> fiber;
    private final SpaceBaseImpl<?, T> base;

    /**
     * Must be called from inside a fiber: currentFiber() gives null otherwise, and the assert
     * trips when assertions are enabled.
     */
    public FiberAsyncSpatialModifyingVisitor(SpaceBaseImpl<?, T> base) {
        super(true);
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void visit(ElementUpdater<T> updater) {
        // The job attachment travels into the wrapper so that closing the updater releases the
        // same lock or transaction this async was bound to.
        completed(new CloseableUpdater<>(updater, base, getAttachment()), fiber);
    }

    /**
     * Completion comes only from visit, so nothing is resumed here.
     */
    @Override
    public void done() {
    }

    /**
     * Forwards each element operation unchanged to the wrapped updater; the TransactionCloseable
     * superclass holds the base and job that closing releases.
     */
    private static class CloseableUpdater<T> extends TransactionCloseable implements ElementUpdater1<T> {
        private final ElementUpdater<T> updater;

        public CloseableUpdater(ElementUpdater<T> updater, SpaceBaseImpl<?, T> base, Scheduler.Job<?> job) {
            super(base, job);
            this.updater = updater;
        }

        @Override
        public T elem() {
            return updater.elem();
        }

        @Override
        public SpatialToken token() {
            return updater.token();
        }

        @Override
        public void delete() {
            updater.delete();
        }

        @Override
        public void update(AABB newAABB) {
            updater.update(newAABB);
        }
    }
}
