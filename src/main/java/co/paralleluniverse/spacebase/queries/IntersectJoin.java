/*
 * Accepts pairs whose boxes intersect, testing nodes and elements the same way.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

public class IntersectJoin<T1, T2> implements FastJoinQuery<T1, T2> {
    @Override
    public boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        return aabbs1.intersects(index1, aabbs2, index2);
    }

    @Override
    public boolean join(AABB aabb, IndexedAABB aabbs, int index) {
        return aabbs.intersects(index, aabb);
    }

    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        // The same instance intersects itself, so it passes without a geometric test.
        if (aabb1 == aabb2)
            return true;
        return aabb1.intersects(aabb2);
    }

    @Override
    public boolean joinElements(AABB aabb1, T1 a, AABB aabb2, T2 b) {
        return join(aabb1, aabb2);
    }

    @Override
    public String toString() {
        return super.toString() + " - INTERSECT JOIN";
    }
}
