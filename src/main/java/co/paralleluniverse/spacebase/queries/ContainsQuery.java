/*
 * Matches elements whose bounds contain the query box. The constructor throws NullPointerException
 * for a null box, unlike AABBoundedQuery.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.SpatialQuery;

public class ContainsQuery<T> implements FastSpatialQuery<T> {
    private final AABB aabb;

    public ContainsQuery(AABB aabb) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid");
        this.aabb = AABB.dup(aabb);
    }

    /**
     * Never returns ALL, because a container that holds the box still may hold elements that do
     * not. Example with query box [3,4]: container [0,10] gives SOME and [5,10] gives NONE.
     */
    @Override
    public SpatialQuery.Result queryContainer(AABB aabb) {
        // The parameter shadows the field, so this.aabb is the query box.
        if (aabb.contains(this.aabb))
            return SpatialQuery.Result.SOME;
        return SpatialQuery.Result.NONE;
    }

    @Override
    public SpatialQuery.Result queryContainer(IndexedAABB aabbs, int index) {
        if (aabbs.contains(index, aabb))
            return SpatialQuery.Result.SOME;
        return SpatialQuery.Result.NONE;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return aabb.contains(this.aabb);
    }

    @Override
    public String toString() {
        return super.toString() + " - CONTAIN QUERY: " + aabb;
    }
}
