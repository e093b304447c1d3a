/*
 * Declares an AABB array that keeps an outer bounding box and stores each entry's coordinates as
 * raw ints per dimension. Some operations take an entry or an outside box packed into a single
 * long by getRawAABB, so entries can be tested against it without going back to doubles.
 */
package co.paralleluniverse.spacebase;

interface CompressedAABBArray extends AABBArray {
    boolean isValidBounds();

    double minBound(int dim);

    void minBound(int dim, double min);

    double maxBound(int dim);

    void maxBound(int dim, double max);
    
    boolean boundsContain(AABB other);

    boolean boundsContain(AABBArray other, int i);

    void setBounds(AABB bounds);

    void enlargeBounds(AABB other);

    void enlargeBounds(AABBArray other, int i);

    /**
     * Raw coordinates are addressed by dimension first, then entry index.
     */
    int minRaw(int dim, int i);

    void minRaw(int dim, int i, int min);

    int maxRaw(int dim, int i);

    void maxRaw(int dim, int i, int max);

    void copyRaw(int i, CompressedAABBArray other, int j);

    long getRawAABB(AABB other);

    /**
     * Packs entry i into the same long form that contains, contained and intersects accept.
     */
    long getRawAABB(int i);

    boolean contains(int i, long other);

    boolean contained(int i, long other);

    boolean intersects(int i, long other);

    double volumeAfterEnlarge(int i, long other);

    void fastCopy(CompressedAABBArray other, int i, int j);

    boolean tightFit();
}
