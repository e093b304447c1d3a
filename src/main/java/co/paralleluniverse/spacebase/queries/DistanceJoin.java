/*
 * Accepts pairs whose boxes lie within a fixed distance of each other. The test is applied the
 * same way at node level and element level.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

public class DistanceJoin<T1, T2> implements FastJoinQuery<T1, T2> {
    private final double distanceSquared;

    public DistanceJoin(double distance) {
        // Squared once here so every test compares squared distances without a square root; a
        // distance of 3 gives 9. A negative distance squares to the same value, so -3 behaves like
        // 3.
        this.distanceSquared = distance * distance;
    }

    @Override
    public boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        return aabbs1.distanceSquared(index1, aabbs2, index2) <= distanceSquared;
    }

    @Override
    public boolean join(AABB aabb, IndexedAABB aabbs, int index) {
        return aabbs.distanceSquared(index, aabb) <= distanceSquared;
    }

    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        // The same box instance has distance zero, so it passes without computing anything.
        if (aabb1 == aabb2)
            return true;
        return aabb1.distanceSquared(aabb2) <= distanceSquared;
    }

    @Override
    public boolean joinElements(AABB aabb1, T1 a, AABB aabb2, T2 b) {
        return join(aabb1, aabb2);
    }

    @Override
    public String toString() {
        // Prints the square root of the stored value, so a query built with -3 prints 3.0.
        return super.toString() + " - DISTANCE JOIN: " + Math.sqrt(distanceSquared);
    }
}
