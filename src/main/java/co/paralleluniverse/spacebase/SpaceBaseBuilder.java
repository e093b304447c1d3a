/*
 * Builds a SpaceBaseImpl around the RTree that the base builder creates. The sync factory it
 * supplies creates a new SimpleSync on each call. self returns this, so the generic base builder's
 * chained setters return this type.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.AbstractDBase;
import co.paralleluniverse.db.tree.SimpleSync;
import co.paralleluniverse.db.tree.SyncFactory;

/**
 * A builder for a {@link SpaceBase}.
 *
 */
public class SpaceBaseBuilder extends AbstractSpaceBaseBuilder<SpaceBaseBuilder> {

    public <T> SpaceBase<T> build(String name) {
        return new SpaceBaseImpl<Object, T>((RTree) super.buildTree(name));
    }

    @Override
    protected SyncFactory<?> getSyncFactory() {
        return new SyncFactory<SimpleSync>() {
            @Override
            public SimpleSync createSync() {
                return new SimpleSync();
            }
        };
    }

    @Override
    protected SpaceBaseBuilder self() {
        return this;
    }

    /**
     * Returns a wrapper {@link SpaceBase} around an existing tree.
     */
    public static <T> SpaceBase<T> from(Object sb) {
        // Throws ClassCastException if sb is not an AbstractDBase or its tree is not an RTree.
        return new SpaceBaseImpl<Object, T>((RTree) ((AbstractDBase) sb).getTree());
    }
}
