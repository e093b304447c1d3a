/*
 * Holds a fixed number of 3-D boxes in one byte array, six bytes per box, while the inherited
 * AABB3f float box serves as the bounds of the whole array. The raw accessors read and write one
 * unsigned byte per coordinate, and the double accessors pass those bytes through
 * CompressedAABBArrays.decompress. Nearly all geometry is delegated to the static helpers in
 * CompressedAABBArrays or AABBArrays, with this object as an argument. Each public constructor
 * allocates the array and then clears every entry.
 */
package co.paralleluniverse.spacebase;

class FloatByteCompressedAABBArray3 extends AABB3f implements CompressedAABBArray {
    /**
     * Entry i occupies bytes 6*i to 6*i+5, holding a min and max pair for x, then for y, then for
     * z. The length is fixed at construction.
     */
    private final byte[] vals;

    public FloatByteCompressedAABBArray3(int length) {
        // Java allocates the array zero-filled, and the loop below then passes each entry to
        // clear(int) so it starts in the cleared state. A length of 0 skips the loop, while a
        // negative length makes the allocation throw NegativeArraySizeException.
        this.vals = new byte[length * 6];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    public FloatByteCompressedAABBArray3(int length, AABB aabb) {
        super(aabb);
        this.vals = new byte[length * 6];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    public FloatByteCompressedAABBArray3(int length, float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        // The bounds are given per axis as a min then a max, for x, y and z in that order.
        super(minX, maxX, minY, maxY, minZ, maxZ);
        this.vals = new byte[length * 6];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Used only by clone; it adopts the given array without copying it, and copies the bounds
     * from the given box.
     */
    private FloatByteCompressedAABBArray3(byte[] vals, AABB aabb) {
        super(aabb);
        this.vals = vals;
    }

    @Override
    public FloatByteCompressedAABBArray3 clone() {
        // The copy gets its own byte array, so later writes to the entries of either object do not
        // reach the other. The bounds are taken from this object through the private constructor.
        final byte[] valsClone = new byte[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new FloatByteCompressedAABBArray3(valsClone, this);
    }

    @Override
    public final int length() {
        // With six bytes per entry, a 60-byte array reports 10 entries.
        return vals.length / 6;
    }

    @Override
    public int minRaw(int index, int dim) {
        // The offset 6*index + 2*dim selects the min byte; for example, index 2 and dim 2 give
        // byte 16. Masking with 0xFF returns the byte as 0 to 255 rather than as a signed value.
        return vals[6 * index + 2 * dim] & 0xFF;
    }

    @Override
    public void minRaw(int index, int dim, int value) {
        // Only the low 8 bits are kept, so callers must pass 0 to 255; a value of 256 would be
        // stored and read back as 0.
        vals[6 * index + 2 * dim] = (byte) value;
    }

    @Override
    public int maxRaw(int index, int dim) {
        // The max byte follows the min byte of the same dimension, so index 2 and dim 2 give byte
        // 17.
        return vals[6 * index + 2 * dim + 1] & 0xFF;
    }

    @Override
    public void maxRaw(int index, int dim, int value) {
        vals[6 * index + 2 * dim + 1] = (byte) value;
    }

    @Override
    public void fastCopy(CompressedAABBArray other, int fromInd, int toInd) {
        // Copies the six raw bytes of entry fromInd in other into entry toInd here, with no
        // conversion between the bounds of the two arrays. The other array must be this same
        // class, or the cast throws ClassCastException.
        System.arraycopy(((FloatByteCompressedAABBArray3) other).vals, 6 * fromInd, this.vals, 6 * toInd, 6);
    }

    @Override
    public void clear() {
        if (vals != null) { // if called from constructor, this is still null
            for (int i = 0; i < length(); i++)
                clear(i);
        }
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

// methods from AABB/AABBArray

    @Override
    public boolean isValidBounds() {
        // The methods in this group act on the whole-array bounds held by the AABB3f superclass
        // rather than on an entry, and map the bound names onto the inherited min, max, isValid
        // and contains.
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
        // A valid box is passed to CompressedAABBArrays.setBounds. An invalid one clears every
        // entry and then resets only the inherited bounds through super.clear(), because
        // this.clear() would clear the entries again.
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

// methods from AABBArray

    @Override
    public double min(int index, int dim) {
        // Each double accessor reads the raw byte and converts it to a coordinate through
        // CompressedAABBArrays.decompress, which receives this object and the dimension.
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

    @Override
    public final void clear(int index) {
        // This method is final, so the clearing loop in each constructor runs this implementation
        // even in a subclass.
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
        // copyRaw accepts any CompressedAABBArray through the helper, unlike fastCopy, which
        // requires the source to be this same class.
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
        // The tolerance-based comparisons and the measures below use the general AABBArrays
        // helpers, while the exact comparisons above use CompressedAABBArrays.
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

// methods from CompressedAABBArray

    @Override
    public long getRawAABB(AABB aabb) {
        // getRawAABB turns a box or an entry into a long. The overloads below take such a long in
        // place of an AABB for tests against one entry.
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
