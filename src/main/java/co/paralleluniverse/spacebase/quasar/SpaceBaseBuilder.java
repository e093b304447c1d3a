/*
 * Builds fiber-based SpaceBase instances. build fills in the default fiber pool as executor when
 * none was set, has the inherited buildTree construct the tree, and wraps that tree in
 * SpaceBaseImpl. The overload of setExecutor that takes a ThreadPoolExecutor always throws. from
 * wraps the tree of an existing database instead of building a new one.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.AbstractDBase;
import co.paralleluniverse.db.tree.SyncFactory;
import co.paralleluniverse.fibers.DefaultFiberPool;
import co.paralleluniverse.spacebase.AbstractSpaceBaseBuilder;
import co.paralleluniverse.spacebase.RTree;

import java.util.concurrent.ThreadPoolExecutor;

public class SpaceBaseBuilder extends AbstractSpaceBaseBuilder<SpaceBaseBuilder> {
    @Override
    public SpaceBaseBuilder setExecutor(ThreadPoolExecutor executor) {
        throw new IllegalArgumentException("A Quasar based SpaceBase instance must work use a ForkJoinPool");
    }

    @SuppressWarnings("rawtypes")
    public <T> SpaceBase<T> build(String name) {
        // Only fills in the executor when the caller set none; an executor set earlier is kept.
        if (getExecutor() == null)
            setExecutor(DefaultFiberPool.getInstance());
        return new SpaceBaseImpl<>((RTree) super.buildTree(name));
    }

    @Override
    protected SyncFactory<?> getSyncFactory() {
        // Each call returns a new factory, and each createSync call returns a fresh QuasarSync.
        return new SyncFactory<QuasarSync>() {
            @Override
            public QuasarSync createSync() {
                return new QuasarSync();
            }
        };
    }

    @Override
    protected SpaceBaseBuilder self() {
        return this;
    }

    @SuppressWarnings("rawtypes")
    public static <T> SpaceBase<T> from(Object sb) {
        // sb must be an AbstractDBase, otherwise the cast throws ClassCastException; the new
        // wrapper shares that database's tree.
        return new SpaceBaseImpl<>((RTree) ((AbstractDBase) sb).getTree());
    }
}
