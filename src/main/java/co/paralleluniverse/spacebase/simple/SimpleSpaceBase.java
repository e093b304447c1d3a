package co.paralleluniverse.spacebase.simple;

import co.paralleluniverse.common.util.Pair;
import co.paralleluniverse.db.api.DbExecutors;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpaceBaseBuilder;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.util.Collection;
import java.util.Collections;

/**
 * A simplified {@link SpaceBase} that automatically creates result collections and waits for operations to complete instead of returning futures.
 *
 * @see SpaceBase
 */
public class SimpleSpaceBase<T> {
    /**
     * Selects the kind of executor the SpaceBase is built with.
     */
    public enum ExecutionMode {
        /**
         * Indicates that the SpaceBase uses a concurrent executor.
         */
        CONCURRENT,
        /**
         * Indicates that the SpaceBase uses a parallel executor.
         */
        PARALLEL
    }

    /**
     * Static and package-visible so this class and SimpleSpaceBaseWithExpiration can build the
     * base inside a this(...) call. A null mode throws NullPointerException at the switch, and the
     * default branch only fires for a constant not listed here.
     */
    static SpaceBase buildSpaceBase(String name, int dims, ExecutionMode mode, int parallelism) {
        final SpaceBaseBuilder builder = new SpaceBaseBuilder();
        builder.setDimensions(dims);

        switch (mode) {
            case CONCURRENT:
                builder.setExecutor(DbExecutors.concurrent(parallelism));
                break;
            case PARALLEL:
                builder.setExecutor(DbExecutors.parallel(parallelism));
                break;
            default:
                throw new IllegalArgumentException("Unrecognized execution mode: " + mode);
        }
        return builder.build(name);
    }
    /**
     * Every operation delegates to base. Those returning futures are joined, so callers block
     * until completion.
     */
    private final SpaceBase<T> base;

    /**
     * Creates a new SimpleSpaceBase
     *
     * @param name        the name of this space base.
     * @param dims        the number of dimensions.
     * @param mode        the kind of executor to use.
     * @param parallelism the desired level of parallelism. 
     */
    public SimpleSpaceBase(String name, int dims, ExecutionMode mode, int parallelism) {
        this(buildSpaceBase(name, dims, mode, parallelism));
    }

    /**
     * Creates a new SimpleSpaceBase from an existing {@link SpaceBase}
     */
    public SimpleSpaceBase(SpaceBase<T> base) {
        this.base = base;
    }

    public SpaceBase<T> getSpaceBase() {
        return base;
    }

    public boolean contains(SpatialToken token) {
        return base.contains(token);
    }

    /**
     * insert, contains, size, getElement and find return the base's result without joining. Only
     * update, delete, query and the joins wait.
     */
    public SpatialToken insert(T elem, AABB aabb) {
        return base.insert(elem, aabb);
    }

    public int size() {
        return base.size();
    }

    public void update(SpatialToken token, AABB newAABB) {
        try {
            // Waits for completion. An interruption is rethrown as an unchecked RuntimeException
            // wrapping it.
            base.update(token, newAABB).join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void delete(SpatialToken token) {
        try {
            base.delete(token).join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String getName() {
        return base.getName();
    }

    public ElementAndBounds<T> getElement(SpatialToken token) {
        return base.getElement(token);
    }

    public SpatialToken find(T elem, AABB aabb) {
        return base.find(elem, aabb);
    }

    /**
     * Returns the set of elements satisfying the spatial query. The query's element class must be compatible with {@code T}.
     *
     * @param query the spatial query.
     * @return the set of elements satisfying the spatial query.
     */
    public Collection<T> query(SpatialQuery<? super T> query) {
        try {
            // Unchecked cast of the base's collection. It is filled while join() blocks, then
            // handed out only as a read-only view.
            final Collection<T> resultSet = (Collection<T>)base.createCollection();
            base.query(query, new SpatialVisitor<T>() {
                @Override
                public void visit(T elem, SpatialToken token) {
                    resultSet.add(elem);
                }

                @Override
                public void done() {
                }
            }).join();
            return Collections.unmodifiableCollection(resultSet);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the set of pairs of elements in this SimpleSpaceBase that satisfy the given join query condition, where the pairs of elements are both from this SimpleSpaceBase.
     *
     * @param joinQuery the join condition
     * @return the set of pairs of elements in this SimpleSpaceBase that satisfy the given join query condition, where the pairs of elements are both from this SimpleSpaceBase.
     */
    public Collection<Pair<T, T>> join(SpatialJoinQuery<? super T, ? super T> joinQuery) {
        try {
            // Raw cast, so the collection can hold pairs.
            final Collection<Pair<T, T>> resultSet = (Collection)base.createCollection();
            base.join(joinQuery, new SpatialJoinVisitor<T, T>() {
                @Override
                public void visit(T elem1, SpatialToken token1, T elem2, SpatialToken token2) {
                    resultSet.add(new Pair<>(elem1, elem2));
                }
            }).join();
            return Collections.unmodifiableCollection(resultSet);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The same as {@code join(joinQuery)}, but only includes pairs of elements within the given region.
     *
     * @param region    a query representing the region
     * @param joinQuery the join condition
     * @return the set of pairs of elements in this SpaceBase that satisfy the given join query condition and that are within the given region, where the pairs of elements are both from this SpaceBase.
     */
    public Collection<Pair<T, T>> join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> joinQuery) {
        try {
            final Collection<Pair<T, T>> resultSet = (Collection)base.createCollection();
            // Here the region comes first in the arguments. The two-base forms below pass the
            // other base before the region.
            base.join(region, joinQuery, new SpatialJoinVisitor<T, T>() {
                @Override
                public void visit(T elem1, SpatialToken token1, T elem2, SpatialToken token2) {
                    resultSet.add(new Pair<>(elem1, elem2));
                }
            }).join();
            return Collections.unmodifiableCollection(resultSet);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the set of pairs of elements that satisfy the join query's {@code query} method, where the elements are from
     * {@code this} and the given {@code SpaceBase}.
     *
     * @param other     the other SpaceBase
     * @param joinQuery the join condition
     * @return the set of pairs of elements that satisfy the join query's {@code query} method, where the elements are from
     *         {@code this} and the given {@code SpaceBase}.
     */
    public <T2> Collection<Pair<T, T2>> join(SimpleSpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> joinQuery) {
        try {
            final Collection<Pair<T, T2>> resultSet = (Collection)base.createCollection();
            base.join(other.getSpaceBase(), joinQuery, new SpatialJoinVisitor<T, T2>() {
                @Override
                public void visit(T elem1, SpatialToken token1, T2 elem2, SpatialToken token2) {
                    resultSet.add(new Pair<>(elem1, elem2));
                }
            }).join();
            return Collections.unmodifiableCollection(resultSet);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The same as {@code join(other, joinQuery)}, but only includes pairs of elements within the given region.
     *
     * @param region    a query representing the region
     * @param other     the other SpaceBase
     * @param joinQuery the join condition
     * @return the set of pairs of elements that satisfy the join query's {@code query} method and that are within the given region, where the elements are from
     *         {@code this} and the given {@code SpaceBase}.
     */
    public <T2> Collection<Pair<T, T2>> join(SpatialQuery<Object> region, SimpleSpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> joinQuery) {
        try {
            final Collection<Pair<T, T2>> resultSet = (Collection)base.createCollection();
            base.join(other.getSpaceBase(), region, joinQuery, new SpatialJoinVisitor<T, T2>() {
                @Override
                public void visit(T elem1, SpatialToken token1, T2 elem2, SpatialToken token2) {
                    resultSet.add(new Pair<>(elem1, elem2));
                }
            }).join();
            return Collections.unmodifiableCollection(resultSet);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
