/*
 * Spatial query that can test a container box read from an IndexedAABB at an index.
 */
package co.paralleluniverse.spacebase;

public interface FastSpatialQuery<T> extends SpatialQuery<T> {
    SpatialQuery.Result queryContainer(IndexedAABB indexedAABB, int index);
}
