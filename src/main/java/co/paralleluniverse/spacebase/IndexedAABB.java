/*
 * Declares per-entry queries over a set of boxes addressed by index: the dimension count, the
 * coordinates, and comparisons of one entry against an AABB or against entry ind2 of another
 * IndexedAABB.
 */
package co.paralleluniverse.spacebase;

public interface IndexedAABB {
    int dims();
    double min(int index, int dim);
    double max(int index, int dim);
    boolean equals(int index, AABB o, double eps);
    boolean equals(int index, AABB o);
    boolean contains(int index, AABB o);
    boolean contained(int index, AABB o);
    boolean contains(int index, IndexedAABB a, int ind2);
    boolean intersects(int index, AABB o);
    boolean intersects(int index, IndexedAABB a, int ind2);
    double distanceSquared(int index, AABB o);
    double distanceSquared(int index, IndexedAABB a, int ind2);
}
