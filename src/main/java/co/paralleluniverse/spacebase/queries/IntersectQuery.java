/*
 * Matches elements whose bounds intersect the query box. Like AABBoundedQuery, the constructor
 * keeps AABB.dup of the box, but it throws NullPointerException rather than
 * IllegalArgumentException for a null box.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.SpatialQuery;

public class IntersectQuery<T> implements FastSpatialQuery<T> {
    private final AABB aabb;

    public IntersectQuery(AABB aabb) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid");
        this.aabb = AABB.dup(aabb);
    }

    @Override
    public final SpatialQuery.Result queryContainer(AABB aabb) {
        if (!aabb.intersects(this.aabb))
            return SpatialQuery.Result.NONE;
        if (this.aabb.contains(aabb))
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.SOME;
    }

    @Override
    public final SpatialQuery.Result queryContainer(IndexedAABB aabbs, int index) {
        if (!aabbs.intersects(index, aabb))
            return SpatialQuery.Result.NONE;
        if (aabbs.contained(index, aabb))
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.SOME;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        // Looser than ContainedQuery's element test: an element [9,12] matches query box [0,10]
        // here but would not match there.
        return aabb.intersects(this.aabb);
    }

    @Override
    public String toString() {
        return super.toString() + " - INTERSECT QUERY: " + aabb;
    }

}
