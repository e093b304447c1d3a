/*
 * Adapts a SpatialModifyingVisitor callback into a fiber-blocking result. The visit call completes
 * the waiting fiber with an ElementUpdater1 that wraps the given updater together with the store
 * and the operation's job.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialToken;

abstract class AsyncSpatialModifyingVisitor<T> extends AsyncSpaceBaseOp<T, ElementUpdater1<T>, SpatialModifyingVisitor<T>> implements SpatialModifyingVisitor<T> {
    AsyncSpatialModifyingVisitor(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void visit(ElementUpdater<T> updater) {
        // The updater is handed to the waiting fiber instead of being used here, so the caller
        // makes its changes through the returned wrapper.
        completed(new CloseableUpdater<T>(updater, base, getAttachment()), fiber);
    }

    /**
     * Nothing to do when the visit ends, because visit has already completed the fiber.
     */
    @Override
    public void done() {
    }

    /**
     * Passes each element operation straight to the updater it wraps; the store and job given to
     * the superclass are kept for closing.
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
