/*
 * Holds a fixed number of 2D boxes as floats, four per box in the order min0, max0, min1, max1,
 * and also inherits a box from AABB2f that clear() resets. Clearing, copying in and growing go
 * through FloatAABBArrays, which rounds min down and max up so each float box encloses the double
 * box given to it. The remaining queries are generic AABBArrays routines that read entries through
 * min and max. Getters return the stored float widened to double.
 */
package co.paralleluniverse.spacebase;

class FloatAABBArray2 extends AABB2f implements FloatAABBArray {
    /**
     * Entry i owns floats 4*i to 4*i+3; the size of this array fixes how many entries exist.
     */
    private final float[] vals;

    public FloatAABBArray2(int length) {
        vals = new float[4 * length];
        // Sets every entry to NaN through FloatAABBArrays.clear and then resets the inherited box;
        // vals must be assigned first because length() reads its size.
        clear();
    }

    private FloatAABBArray2(float[] vals) {
        // Used only by clone; it skips clearing so the copied entries are kept.
        this.vals = vals;
    }

    @Override
    public FloatAABBArray2 clone() {
        // Copies all entry floats so the clone shares no storage with this array.
        final float[] valsClone = new float[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new FloatAABBArray2(valsClone);
    }

    @Override
    public int length() {
        // Four floats per entry, so an array of 8 floats holds 2 entries.
        return vals.length / 4;
    }

    @Override
    public double min(final int index, final int dim) {
        // The min of entry index in dimension dim sits at 4*index + 2*dim, so index 1, dim 1 reads
        // float 6; the float widens exactly to double.
        return vals[4 * index + 2 * dim];
    }

    @Override
    public void min(final int index, final int dim, final float value) {
        vals[4 * index + 2 * dim] = value;
    }

    @Override
    public double max(final int index, final int dim) {
        // The max follows its min, so index 1, dim 1 reads float 7.
        return vals[4 * index + 2 * dim + 1];
    }

    @Override
    public void max(final int index, final int dim, final float value) {
        vals[4 * index + 2 * dim + 1] = value;
    }

    @Override
    public void clear() {
        // vals is null until the constructor assigns it, so the guard lets clear() run during
        // superclass construction.
        if (vals != null)
            for (int i = 0; i < length(); i++)
                clear(i);
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

    // FloatAABBArrays
    @Override
    public boolean isValid(final int index) {
        // An entry is valid only if no dimension holds NaN and each min is at most its max, so a
        // cleared entry is invalid.
        return FloatAABBArrays.isValid(this, index);
    }

    @Override
    public void clear(final int index) {
        FloatAABBArrays.clear(this, index);
    }

    @Override
    public void copy(final int index, final AABB aabb) {
        // The double bounds are rounded outward to float, min down and max up, so the stored box
        // never ends up smaller than the source.
        FloatAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(final int index, final AABBArray aabbArray, final int fromInd) {
        FloatAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void enlarge(final int index, final AABB aabb) {
        // An entry still holding NaN in dimension 0 takes a plain copy; otherwise each bound grows
        // to cover both boxes.
        FloatAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(final int index, final AABBArray aabbArray, final int ind2) {
        FloatAABBArrays.enlarge(this, index, aabbArray, ind2);
    }

    // AABBArrays
    @Override
    public boolean contained(final int index, final AABB aabb) {
        // Queries from here on use the generic AABBArrays routines, which see entries through the
        // widened min and max.
        return AABBArrays.contained(this, index, aabb);
    }

    @Override
    public double center(final int index, final int dim) {
        return AABBArrays.center(this, index, dim);
    }

    @Override
    public boolean contains(final int index, final AABB aabb) {
        return AABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(final int index, final AABBArray aabbArray, final int ind2) {
        return AABBArrays.contains(this, index, aabbArray, ind2);
    }

    @Override
    public void copyTo(final int index, final AABB aabb) {
        AABBArrays.copyTo(this, index, aabb);
    }

    @Override
    public void enlargeTo(final int index, final AABB aabb) {
        AABBArrays.enlargeTo(this, index, aabb);
    }

    @Override
    public boolean equals(final int index, final AABB aabb, final double eps) {
        return AABBArrays.equals(this, index, aabb, eps);
    }

    @Override
    public boolean equals(final int index, final AABB aabb) {
        return AABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(final int index, final AABBArray aabbArray, final int ind2, final double eps) {
        return AABBArrays.equals(this, index, aabbArray, ind2, eps);
    }

    @Override
    public boolean equals(final int index, final AABBArray aabbArray, final int ind2) {
        return AABBArrays.equals(this, index, aabbArray, ind2);
    }

    @Override
    public AABB get(final int index) {
        return AABBArrays.get(this, index);
    }

    @Override
    public boolean intersects(final int index, final AABB aabb) {
        return AABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(final int index, final AABBArray aabbArray, final int ind2) {
        return AABBArrays.intersects(this, index, aabbArray, ind2);
    }

    @Override
    public double margin(final int index) {
        return AABBArrays.margin(this, index);
    }

    @Override
    public double overlap(final int index, final AABB aabb) {
        return AABBArrays.overlap(this, index, aabb);
    }

    @Override
    public double distanceSquared(final int index, final AABB aabb) {
        return AABBArrays.distanceSquared(this, index, aabb);
    }

    @Override
    public double distanceSquared(final int index, final AABBArray aabbArray, final int ind2) {
        return AABBArrays.distanceSquared(this, index, aabbArray, ind2);
    }

    @Override
    public double volume(final int index) {
        return AABBArrays.volume(this, index);
    }

    @Override
    public double volumeAfterEnlarge(final int index, final AABB aabb) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabb);
    }

    @Override
    public double volumeAfterEnlarge(final int index, final AABBArray aabbArray, final int ind2) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabbArray, ind2);
    }
}
