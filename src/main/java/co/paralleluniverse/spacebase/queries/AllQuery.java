/*
 * Query that matches everything: both container tests return ALL and the element test returns
 * true, so every element is visited.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.SpatialQuery;

public class AllQuery<T> implements FastSpatialQuery<T> {
    @Override
    public SpatialQuery.Result queryContainer(AABB aabb) {
        return SpatialQuery.Result.ALL;
    }

    @Override
    public SpatialQuery.Result queryContainer(IndexedAABB aabbs, int index) {
        return SpatialQuery.Result.ALL;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " - ALL QUERY";
    }
}
