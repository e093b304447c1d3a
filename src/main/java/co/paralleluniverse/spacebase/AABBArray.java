package co.paralleluniverse.spacebase;

/**
 * An indexed collection of AABBs.
 */
interface AABBArray extends Cloneable {
    /**
     * @return the dimensions of this AABBArray.
     */
    int dims();

    /**
     * @return the number of AABBs managed by this AABBArray.
     */
    int length();

    // ------ Access ------
    /**
     * @return the min value of the specified AABB in the input dimension
     *
     * @param i   the index of the specified AABB
     * @param dim the specified dimension
     */
    public double min(int i, int dim);

    /**
     * @return the max value of the specified AABB in the input dimension
     *
     * @param i   the index of the specified AABB
     * @param dim the specified dimension
     */
    double max(int i, int dim);

    /**
     * @param i the index of the specified AABB
     * @return whether the specified AABB is valid.
     */
    boolean isValid(int i);

    // ------ Change ------
    /**
     * Invalidates the specified AABB
     *
     * @param i the index of the specified AABB
     */
    public void clear(int i);

    /**
     * Copies the content of the AABB to the specified index in the AABBArray.
     *
     * @param i    the index of the specified AABB
     * @param aabb the AABB
     */
    public void copy(int i, AABB aabb);

    /**
     * Copies the content of the AABB from the other AABBArray to the specified index in the AABBArray
     *
     * @param i          the index of the specified AABB
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB to be copied in the other AABBArray
     */
    public void copy(int i, AABBArray aabbArray, int otherIndex);

    /**
     * Enlarges the specified AABB of the AABBArray using the given AABB
     *
     * @param i    the index of the specified AABB
     * @param aabb the AABB to use
     */
    public void enlarge(int i, AABB aabb);

    /**
     * Enlarges the specified AABB of the AABBArray using the AABB from the other AABBArray with the other index
     *
     * @param i          the index of the specified AABB
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB to use in the other AABBArray
     */
    public void enlarge(int i, AABBArray aabbArray, int otherIndex);

    /**
     * @return the specified AABB of the AABBArray in a new AABB
     *
     * @param i the index of the specified AABB
     */
    public AABB get(int i);

    /**
     * Sets all array entries to empty
     */
    public void clear();

    /**
     * Copies the specified index of the AABBArray in the given AABB
     *
     * @param i    the index of the specified AABB
     * @param aabb the AABB to overwrite
     */
    public void copyTo(int i, AABB aabb);

    /**
     * Compares the specified AABB of this AABBArray with the given AABB.
     *
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     * @param eps  the tolerance for the content check
     * @return whether the specified AABB has the same content as the given AABB within an error of eps.
     */
    public boolean equals(int i, AABB aabb, double eps);

    /**
     * Compares the specified AABB of this AABBArray with the given AABB using a default error.
     *
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     * @return whether the specified AABB has the same content as the given AABB.
     */
    public boolean equals(int i, AABB aabb);

    /**
     * Compares the specified AABB of this AABBArray with the AABB in the otherAABBArray from the specified otherIndex.
     *
     * @param i          the index of the AABB in this AABBArray
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB in the other AABBArray
     * @param eps        the tolerance for the content check
     * @return whether the specified AABB has the same content as the AABB in the otherAABBArray within an eps error.
     */
    public boolean equals(int i, AABBArray aabbArray, int otherIndex, double eps);

    /**
     * Compares the specified AABB of this AABBArray with the AABB in the otherAABBArray from the specified otherIndex
     * using a default error.
     *
     * @param i          the index of the AABB in this AABBArray
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB in the other AABBArray
     * @return whether the specified AABB has the same content as the AABB in the otherAABBArray.
     */
    public boolean equals(int i, AABBArray aabbArray, int otherIndex);

    /**
     * @return the volume of the specified AABB.
     * @param i the index of the AABB in this AABBArray
     */
    public double volume(int i);

    /**
     * @return the margin of the specified AABB.
     * @param i the index of the AABB in this AABBArray
     */
    public double margin(int i);

    /**
     * @param i   the index of the AABB in this AABBArray
     * @param dim the dimenison to use
     * @return the center value of the specified AABB in the given dimension
     */
    public double center(int i, int dim);

    /**
     * Enlarges the given AABB to contain the specified AABB of this AABBArray
     *
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB that gets enlarged
     */
    public void enlargeTo(int i, AABB aabb);

    /**
     * @return whether the specified AABB contains the given AABB
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     */
    public boolean contains(int i, AABB aabb);

    /**
     * @return whether the specified AABB is contained by given AABB.
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     */
    public boolean contained(int i, AABB aabb);

    /**
     * @return whether the specified AABB contains the AABB from the other AABBArray with the given index.
     * @param i          the index of the AABB in this AABBArray
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB to use in the other AABBArray
     */
    public boolean contains(int i, AABBArray aabbArray, int otherIndex);

    /**
     * @return whether the specified AABB is intersecting the given AABB
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     */
    public boolean intersects(int i, AABB aabb);

    /**
     * @return whether the specified AABB is intersecting the AABB from the other AABBArray with the given index.
     * @param i          the index of the AABB in this AABBArray
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB to use in the other AABBArray
     */
    public boolean intersects(int i, AABBArray aabbArray, int otherIndex);

    /**
     * @return the minimum possible volume of the specified AABB, after enlarging it by the given AABB.
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     */
    public double volumeAfterEnlarge(int i, AABB aabb);

    /**
     * @return the minimum possible volume of the specified AABB, after enlarging it by the given AABB.
     * @param i          the index of the AABB in this AABBArray
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB to use in the other AABBArray
     */
    public double volumeAfterEnlarge(int i, AABBArray aabbArray, int otherIndex);

    /**
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     * @return the overlap volume of the specified AABB with the given AABB.
     */
    public double overlap(int i, AABB aabb);

    /**
     * @return the minimum distance squared from the specified AABB to the given AABB.
     * @param i    the index of the AABB in this AABBArray
     * @param aabb the AABB to use
     */
    public double distanceSquared(int i, AABB aabb);

    /**
     * @return the minimum distance squared between the specified AABB and the AABB from the other AABBArray with the given index.
     * @param i          the index of the AABB in this AABBArray
     * @param aabbArray  the other AABBArray
     * @param otherIndex the index of the AABB to use in the other AABBArray
     */
    public double distanceSquared(int i, AABBArray aabbArray, int otherIndex);

    /**
     * Redeclared here so callers holding only the interface type can clone. Object.clone is
     * protected, and the covariant return type spares a cast.
     */
    AABBArray clone();
}
