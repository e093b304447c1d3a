/*
 * Holds a three-dimensional box in six double fields, so values pass through min, max and copy
 * with no narrowing. copy, equals and enlarge read fields directly when the other box is also an
 * AABB3. For any other type they defer to the MutableAABB versions, which work through the generic
 * accessors. NaN in every field is the cleared state: isValid and volume treat it as empty, and
 * enlarge replaces it by copying the argument.
 */
package co.paralleluniverse.spacebase;

class AABB3 extends MutableAABB {
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double minZ;
    private double maxZ;

    public AABB3(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /**
     * Leaves every bound at 0.0, which is a valid degenerate box and not the cleared NaN state.
     */
    public AABB3() {
    }

    public AABB3(AABB aabb) {
        copy(aabb);
    }

    @Override
    public final boolean isDouble() {
        return true;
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
        // Reached for any dim outside 0..2, because every matching case returns.
        throw new Error("Dim must be between 0 and 1 but was " + dim);
    }

    @Override
    public final void min(int dim, double val) {
        switch (dim) {
            case 0:
                minX = val;
                break;
            case 1:
                minY = val;
                break;
            case 2:
                minZ = val;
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
                maxX = val;
                break;
            case 1:
                maxY = val;
                break;
            case 2:
                maxZ = val;
                break;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public void clear() {
        minX = Double.NaN;
        maxX = Double.NaN;
        minY = Double.NaN;
        maxY = Double.NaN;
        minZ = Double.NaN;
        maxZ = Double.NaN;
    }

    @Override
    public final void copy(AABB aabb1) {
        // Only an AABB3 exposes the fields read below; any other type, float boxes included, goes
        // through the superclass copy.
        if (!(aabb1 instanceof AABB3)) {
            super.copy(aabb1);
            return;
        }

        final AABB3 aabb = (AABB3) aabb1;
        minX = aabb.minX;
        maxX = aabb.maxX;
        minY = aabb.minY;
        maxY = aabb.maxY;
        minZ = aabb.minZ;
        maxZ = aabb.maxZ;
    }

    @Override
    public boolean equals(AABB o1, double eps) {
        if (!(o1 instanceof AABB3))
            return super.equals(o1, eps);

        final AABB3 o = (AABB3) o1;
        // The == test catches matching infinities, whose difference is NaN and would fail the eps
        // test; a NaN bound fails both tests, so cleared boxes never compare equal.
        return (minX == o.minX || Math.abs(minX - o.minX) < eps)
                && (maxX == o.maxX || Math.abs(maxX - o.maxX) < eps)
                && (minY == o.minY || Math.abs(minY - o.minY) < eps)
                && (maxY == o.maxY || Math.abs(maxY - o.maxY) < eps)
                && (minZ == o.minZ || Math.abs(minZ - o.minZ) < eps)
                && (maxZ == o.maxZ || Math.abs(maxZ - o.maxZ) < eps);
    }

    @Override
    public final void enlarge(AABB aabb1) {
        if (!(aabb1 instanceof AABB3)) {
            super.enlarge(aabb1);
            return;
        }
        final AABB3 aabb = (AABB3) aabb1;
        // A cleared box (NaN minX) is replaced wholesale by the argument rather than merged with
        // its NaN bounds.
        if (Double.isNaN(minX))
            copy(aabb);
        else {
            // Takes the smallest min and the largest max on each axis; for example, x [0,1]
            // enlarged by x [2,5] becomes [0,5].
            minX = min(aabb.minX, minX);
            maxX = max(aabb.maxX, maxX);
            minY = min(aabb.minY, minY);
            maxY = max(aabb.maxY, maxY);
            minZ = min(aabb.minZ, minZ);
            maxZ = max(aabb.maxZ, maxZ);
        }
    }

    @Override
    public final boolean isValid() {
        return !Double.isNaN(minX) && !Double.isNaN(maxX) && !Double.isNaN(minY) && !Double.isNaN(maxY) && !Double.isNaN(minZ) && !Double.isNaN(maxZ)
                && minX <= maxX
                && minY <= maxY
                && minZ <= maxZ;
    }

    @Override
    public final double volume() {
        // Zero for invalid boxes; for example, extents of 2, 3 and 4 give 24.
        return isValid() ? (maxX - minX) * (maxY - minY) * (maxZ - minZ) : 0.0;
    }

    @Override
    public final double margin() {
        // For the box above this sums to 2+3+4 = 9; there is no validity guard, so a cleared box
        // yields NaN.
        return (maxX - minX) + (maxY - minY) + (maxZ - minZ);
    }

    @Override
    public final boolean contains(AABB aabb) {
        // All six bounds of the argument must fall in the matching axis ranges; the argument may
        // be any AABB because it is read through its accessors.
        return in(aabb.min(X), minX, maxX) && in(aabb.max(X), minX, maxX)
                && in(aabb.min(Y), minY, maxY) && in(aabb.max(Y), minY, maxY)
                && in(aabb.min(Z), minZ, maxZ) && in(aabb.max(Z), minZ, maxZ);
    }

    @Override
    public final double overlap(AABB aabb) {
        // Multiplies the three per-axis overlaps, so if the overlap on any single axis is 0, the
        // total is 0.
        return overlap(aabb.min(X), aabb.max(X), minX, maxX) * overlap(aabb.min(Y), aabb.max(Y), minY, maxY) * overlap(aabb.min(Z), aabb.max(Z), minZ, maxZ);
    }
}
