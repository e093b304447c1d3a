/*
 * Public contract of a spatial store. An element is inserted with a bounding box and then
 * addressed through the returned SpatialToken. Updates, deletes, queries, transactions and joins
 * return a Sync for the pending work. Overloads differ by visitor kind: plain, set or modifying.
 * Joins pair elements within one store or across two stores, optionally limited by a bounding
 * query. Several DBase members are redeclared unchanged.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.db.tree.DBase;

import java.util.Collection;

/**
 *
 * @param <T> The common superclass of all {@code T}s contained in this space-base,  i.e. the class of all {@code T}s associated with tokens.
 */
public interface SpaceBase<T> extends DBase<T> {
    @Override
    String getName();

    @Override
    void setCurrentThreadAsynchronous(boolean async);

    @Override
    boolean isCurrentThreadAsynchronous();

    @Override
    void joinAllPendingOperations() throws InterruptedException;

    /**
     * In SpaceBaseImpl this blocks until the tree has counted its elements.
     */
    int size();

    boolean contains(SpatialToken token);

    ElementAndBounds<T> getElement(SpatialToken token);

    /**
     * In SpaceBaseImpl this and every Sync-returning method below wait for completion. The
     * exceptions are calls made inside a transaction, from a thread marked asynchronous, or from a
     * fork-join pool, which return at once.
     */
    SpatialToken insert(T obj, AABB aabb);

    Sync update(SpatialToken token, AABB aabb);

    Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor);

    Sync delete(SpatialToken token);

    SpatialToken find(T obj, AABB aabb);

    Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor);

    Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor);

    Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor);

    Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor);

    /**
     * Takes separate queries for elements only read and elements to update, plus an atomic flag,
     * and delivers results to one set visitor.
     */
    Sync queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor);

    Sync transaction(SpatialTransaction<? super T> transaction);

    Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor);

    Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor);

    Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor);

    /**
     * In Join, the bounding query prunes both sides of every node pair before the join query's box
     * test runs.
     */
    Sync join(SpatialQuery<Object> boundingQuery, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor);

    <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor);

    <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> boundingQuery, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor);

    Collection<Object> createCollection();
}
