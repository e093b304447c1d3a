/*
 * Matches elements whose bounds equal the query box, using AABB.equals for the element test.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.SpatialQuery;

public class EqualsQuery<T> extends AABBoundedQuery<T> implements FastSpatialQuery<T> {
    public EqualsQuery(AABB aabb) {
        super(aabb);
    }

    @Override
    public final SpatialQuery.Result queryContainer(AABB aabb) {
        // Only containers whose box holds the query box are descended (SOME). The answer is never
        // ALL, since such a container can still hold unequal elements.
        if (aabb.contains(this.aabb))
            return SpatialQuery.Result.SOME;
        return SpatialQuery.Result.NONE;
    }

    @Override
    public final SpatialQuery.Result queryContainer(IndexedAABB aabbs, int index) {
        if (aabbs.contains(index, aabb))
            return SpatialQuery.Result.SOME;
        return SpatialQuery.Result.NONE;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return aabb.equals(this.aabb);
    }

    @Override
    public String toString() {
        return super.toString() + " - EQUALS QUERY: " + aabb;
    }
}
