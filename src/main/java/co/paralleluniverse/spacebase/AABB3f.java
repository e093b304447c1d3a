/*
 * Stores a three-dimensional box in six float fields and exposes them through the double-based
 * MutableAABB accessors, widening on read and narrowing on write. Min bounds are always written
 * through FloatAABBArrays.doubleToFloatFloor and max bounds through doubleToFloatCeil, whether
 * they come from the setters, copy or enlarge. All-NaN fields form the cleared state, which
 * isValid and volume report as empty. enlarge fills a cleared box by copying the argument instead
 * of merging with it.
 */
package co.paralleluniverse.spacebase;

/**
 * A three-dimensional axis-aligned bounding box with float coordinates.
 */
class AABB3f extends MutableAABB {
    /**
     * Per-axis bounds; the box is valid only while none is NaN and each min is at most its max.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    private float minZ;
    private float maxZ;

    public AABB3f(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /**
     * Leaves all six fields at 0, a valid zero-size box, not the cleared NaN state that clear
     * sets.
     */
    public AABB3f() {
    }

    public AABB3f(AABB aabb) {
        copy(aabb);
    }

    @Override
    public final boolean isDouble() {
        return false;
    }

    @Override
    public final int dims() {
        return 3;
    }

    @Override
    public final double min(int dim) {
        switch (dim) {
            case 0:
                return minX;
            case 1:
                return minY;
            case 2:
                return minZ;
        }
        // Reached for any dim outside 0..2, because each matching case returns.
        throw new Error("Dim must be between 0 and 1 but was " + dim);
    }

    @Override
    public final void min(int dim, double val) {
        switch (dim) {
            case 0:
                minX = FloatAABBArrays.doubleToFloatFloor(val);
                break;
            case 1:
                minY = FloatAABBArrays.doubleToFloatFloor(val);
                break;
            case 2:
                minZ = FloatAABBArrays.doubleToFloatFloor(val);
                break;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final double max(int dim) {
        switch (dim) {
            case 0:
                return maxX;
            case 1:
                return maxY;
            case 2:
                return maxZ;
        }
        throw new Error("Dim must be between 0 and 1 but was " + dim);
    }

    @Override
    public final void max(int dim, double val) {
        switch (dim) {
            case 0:
                maxX = FloatAABBArrays.doubleToFloatCeil(val);
                break;
            case 1:
                maxY = FloatAABBArrays.doubleToFloatCeil(val);
                break;
            case 2:
                maxZ = FloatAABBArrays.doubleToFloatCeil(val);
                break;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public void clear() {
        minX = Float.NaN;
        maxX = Float.NaN;
        minY = Float.NaN;
        maxY = Float.NaN;
        minZ = Float.NaN;
        maxZ = Float.NaN;
    }

    @Override
    public final void copy(AABB aabb) {
        // Reads the source only through its accessors, so a box of any type and precision can be
        // copied as long as it has three dims; the assertion runs only with assertions enabled.
        assert aabb.dims() == 3;
        minX = FloatAABBArrays.doubleToFloatFloor(aabb.min(X));
        maxX = FloatAABBArrays.doubleToFloatCeil(aabb.max(X));
        minY = FloatAABBArrays.doubleToFloatFloor(aabb.min(Y));
        maxY = FloatAABBArrays.doubleToFloatCeil(aabb.max(Y));
        minZ = FloatAABBArrays.doubleToFloatFloor(aabb.min(Z));
        maxZ = FloatAABBArrays.doubleToFloatCeil(aabb.max(Z));
    }

    @Override
    public boolean equals(AABB o, double eps) {
        assert o.dims() == 3;
        // The == branch lets equal infinite bounds match, since their difference is NaN; a NaN
        // bound fails both tests, so a cleared box is never equal to another box.
        return (minX == o.min(X) || Math.abs(minX - o.min(X)) < eps)
                && (maxX == o.max(X) || Math.abs(maxX - o.max(X)) < eps)
                && (minY == o.min(Y) || Math.abs(minY - o.min(Y)) < eps)
                && (maxY == o.max(Y) || Math.abs(maxY - o.max(Y)) < eps)
                && (minZ == o.min(Z) || Math.abs(minZ - o.min(Z)) < eps)
                && (maxZ == o.max(Z) || Math.abs(maxZ - o.max(Z)) < eps);
    }

    @Override
    public final void enlarge(AABB aabb) {
        assert aabb.dims() == 3;
        // A NaN minX marks a cleared box, which takes the argument's bounds by copy.
        if (Double.isNaN(minX))
            copy(aabb);
        else {
            // The merge is computed in double through the inherited min and max, then narrowed
            // with the same Floor and Ceil conversions used on every other write.
            minX = FloatAABBArrays.doubleToFloatFloor(min(aabb.min(X), minX));
            maxX = FloatAABBArrays.doubleToFloatCeil(max(aabb.max(X), maxX));
            minY = FloatAABBArrays.doubleToFloatFloor(min(aabb.min(Y), minY));
            maxY = FloatAABBArrays.doubleToFloatCeil(max(aabb.max(Y), maxY));
            minZ = FloatAABBArrays.doubleToFloatFloor(min(aabb.min(Z), minZ));
            maxZ = FloatAABBArrays.doubleToFloatCeil(max(aabb.max(Z), maxZ));
        }
    }

    @Override
    public final boolean isValid() {
        // Double.isNaN on a float widens the value and keeps any NaN, so it gives the same answer
        // as Float.isNaN.
        return !Double.isNaN(minX) && !Double.isNaN(maxX) && !Double.isNaN(minY) && !Double.isNaN(maxY) && !Double.isNaN(minZ) && !Double.isNaN(maxZ)
                && minX <= maxX
                && minY <= maxY
                && minZ <= maxZ;
    }

    @Override
    public final double volume() {
        // Invalid boxes count as zero; for example, extents of 1, 2 and 3 give 6.
        return isValid() ? (maxX - minX) * (maxY - minY) * (maxZ - minZ) : 0.0;
    }

    @Override
    public final double margin() {
        // Unguarded, so the NaN bounds of a cleared box make the sum NaN.
        return (maxX - minX) + (maxY - minY) + (maxZ - minZ);
    }

    @Override
    public final boolean contains(AABB aabb) {
        // The argument's bounds are cast to float so the range test runs at this box's own
        // precision.
        return in((float) aabb.min(X), minX, maxX) && in((float) aabb.max(X), minX, maxX)
                && in((float) aabb.min(Y), minY, maxY) && in((float) aabb.max(Y), minY, maxY)
                && in((float) aabb.min(Z), minZ, maxZ) && in((float) aabb.max(Z), minZ, maxZ);
    }

    @Override
    public final double overlap(AABB aabb1) {
        // The argument must be an AABB3f because its fields are read directly; any other type
        // throws ClassCastException at this cast.
        final AABB3f aabb = (AABB3f) aabb1;
        return overlap(aabb.minX, aabb.maxX, minX, maxX) * overlap(aabb.minY, aabb.maxY, minY, maxY) * overlap(aabb.minZ, aabb.maxZ, minZ, maxZ);
    }
}
