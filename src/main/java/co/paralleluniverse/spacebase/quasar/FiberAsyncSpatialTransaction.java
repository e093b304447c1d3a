/*
 * Turns a SpaceBase store transaction callback into a blocking step for a Quasar fiber. The fiber
 * that builds the object is captured. When the store invokes run with its updater, that fiber is
 * resumed holding a closeable wrapper instead of the raw updater. Insert, update and delete calls
 * on the wrapper go straight to the store's updater, while the TransactionCloseable base keeps the
 * scheduler job so the transaction lasts until close.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.FiberAsync;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.StoreUpdater;

/**
 * A {@link FiberAsync} for the {@link SpatialTransaction} callback interface
 */
abstract class FiberAsyncSpatialTransaction<T> extends FiberAsync<StoreUpdater1<T>, SpatialTransaction<T>, Scheduler.Job<?>, RuntimeException> implements SpatialTransaction<T> {
    /**
     * Recorded at construction so that run, which the store calls, can resume the waiting fiber.
     */
    private final Fiber<?> fiber;
    private final SpaceBaseImpl<?, T> base;

    /**
     * Like the visitor variants, this must run on a fiber; the assert catches a null current fiber
     * only when assertions are on.
     */
    public FiberAsyncSpatialTransaction(SpaceBaseImpl<?, T> base) {
        super(true);
        this.fiber = Fiber.currentFiber();
        assert fiber != null;
        this.base = base;
    }

    @Override
    public void run(StoreUpdater<T> updater) {
        // The closeable wrapper carries the job, so the fiber holds the transaction open until it
        // closes the updater.
        completed(new CloseableUpdater<>(updater, base, getAttachment()), fiber);
    }

    /**
     * Each method passes its arguments unchanged to the wrapped updater and returns its result,
     * such as the token from insert.
     */
    private static class CloseableUpdater<T> extends TransactionCloseable implements StoreUpdater1<T> {

        private final StoreUpdater<T> updater;

        CloseableUpdater(StoreUpdater<T> updater, SpaceBaseImpl<?, T> base, Scheduler.Job<?> job) {
            super(base, job);
            this.updater = updater;
        }

        @Override
        public SpatialToken insert(T elem, AABB aabb) {
            return updater.insert(elem, aabb);
        }

        @Override
        public void update(SpatialToken token, AABB newAABB) {
            updater.update(token, newAABB);
        }

        @Override
        public void delete(SpatialToken token) {
            updater.delete(token);
        }


    }
}
