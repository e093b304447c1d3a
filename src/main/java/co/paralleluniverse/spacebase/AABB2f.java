package co.paralleluniverse.spacebase;

/**
 * A two-dimensional axis-aligned bounding box with float coordinates.
 */
class AABB2f extends MutableAABB {
    /**
     * Coordinates are stored as float. Every setter and copy narrows its double argument by a
     * cast, so precision drops to about 7 significant digits and values beyond float range become
     * infinity.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;

    public AABB2f(float minX, float maxX, float minY, float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Leaves all four fields at 0.0. That is a valid zero-size box at the origin, not the NaN
     * empty state that clear() sets.
     */
    public AABB2f() {
    }

    public AABB2f(AABB aabb) {
        copy(aabb);
    }

    @Override
    public final boolean isDouble() {
        return false;
    }

    @Override
    public final int dims() {
        return 2;
    }

    @Override
    public final double min(int dim) {
        switch (dim) {
            case 0:
                return minX;
            case 1:
                return minY;
        }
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
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public void clear() {
        // NaN marks an empty box. isValid() then returns false, and enlarge() treats the box as
        // empty.
        minX = Float.NaN;
        maxX = Float.NaN;
        minY = Float.NaN;
        maxY = Float.NaN;
    }

    @Override
    public final void copy(AABB aabb) {
        // Reads the source through min()/max(), so any 2-D AABB implementation works, including
        // double ones, which are narrowed to float.
        assert aabb.dims() == 2;
        minX = FloatAABBArrays.doubleToFloatFloor(aabb.min(0));
        maxX = FloatAABBArrays.doubleToFloatCeil(aabb.max(0));
        minY = FloatAABBArrays.doubleToFloatFloor(aabb.min(1));
        maxY = FloatAABBArrays.doubleToFloatCeil(aabb.max(1));
    }

    @Override
    public boolean equals(AABB o, double eps) {
        assert o.dims() == 2;
        // The == test is needed for equal infinite bounds. Their difference is NaN, which fails
        // the eps test. NaN fields never compare equal.
        return (minX == o.min(0) || Math.abs(minX - o.min(0)) < eps)
                && (maxX == o.max(0) || Math.abs(maxX - o.max(0)) < eps)
                && (minY == o.min(1) || Math.abs(minY - o.min(1)) < eps)
                && (maxY == o.max(1) || Math.abs(maxY - o.max(1)) < eps);
    }

    @Override
    public final void enlarge(AABB aabb) {
        assert aabb.dims() == 2;
        // Only minX is checked. A box whose other fields alone are NaN is merged rather than
        // copied.
        if (Double.isNaN(minX))
            copy(aabb);
        else {
            // Each side grows to cover aabb. For example, x [0, 2] enlarged by x [1, 5] gives [0,
            // 5].
            minX = FloatAABBArrays.doubleToFloatFloor(min(aabb.min(0), minX));
            maxX = FloatAABBArrays.doubleToFloatCeil(max(aabb.max(0), maxX));
            minY = FloatAABBArrays.doubleToFloatFloor(min(aabb.min(1), minY));
            maxY = FloatAABBArrays.doubleToFloatCeil(max(aabb.max(1), maxY));
        }
    }

    @Override
    public final boolean isValid() {
        return !Float.isNaN(minX) && !Float.isNaN(maxX) && !Float.isNaN(minY) && !Float.isNaN(maxY)
                && minX <= maxX
                && minY <= maxY;
    }

    @Override
    public final double volume() {
        // Empty or inverted boxes give 0 rather than NaN or a negative area. For example, x [0,
        // 2], y [1, 4] gives 2 * 3 = 6.
        return isValid() ? (maxX - minX) * (maxY - minY) : 0.0;
    }

    @Override
    public final double margin() {
        // No validity check. An empty box gives NaN, and an inverted one can give a negative sum.
        // For example, extents 2 and 3 give 5.
        return (maxX - minX) + (maxY - minY);
    }

    @Override
    public final boolean contains(AABB aabb) {
        // The other box's bounds are compared at float precision after narrowing.
        return in((float) aabb.min(0), minX, maxX) && in((float) aabb.max(0), minX, maxX)
                && in((float) aabb.min(1), minY, maxY) && in((float) aabb.max(1), minY, maxY);
    }

    @Override
    public final double overlap(AABB aabb1) {
        // The argument must be an AABB2f; any other implementation fails the cast with
        // ClassCastException.
        final AABB2f aabb = (AABB2f) aabb1;
        return overlap(aabb.minX, aabb.maxX, minX, maxX) * overlap(aabb.minY, aabb.maxY, minY, maxY);
    }
}
