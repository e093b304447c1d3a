package co.paralleluniverse.spacebase;

/**
 * A query that has a finite bounding-box.
 */
public interface BoundedSpatialQuery<T> extends SpatialQuery<T> {
    /**
     * The finite box that encloses every result the query can match.
     */
    AABB getBounds();
}
