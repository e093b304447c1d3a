package co.paralleluniverse.spacebase;

import java.util.Set;

/**
 * Visits a collection of elements and associated updaters.
 * Used to serialize an entire spatial tree, either in local or in replication.
 * @param <T> the element type
 */
public interface SpatialSetVisitor<T> {
    /**
     * Elements and their updaters arrive as two separate sets in one call.
     */
    void visit(Set<T> elements, Set<ElementUpdater<T>> updaters);
}
