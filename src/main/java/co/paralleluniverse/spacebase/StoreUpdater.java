/*
 * Insert returns a SpatialToken, which update and delete then take to name the entry.
 */
package co.paralleluniverse.spacebase;

public interface StoreUpdater<T> {
    SpatialToken insert(T data, AABB aabb);

    void update(SpatialToken entryId, AABB aabb);

    void delete(SpatialToken entryId);
}
