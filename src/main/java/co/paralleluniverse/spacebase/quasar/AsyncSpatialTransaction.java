/*
 * Adapts a SpatialTransaction into a fiber-blocking call. When the store runs the transaction, the
 * waiting fiber is completed with a StoreUpdater1 that wraps the store's updater, the store and
 * the operation's job.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.StoreUpdater;

abstract class AsyncSpatialTransaction<T> extends AsyncSpaceBaseOp<T, StoreUpdater1<T>, SpatialTransaction<T>> implements SpatialTransaction<T> {
    AsyncSpatialTransaction(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void run(StoreUpdater<T> updater) {
        completed(new CloseableUpdater<T>(updater, base, getAttachment()), fiber);
    }

    /**
     * Forwards insert, update and delete straight to the wrapped StoreUpdater, while the store and
     * job go to TransactionCloseable.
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
