/*
 * Handle on one element and its token that can delete it or change its box.
 */
package co.paralleluniverse.spacebase;

public interface ElementUpdater<T> {
    T elem();

    SpatialToken token();

    void delete();

    void update(AABB aabb);
}
