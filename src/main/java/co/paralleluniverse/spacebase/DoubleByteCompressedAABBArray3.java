/*
 * Stores a fixed number of 3D boxes compactly, six bytes per box, while the object itself, as an
 * AABB3, holds the outer bounds of the whole array. Each box holds a min byte and a max byte for
 * each of three dimensions, read as unsigned values from 0 to 255. Decoding, encoding and most box
 * tests are handed to CompressedAABBArrays and AABBArrays, which call back into minRaw, maxRaw and
 * the bound accessors here. The overloads taking a long work on boxes in the form getRawAABB
 * returns.
 */
package co.paralleluniverse.spacebase;

class DoubleByteCompressedAABBArray3 extends AABB3 implements CompressedAABBArray {
    /**
     * Entry i owns bytes 6*i to 6*i+5, laid out as min0, max0, min1, max1, min2, max2; the size of
     * this array fixes how many entries exist.
     */
    private final byte[] vals;

    public DoubleByteCompressedAABBArray3(int length) {
        // The array must be assigned before the loop, because length() is derived from its size;
        // each entry is then reset through the shared clear routine.
        vals = new byte[6 * length];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    public DoubleByteCompressedAABBArray3(int length, AABB aabb) {
        // Copies the outer bounds from the given box before the entries are allocated and cleared.
        super(aabb);
        vals = new byte[6 * length];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    public DoubleByteCompressedAABBArray3(int length, double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        super(minX, maxX, minY, maxY, minZ, maxZ);
        vals = new byte[6 * length];
        for (int i = 0; i < length(); i++)
            clear(i);
    }

    /**
     * Takes ownership of the given array without clearing it, so existing entries keep their
     * bytes. The bounds are copied from the given box.
     */
    private DoubleByteCompressedAABBArray3(byte[] vals, AABB aabb) {
        super(aabb);
        this.vals = vals;
    }

    @Override
    public DoubleByteCompressedAABBArray3 clone() {
        // Copies every entry byte so the clone shares no storage with this array, and hands over
        // this object as the source of the outer bounds.
        final byte[] valsClone = new byte[vals.length];
        System.arraycopy(vals, 0, valsClone, 0, vals.length);
        return new DoubleByteCompressedAABBArray3(valsClone, this);
    }

    @Override
    public final int length() {
        // Integer division by six, the bytes per entry: a 12-byte array holds 2 entries.
        return vals.length / 6;
    }

    @Override
    public int minRaw(int index, int dim) {
        // The min of entry index in dimension dim sits at offset 6*index + 2*dim, so index 2, dim
        // 1 reads byte 14; masking with 0xFF turns the signed byte into 0 to 255, so a stored -1
        // reads as 255.
        return vals[6 * index + 2 * dim] & 0xFF;
    }

    @Override
    public void minRaw(int index, int dim, int value) {
        // The cast keeps only the low eight bits: 200 is stored as -56 and read back as 200, while
        // 256 would be stored as 0, so callers must pass values from 0 to 255.
        vals[6 * index + 2 * dim] = (byte) value;
    }

    @Override
    public int maxRaw(int index, int dim) {
        // The max sits one byte after the min of the same dimension, so index 2, dim 1 reads byte
        // 15.
        return vals[6 * index + 2 * dim + 1] & 0xFF;
    }

    @Override
    public void maxRaw(int index, int dim, int value) {
        vals[6 * index + 2 * dim + 1] = (byte) value;
    }

    @Override
    public void fastCopy(CompressedAABBArray other, int fromInd, int toInd) {
        // Copies the six raw bytes of one entry unchanged, with no decoding or re-encoding; other
        // must be a DoubleByteCompressedAABBArray3 or the cast throws ClassCastException.
        System.arraycopy(((DoubleByteCompressedAABBArray3) other).vals, 6 * fromInd, vals, 6 * toInd, 6);
    }

    @Override
    public void clear() {
        // vals is null until the constructor assigns it, so the guard lets clear() run during
        // superclass construction; afterwards every entry is reset before the outer bounds.
        if (vals != null)
            for (int i = 0; i < length(); i++)
                clear(i);
        super.clear();
    }

    @Override
    public String toString() {
        return super.toString() + " " + AABBArrays.toString(this);
    }

    /**
     * The bound methods below map onto the box inherited from AABB3, which serves as the outer
     * bounds of the whole array.
     */
    @Override
    public boolean isValidBounds() {
        return isValid();
    }

    @Override
    public double minBound(final int dim) {
        return min(dim);
    }

    @Override
    public void minBound(final int dim, double value) {
        min(dim, value);
    }

    @Override
    public double maxBound(final int dim) {
        return max(dim);
    }

    @Override
    public void maxBound(final int dim, double value) {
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
    public void setBounds(final AABB aabb) {
        // A valid box goes to CompressedAABBArrays; an invalid one clears every entry first and
        // then resets the inherited outer bounds.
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
    public double min(final int index, final int dim) {
        // Widens the raw byte through CompressedAABBArrays.decompress, which receives this array
        // and the dimension along with the 0 to 255 value; max below does the same with the max
        // byte.
        return CompressedAABBArrays.decompress(this, dim, minRaw(index, dim));
    }

    @Override
    public double max(final int index, final int dim) {
        return CompressedAABBArrays.decompress(this, dim, maxRaw(index, dim));
    }

    @Override
    public void enlarge(final int index, final AABB aabb) {
        CompressedAABBArrays.enlarge(this, index, aabb);
    }

    @Override
    public void enlarge(final int index, final AABBArray aabbArray, final int ind2) {
        CompressedAABBArrays.enlarge(this, index, aabbArray, ind2);
    }

    @Override
    public boolean isValid(final int index) {
        return CompressedAABBArrays.isValid(this, index);
    }

    @Override
    public final void clear(final int index) {
        // Being final keeps the constructors' clear loop on this implementation, which resets the
        // entry through CompressedAABBArrays.
        CompressedAABBArrays.clear(this, index);
    }

    @Override
    public void copy(final int index, final AABB aabb) {
        CompressedAABBArrays.copy(this, index, aabb);
    }

    @Override
    public void copy(final int index, final AABBArray aabbArray, final int fromInd) {
        CompressedAABBArrays.copy(this, index, aabbArray, fromInd);
    }

    @Override
    public void copyRaw(int index, CompressedAABBArray aabbArray, int fromInd) {
        // Unlike fastCopy, the source may be any CompressedAABBArray, and the copy goes through
        // the shared helper instead of a raw byte copy.
        CompressedAABBArrays.copyRaw(this, index, aabbArray, fromInd);
    }

    @Override
    public boolean tightFit() {
        return CompressedAABBArrays.tightFit(this);
    }

    @Override
    public boolean contained(final int index, final AABB aabb) {
        return CompressedAABBArrays.contained(this, index, aabb);
    }

    @Override
    public boolean contains(final int index, final AABB aabb) {
        return CompressedAABBArrays.contains(this, index, aabb);
    }

    @Override
    public boolean contains(final int index, final AABBArray aabbArray, final int ind2) {
        return CompressedAABBArrays.contains(this, index, aabbArray, ind2);
    }

    @Override
    public boolean intersects(final int index, final AABB aabb) {
        return CompressedAABBArrays.intersects(this, index, aabb);
    }

    @Override
    public boolean intersects(final int index, final AABBArray aabbArray, final int ind2) {
        return CompressedAABBArrays.intersects(this, index, aabbArray, ind2);
    }

    @Override
    public boolean equals(final int index, final AABB aabb) {
        return CompressedAABBArrays.equals(this, index, aabb);
    }

    @Override
    public boolean equals(final int index, final AABBArray aabbArray, final int ind2) {
        return CompressedAABBArrays.equals(this, index, aabbArray, ind2);
    }

    // AABBArrays
    @Override
    public boolean equals(final int index, final AABB aabb, final double eps) {
        // The eps overloads compare with a tolerance through AABBArrays, not through the
        // compressed helpers used by the exact equals overloads above.
        return AABBArrays.equals(this, index, aabb, eps);
    }

    @Override
    public boolean equals(final int index, final AABBArray aabbArray, final int ind2, final double eps) {
        return AABBArrays.equals(this, index, aabbArray, ind2, eps);
    }

    @Override
    public double center(final int index, final int dim) {
        return AABBArrays.center(this, index, dim);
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

    @Override
    public AABB get(final int index) {
        // Builds a new box from the entry through AABBArrays; copyTo and enlargeTo below write
        // into the caller's box instead.
        return AABBArrays.get(this, index);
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
    public long getRawAABB(final AABB aabb) {
        // Converts a box through CompressedAABBArrays into the long taken by contained, contains,
        // intersects and volumeAfterEnlarge below; the int overload does the same for a stored
        // entry.
        return CompressedAABBArrays.getRawAABB(this, aabb);
    }

    @Override
    public long getRawAABB(int index) {
        return CompressedAABBArrays.getRawAABB(this, index);
    }

    @Override
    public boolean contained(final int index, final long rawAABB) {
        return CompressedAABBArrays.contained(this, index, rawAABB);
    }

    @Override
    public boolean contains(final int index, final long rawAABB) {
        return CompressedAABBArrays.contains(this, index, rawAABB);
    }

    @Override
    public boolean intersects(final int index, final long rawAABB) {
        return CompressedAABBArrays.intersects(this, index, rawAABB);
    }

    @Override
    public double volumeAfterEnlarge(final int index, final long rawAABB) {
        return CompressedAABBArrays.volumeAfterEnlarge(this, index, rawAABB);
    }
}
