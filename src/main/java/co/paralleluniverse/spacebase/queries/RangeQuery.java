package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastSpatialQuery;
import co.paralleluniverse.spacebase.IndexedAABB;
import co.paralleluniverse.spacebase.SpatialQuery;

/**
 * A spatial query for all elements within a given distance from the query's AABB.
 * Its {@link #queryContainer(AABB) queryContainer} methods do not allocate any objects, which makes it very good GC-wise.
 */
public class RangeQuery<T> implements FastSpatialQuery<T> {
    private final AABB aabb;
    /**
     * Stored squared so comparisons avoid sqrt. A negative range acts like its absolute value.
     */
    private final double rangeSquared;

    /**
     * Creates a new spatial query for a region given by an axis-aligned bounding box.
     *
     * @param aabb  The bounding region for this query.
     * @param range The maximum distance from the bounding region.
     */
    public RangeQuery(AABB aabb, double range) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid: " + aabb);
        this.aabb = AABB.dup(aabb);
        this.rangeSquared = range * range;
    }

    @Override
    public final SpatialQuery.Result queryContainer(AABB aabb) {
        // Returns NONE if even the nearest point of the container is beyond range. Returns ALL if
        // even its farthest point is within range. Otherwise returns SOME.
        if (aabb.distanceSquared(this.aabb) > rangeSquared)
            return SpatialQuery.Result.NONE;
        if (maxDistanceSquared(this.aabb, aabb) <= rangeSquared)
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.SOME;
    }

    @Override
    public final SpatialQuery.Result queryContainer(IndexedAABB aabbs, int index) {
        // Same test as above, applied to the entry at index in aabbs.
        if (aabbs.distanceSquared(index, aabb) > rangeSquared)
            return SpatialQuery.Result.NONE;
        if (maxDistanceSquared(aabb, aabbs, index) <= rangeSquared)
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.SOME;
    }

    @Override
    public boolean queryElement(AABB aabb, T elem) {
        // The element's box only has to come within range of the query box. A distance exactly
        // equal to the range counts.
        return aabb.distanceSquared(this.aabb) <= rangeSquared;
    }

    @Override
    public String toString() {
        // Prints the square root, so the range shows as its absolute value.
        return super.toString() + " - RANGE QUERY: " + aabb + " - " + Math.sqrt(rangeSquared);
    }

    /**
     * Distance from aabb1 to the farthest point of aabb2: the per-axis overhangs, squared and
     * summed. Only aabb1.dims() axes are read.
     */
    public double maxDistanceSquared(AABB aabb1, AABB aabb2) {
        double distanceSquared = 0.0;
        for (int d = 0; d < aabb1.dims(); d++) {
            double axisDistance = maxDistance(aabb1.min(d), aabb1.max(d), aabb2.min(d), aabb2.max(d));
            distanceSquared += axisDistance * axisDistance;
        }
        return distanceSquared;
    }

    public double maxDistanceSquared(AABB aabb1, IndexedAABB aabbs, int index) {
        double distanceSquared = 0.0;
        for (int d = 0; d < aabb1.dims(); d++) {
            double axisDistance = maxDistance(aabb1.min(d), aabb1.max(d), aabbs.min(index, d), aabbs.max(index, d));
            distanceSquared += axisDistance * axisDistance;
        }
        return distanceSquared;
    }

    /**
     * How far [b2_lb, b2_ub] reaches past [b1_lb, b1_ub] on either side, or 0 if contained. For
     * example, b1 = [0,10] and b2 = [-3,12] overhang by 2 above and 3 below, giving 3.
     */
    static double maxDistance(double b1_lb, double b1_ub, double b2_lb, double b2_ub) {
        double d = 0;
        if (b2_ub > b1_ub)
            d = b2_ub - b1_ub;
        if (b2_lb < b1_lb)
            d = max(d, b1_lb - b2_lb);
        return d;
    }

    private static double min(double a, double b) {
        return a <= b ? a : b;
    }

    private static double max(double a, double b) {
        return a >= b ? a : b;
    }
}
