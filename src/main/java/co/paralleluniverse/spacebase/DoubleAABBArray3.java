/*
 * Stores a fixed number of 3-D axis-aligned boxes as doubles in one flat array; the object is
 * also, as an AABB3, a single box of its own. Each slot takes six consecutive values: min and max
 * for dimension 0, then for dimension 1, then for dimension 2. Only the min and max accessors here
 * know this layout. Clearing, copying, enlarging and the validity test go to DoubleAABBArrays,
 * which works on slots through those accessors, and the other geometric queries go to AABBArrays.
 * A new array starts with every slot cleared.
 */
package co.paralleluniverse.spacebase;

class DoubleAABBArray3 extends AABB3 implements DoubleAABBArray {
    /**
     * Six doubles per slot, so slot i occupies indices 6*i through 6*i+5.
     */
    private final double[] vals;

    public DoubleAABBArray3(int length) {
        // Sizing to length*6 lets length() recover the requested count; clear() then sets every
        // slot's bounds to NaN.
        vals = new double[length * 6];
        clear();
    }

    /**
     * Adopts the given array without copying; only clone calls it, with a fresh copy.
     */
    private DoubleAABBArray3(double[] vals) {
        this.vals = vals;
    }

    @Override
    public DoubleAABBArray3 clone() {
        // The clone gets its own copy of the values, so slot writes to one array never show in the
        // other.
        final double[] valsClone = new double[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new DoubleAABBArray3(valsClone);
    }

    @Override
    public int length() {
        return vals.length / 6;
    }

    @Override
    public double min(int index, int dim) {
        // Example: slot 2, dimension 2 reads vals[16], and its max is at vals[17]; dim must be 0
        // to 2, since dim 3 would land on the next slot.
        return vals[6 * index + 2 * dim];
    }

    @Override
    public void min(int index, int dim, double value) {
        vals[6 * index + 2 * dim] = value;
    }

    @Override
    public double max(int index, int dim) {
        return vals[6 * index + 2 * dim + 1];
    }

    @Override
    public void max(int index, int dim, double value) {
        vals[6 * index + 2 * dim + 1] = value;
    }

    @Override
    public void clear() {
        // vals can only be null while a superclass constructor is still running and calls this
        // override; the slot loop is skipped then, but the inherited box is still cleared.
        if (vals != null) {
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        super.clear();
    }

    @Override
    public String toString() {
        // Prints the inherited single box, then the slots as listed by AABBArrays.
        return super.toString() + " " + AABBArrays.toString(this);
    }

    /////////////// You're not expected to care about what's below, just boilerplate //////////////////////
    @Override
    public boolean isValid(int index) {
        // Valid only when all three dimensions have non-NaN bounds with min <= max, so a cleared
        // slot is invalid.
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
        // An invalid slot takes the given box as-is rather than being merged with it.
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
