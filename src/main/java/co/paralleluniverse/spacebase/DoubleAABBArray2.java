/*
 * Stores a fixed number of 2-D axis-aligned boxes as doubles in one flat array; the object is
 * also, as an AABB2, a single box of its own. Each slot takes four consecutive values: min and max
 * for dimension 0, then min and max for dimension 1. Only the min and max accessors here know this
 * layout. Clearing, copying, enlarging and the validity test go to DoubleAABBArrays, which reads
 * and writes slots back through those accessors, and the other geometric queries go to AABBArrays.
 * A new array starts with every slot cleared.
 */
package co.paralleluniverse.spacebase;

class DoubleAABBArray2 extends AABB2 implements DoubleAABBArray {
    /**
     * Four doubles per slot, so slot i occupies indices 4*i through 4*i+3.
     */
    private final double[] vals;

    public DoubleAABBArray2(int length) {
        // Sizing to length*4 lets length() recover the requested count; clear() then sets every
        // slot's bounds to NaN through clear(int).
        vals = new double[length * 4];
        clear();
    }

    /**
     * Adopts the given array as-is, without copying; only clone calls it, and only after making
     * its own copy.
     */
    private DoubleAABBArray2(double[] vals) {
        this.vals = vals;
    }

    @Override
    public DoubleAABBArray2 clone() {
        // The copied array gives the clone separate storage, so later writes to a slot of either
        // array do not show in the other.
        final double[] valsClone = new double[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new DoubleAABBArray2(valsClone);
    }

    @Override
    public int length() {
        return vals.length / 4;
    }

    @Override
    public double min(int index, int dim) {
        // Example: slot 3, dimension 1 reads vals[14], and its max is at vals[15]; dim must be 0
        // or 1, since dim 2 would land on the next slot's values.
        return vals[4 * index + 2 * dim];
    }

    @Override
    public void min(int index, int dim, double value) {
        vals[4 * index + 2 * dim] = value;
    }

    @Override
    public double max(int index, int dim) {
        return vals[4 * index + 2 * dim + 1];
    }

    @Override
    public void max(int index, int dim, double value) {
        vals[4 * index + 2 * dim + 1] = value;
    }

    @Override
    public void clear() {
        // vals is final and can only be null while a superclass constructor is still running and
        // calls this override; the check skips the slot reset then, and the inherited box is still
        // cleared.
        if (vals != null) {
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        super.clear();
    }

    @Override
    public String toString() {
        // Prints the inherited single box first, then the slots as listed by AABBArrays.
        return super.toString() + " " + AABBArrays.toString(this);
    }

    /////////////// You're not expected to care about what's below, just boilerplate //////////////////////
    @Override
    public boolean isValid(int index) {
        // A slot counts as valid only when every dimension has non-NaN bounds with min <= max, so
        // a cleared slot is invalid.
        return DoubleAABBArrays.isValid(this, index);
    }

    @Override
    public void clear(int index) {
        DoubleAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        DoubleAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        DoubleAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        // If the slot is invalid, as after clear, the given box is copied in whole instead of
        // merged.
        DoubleAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int ind2) {
        DoubleAABBArrays.enlarge(this, index, aabbArray, ind2);
    }

    @Override
    public boolean contained(int index, AABB aabb) {
        return AABBArrays.contained(this, index, aabb);
    }

    @Override
    public double center(int index, int dim) {
        return AABBArrays.center(this, index, dim);
    }

    @Override
    public boolean contains(int index, AABB aabb) {
        return AABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.contains(this, index, aabbArray, ind2);
    }

    @Override
    public void copyTo(int index, AABB aabb) {
        AABBArrays.copyTo(this, index, aabb);
    }

    @Override
    public void enlargeTo(int index, AABB aabb) {
        AABBArrays.enlargeTo(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABB o, double eps) {
        return AABBArrays.equals(this, index, o, eps);
    }

    @Override
    public boolean equals(int index, AABB aabb) {
        return AABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABBArray a, int ind2, double eps) {
        return AABBArrays.equals(this, index, a, ind2, eps);
    }

    @Override
    public boolean equals(int index, AABBArray a, int ind2) {
        return AABBArrays.equals(this, index, a, ind2);
    }

    @Override
    public AABB get(int index) {
        return AABBArrays.get(this, index);
    }

    @Override
    public boolean intersects(int index, AABB aabb) {
        return AABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.intersects(this, index, aabbArray, ind2);
    }

    @Override
    public double margin(int index) {
        return AABBArrays.margin(this, index);
    }

    @Override
    public double overlap(int index, AABB aabb) {
        return AABBArrays.overlap(this, index, aabb);
    }

    @Override
    public double distanceSquared(int index, AABB aabb) {
        return AABBArrays.distanceSquared(this, index, aabb);
    }

    @Override
    public double distanceSquared(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.distanceSquared(this, index, aabbArray, ind2);
    }

    @Override
    public double volume(int index) {
        return AABBArrays.volume(this, index);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABB aabb) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabb);
    }

    @Override
    public double volumeAfterEnlarge(int index, AABBArray aabbArray, int ind2) {
        return AABBArrays.volumeAfterEnlarge(this, index, aabbArray, ind2);
    }
}
