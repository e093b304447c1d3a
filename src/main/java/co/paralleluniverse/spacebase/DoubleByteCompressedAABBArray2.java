/*
 * Holds a fixed number of 2-D boxes as one unsigned byte per bound, four bytes per slot. The
 * inherited AABB2 box acts as the array's bounds, read and written through the minBound, maxBound
 * and setBounds family. The double coordinates of a slot come from
 * CompressedAABBArrays.decompress, applied to the slot's raw byte for a dimension. Raw bytes are
 * read and written only by minRaw, maxRaw and fastCopy. Other operations go to
 * CompressedAABBArrays for compressed-aware work, or to AABBArrays, which sees only the
 * decompressed doubles.
 */
package co.paralleluniverse.spacebase;

class DoubleByteCompressedAABBArray2 extends AABB2 implements CompressedAABBArray {
    /**
     * Raw bounds in the layout min0, max0, min1, max1 per slot; each byte holds a value 0 to 255.
     */
    private final byte[] vals;

    /**
     * The loop clears only the slots; clear() would also call super.clear() on the inherited
     * bounds.
     */
    public DoubleByteCompressedAABBArray2(int length) {
        vals = new byte[length * 4];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * The given box becomes the bounds, and the loop resets only the slots so those bounds stay as
     * passed.
     */
    public DoubleByteCompressedAABBArray2(int length, AABB aabb) {
        super(aabb);
        vals = new byte[length * 4];
        for (int i = 0; i < length(); i++)
            clear(i);

    }

    public DoubleByteCompressedAABBArray2(int length, double minX, double maxX, double minY, double maxY) {
        super(minX, maxX, minY, maxY);
        vals = new byte[length * 4];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Adopts the byte array without copying and takes the given box as its bounds.
     */
    private DoubleByteCompressedAABBArray2(byte[] vals, AABB aabb) {
        super(aabb);
        this.vals = vals;
    }

    @Override
    public DoubleByteCompressedAABBArray2 clone() {
        final byte[] valsClone = new byte[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        // Passing this as the bounds gives the clone the same bounds, so its raw bytes decompress
        // through the same bounds as here.
        return new DoubleByteCompressedAABBArray2(valsClone, this);
    }

    @Override
    public final int length() {
        return vals.length / 4;
    }

    @Override
    public int minRaw(int index, int dim) {
        // The mask undoes sign extension; example: raw 200 is stored as the byte -56 and read back
        // as 200.
        return vals[4 * index + 2 * dim] & 0xff;
    }

    @Override
    public void minRaw(int index, int dim, int value) {
        // The cast keeps only the low 8 bits, so a value outside 0 to 255 wraps; 256 would be
        // stored as 0.
        vals[4 * index + 2 * dim] = (byte) value;
    }

    @Override
    public int maxRaw(int index, int dim) {
        return vals[4 * index + 2 * dim + 1] & 0xff;
    }

    @Override
    public void maxRaw(int index, int dim, int value) {
        vals[4 * index + 2 * dim + 1] = (byte) value;
    }

    @Override
    public void fastCopy(CompressedAABBArray other, int fromInd, int toInd) {
        // Copies the four raw bytes of slot fromInd into slot toInd with no decompressing or
        // recompressing; other must be a DoubleByteCompressedAABBArray2, or the cast throws
        // ClassCastException.
        System.arraycopy(((DoubleByteCompressedAABBArray2) other).vals, 4 * fromInd, vals, 4 * toInd, 4);
    }

    @Override
    public void clear() {
        // vals can only be null while a superclass constructor is still running and calls this
        // override; super.clear() still resets the bounds.
        if (vals != null) {
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        super.clear();
    }

    @Override
    public String toString() {
        // Prints the bounds box first, then the decoded slots.
        return super.toString() + " " + AABBArrays.toString(this);
    }

    /////////////// You're not expected to care about what's below, just boilerplate //////////////////////
    @Override
    public boolean isValidBounds() {
        // The bounds methods below map onto the inherited single-box methods, so the bounds are
        // simply this object's own AABB2 state.
        return isValid();
    }

    @Override
    public double minBound(int dim) {
        return min(dim);
    }

    @Override
    public void minBound(int dim, double value) {
        min(dim, value);
    }

    @Override
    public double maxBound(int dim) {
        return max(dim);
    }

    @Override
    public void maxBound(int dim, double value) {
        max(dim, value);
    }

    @Override
    public boolean boundsContain(AABB aabb) {
        return contains(aabb);
    }

    @Override
    public boolean boundsContain(AABBArray aabbArray, int index) {
        return contains(aabbArray, index);
    }

    @Override
    public void setBounds(AABB aabb) {
        // With a valid box, CompressedAABBArrays sets the new bounds; otherwise every slot is
        // cleared and the bounds are reset too.
        if (aabb.isValid())
            CompressedAABBArrays.setBounds(this, aabb);
        else {
            AABBArrays.clearAll(this);
            super.clear();
        }
    }

    @Override
    public void enlargeBounds(AABB aabb) {
        CompressedAABBArrays.enlargeBounds(this, aabb);
    }

    @Override
    public void enlargeBounds(AABBArray aabbArray, int index) {
        CompressedAABBArrays.enlargeBounds(this, aabbArray, index);
    }

    @Override
    public double min(int index, int dim) {
        // Doubles are never stored; each read decodes the slot's raw byte through
        // CompressedAABBArrays with this array as context.
        return CompressedAABBArrays.decompress(this, dim, minRaw(index, dim));
    }

    @Override
    public double max(int index, int dim) {
        return CompressedAABBArrays.decompress(this, dim, maxRaw(index, dim));
    }

    @Override
    public void enlarge(int index, AABB aabb) {
        CompressedAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(int index, AABBArray aabbArray, int ind2) {
        CompressedAABBArrays.enlarge(this, index, aabbArray, ind2);
    }

    @Override
    public boolean isValid(int index) {
        return CompressedAABBArrays.isValid(this, index);
    }

    /**
     * Being final, this is the version the constructors' loops run.
     */
    @Override
    public final void clear(int index) {
        CompressedAABBArrays.clear(this, index);
    }

    @Override
    public void copy(int index, AABB aabb) {
        CompressedAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(int index, AABBArray aabbArray, int fromInd) {
        CompressedAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void copyRaw(int index, CompressedAABBArray aabbArray, int fromInd) {
        CompressedAABBArrays.copyRaw(this, index, aabbArray, fromInd);
    }

    @Override
    public boolean tightFit() {
        return CompressedAABBArrays.tightFit(this);
    }

    @Override
    public boolean contained(int index, AABB aabb) {
        return CompressedAABBArrays.contained(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABB aabb) {
        return CompressedAABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(int index, AABBArray aabbArray, int ind2) {
        return CompressedAABBArrays.contains(this, index, aabbArray, ind2);
    }

    @Override
    public boolean intersects(int index, AABB aabb) {
        return CompressedAABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(int index, AABBArray aabbArray, int ind2) {
        return CompressedAABBArrays.intersects(this, index, aabbArray, ind2);
    }

    @Override
    public boolean equals(int index, AABB aabb) {
        return CompressedAABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(int index, AABBArray a, int ind2) {
        return CompressedAABBArrays.equals(this, index, a, ind2);
    }

    @Override
    public boolean equals(int index, AABB o, double eps) {
        // The epsilon comparisons use the generic path on decoded doubles, while the exact equals
        // above go through CompressedAABBArrays.
        return AABBArrays.equals(this, index, o, eps);
    }

    @Override
    public boolean equals(int index, AABBArray a, int ind2, double eps) {
        return AABBArrays.equals(this, index, a, ind2, eps);
    }

    @Override
    public double center(int index, int dim) {
        return AABBArrays.center(this, index, dim);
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

    @Override
    public AABB get(int index) {
        return AABBArrays.get(this, index);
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
    public long getRawAABB(AABB aabb) {
        // The long returned here is what the rawAABB overloads below take as input.
        return CompressedAABBArrays.getRawAABB(this, aabb);
    }

    @Override
    public long getRawAABB(int index) {
        return CompressedAABBArrays.getRawAABB(this, index);
    }

    @Override
    public boolean contained(int index, long rawAABB) {
        return CompressedAABBArrays.contained(this, index, rawAABB);
    }

    @Override
    public boolean contains(int index, long rawAABB) {
        return CompressedAABBArrays.contains(this, index, rawAABB);
    }

    @Override
    public boolean intersects(int index, long rawAABB) {
        return CompressedAABBArrays.intersects(this, index, rawAABB);
    }

    @Override
    public double volumeAfterEnlarge(int index, long rawAABB) {
        return CompressedAABBArrays.volumeAfterEnlarge(this, index, rawAABB);
    }
}
