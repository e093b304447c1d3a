/*
 * Adapts a SimpleSync to RefFuture's Sync methods: join and isDone delegate to it, and an
 * InterruptedException from a join is rethrown wrapped in a RuntimeException, so callers never see
 * a checked exception.
 */
package co.paralleluniverse.db.tree;

import java.util.concurrent.TimeUnit;

public abstract class SimpleSyncRefFuture<R> extends RefFuture<R> {
    private final SimpleSync sync;

    public SimpleSyncRefFuture(SimpleSync sync) {
        this.sync = sync;
    }
/////////// Sync ///////////////////////////////////
    @Override
    public final void join() {
        try {
            sync.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public final boolean isDone() {
        return sync.isDone();
    }

    @Override
    public final boolean join(long timeout, TimeUnit unit) {
        try {
            return sync.join(timeout, unit);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
    /////////// Sync ///////////////////////////////////
}
