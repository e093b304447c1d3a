/*
 * Join predicate that accepts everything: every node-level and element-level test returns true, so
 * no pair from the two sides is ever filtered out.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.FastJoinQuery;
import co.paralleluniverse.spacebase.IndexedAABB;

public class AllJoin<T1, T2> implements FastJoinQuery<T1, T2> {
    @Override
    public boolean join(IndexedAABB aabbs1, int index1, IndexedAABB aabbs2, int index2) {
        return true;
    }

    @Override
    public boolean join(AABB aabb, IndexedAABB aabbs, int index) {
        return true;
    }

    @Override
    public boolean join(AABB aabb1, AABB aabb2) {
        return true;
    }

    @Override
    public boolean joinElements(AABB aabb1, T1 a, AABB aabb2, T2 b) {
        return true;
    }

    @Override
    public String toString() {
        // Appends to Object's default class-name-and-hash string.
        return super.toString() + " - ALL JOIN";
    }
}
