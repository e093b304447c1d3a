/*
 * Combines the fast and bounded spatial query contracts without adding members.
 */
package co.paralleluniverse.spacebase;

public interface FastBoundedQuery<T> extends FastSpatialQuery<T>, BoundedSpatialQuery<T> {
}
