/*
 * Matches elements whose bounds lie entirely inside the query box. A container disjoint from the
 * box gives NONE, one wholly inside it gives ALL, and a partial overlap gives SOME.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.SpatialQuery;

public class ContainedQuery<T> extends AABBoundedQuery<T> implements FastSpatialQuery<T> {
    public ContainedQuery(AABB aabb) {
        super(aabb);
    }

    @Override
    public final SpatialQuery.Result queryContainer(AABB aabb1) {
        if (!aabb1.intersects(aabb))
            return SpatialQuery.Result.NONE;
        if (aabb.contains(aabb1))
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.SOME;
    }

    @Override
    public final SpatialQuery.Result queryContainer(IndexedAABB aabbs, int index) {
        if (!aabbs.intersects(index, aabb))
            return SpatialQuery.Result.NONE;
        // The indexed form asks whether entry index is contained in the query box, which mirrors
        // aabb.contains(aabb1) in the overload above.
        if (aabbs.contained(index, aabb))
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.SOME;
    }

    @Override
    public boolean queryElement(AABB aabb1, T elem) {
        return aabb.contains(aabb1);
    }

    @Override
    public String toString() {
        return super.toString() + " - CONTAINED QUERY: " + aabb;
    }
}
