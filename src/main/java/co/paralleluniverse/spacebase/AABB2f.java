/*
 * Stores a two-dimensional box in four float fields and serves the double-based MutableAABB
 * accessors over them, widening values on read and narrowing them on write. Every write path (the
 * setters, copy and enlarge) sends min bounds through FloatAABBArrays.doubleToFloatFloor and max
 * bounds through doubleToFloatCeil. A cleared box holds NaN in all four fields. isValid, volume
 * and enlarge read that NaN as the empty state, so enlarging a cleared box just copies the
 * argument into it.
 */
package co.paralleluniverse.spacebase;

/**
 * A two-dimensional axis-aligned bounding box with float coordinates.
 */
class AABB2f extends MutableAABB {
    /**
     * Per-axis bounds; the box counts as valid only while none of them is NaN and each min is at
     * most its max, as isValid checks.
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
     * Leaves all four fields at 0, which is a valid zero-size box at the origin rather than the
     * cleared NaN state; call clear to get an empty box.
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
        // Reached only for a dim other than 0 or 1, because every case above returns.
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
        minX = Float.NaN;
        maxX = Float.NaN;
        minY = Float.NaN;
        maxY = Float.NaN;
    }

    @Override
    public final void copy(AABB aabb) {
        // The source is read through its double accessors, so any two-dimensional AABB type can be
        // copied; the assertion fires only when assertions are enabled.
        assert aabb.dims() == 2;
        minX = FloatAABBArrays.doubleToFloatFloor(aabb.min(X));
        maxX = FloatAABBArrays.doubleToFloatCeil(aabb.max(X));
        minY = FloatAABBArrays.doubleToFloatFloor(aabb.min(Y));
        maxY = FloatAABBArrays.doubleToFloatCeil(aabb.max(Y));
    }

    @Override
    public boolean equals(AABB o, double eps) {
        assert o.dims() == 2;
        // The == test is needed for infinite bounds, because two equal infinities give a NaN
        // difference that fails the < eps test. A NaN bound fails both tests, so a cleared box
        // never equals anything, including itself.
        return (minX == o.min(X) || Math.abs(minX - o.min(X)) < eps)
                && (maxX == o.max(X) || Math.abs(maxX - o.max(X)) < eps)
                && (minY == o.min(Y) || Math.abs(minY - o.min(Y)) < eps)
                && (maxY == o.max(Y) || Math.abs(maxY - o.max(Y)) < eps);
    }

    @Override
    public final void enlarge(AABB aabb) {
        assert aabb.dims() == 2;
        // A NaN minX marks a cleared box, so the argument is copied instead of being merged with
        // the NaN bounds.
        if (Double.isNaN(minX))
            copy(aabb);
        else {
            minX = FloatAABBArrays.doubleToFloatFloor(min(aabb.min(X), minX));
            maxX = FloatAABBArrays.doubleToFloatCeil(max(aabb.max(X), maxX));
            minY = FloatAABBArrays.doubleToFloatFloor(min(aabb.min(Y), minY));
            maxY = FloatAABBArrays.doubleToFloatCeil(max(aabb.max(Y), maxY));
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
        // Invalid boxes count as zero; for example, [0,2]x[1,4] gives 2*3 = 6.
        return isValid() ? (maxX - minX) * (maxY - minY) : 0.0;
    }

    @Override
    public final double margin() {
        // There is no validity check here, so on a cleared box the NaN bounds make the result NaN.
        return (maxX - minX) + (maxY - minY);
    }

    @Override
    public final boolean contains(AABB aabb) {
        // The argument's bounds are cast to float, so the test runs at this box's precision.
        return in((float) aabb.min(X), minX, maxX) && in((float) aabb.max(X), minX, maxX)
                && in((float) aabb.min(Y), minY, maxY) && in((float) aabb.max(Y), minY, maxY);
    }

    @Override
    public final double overlap(AABB aabb1) {
        // The argument must be an AABB2f, since the fields are read directly; any other type
        // throws ClassCastException at this cast.
        final AABB2f aabb = (AABB2f) aabb1;
        return overlap(aabb.minX, aabb.maxX, minX, maxX) * overlap(aabb.minY, aabb.maxY, minY, maxY);
    }
}
