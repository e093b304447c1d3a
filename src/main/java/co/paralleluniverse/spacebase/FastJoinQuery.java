/*
 * Join query whose pair tests read boxes from an IndexedAABB at an index, either on both sides or
 * against a plain box.
 */
package co.paralleluniverse.spacebase;

public interface FastJoinQuery<T1, T2> extends SpatialJoinQuery<T1, T2> {
    boolean join(IndexedAABB indexedAABB1, int index1, IndexedAABB indexedAABB2, int index2);

    boolean join(AABB aabb, IndexedAABB indexedAABB, int index);
}
