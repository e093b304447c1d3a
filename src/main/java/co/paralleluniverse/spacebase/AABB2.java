/*
 * Stores a two-dimensional box in four double fields, one pair of bounds per axis. It overrides
 * the base class's per-dimension loops with direct field access. When the other box is not an
 * AABB2, copy, equals and enlarge fall back to the inherited versions.
 */
package co.paralleluniverse.spacebase;

class AABB2 extends MutableAABB {
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    public AABB2(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * AABB's only constructor calls clear(), which dispatches to the override below before any
     * field is assigned. An empty box therefore starts with all four bounds NaN.
     */
    public AABB2() {
    }

    public AABB2(AABB aabb) {
        copy(aabb);
    }

    @Override
    public final boolean isDouble() {
        return true;
    }

    @Override
    public final int dims() {
        return 2;
    }

    @Override
    public final double min(int dim) {
        // Dimension 0 is X and 1 is Y, matching AABB.X and AABB.Y; any other index throws an
        // Error.
        switch (dim) {
            case 0:
                return minX;
            case 1:
                return minY;
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final void min(int dim, double min) {
        switch (dim) {
            case 0:
                minX = min;
                break;
            case 1:
                minY = min;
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
            default:
                throw new Error("Dim must be between 0 and 1 but was " + dim);
        }
    }

    @Override
    public final void max(int dim, double max) {
        switch (dim) {
            case 0:
                maxX = max;
                break;
            case 1:
                maxY = max;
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
    }

    @Override
    public final void copy(AABB aabb1) {
        // Another type goes through the inherited loop that copies bound by bound through the
        // accessors.
        if (!(aabb1 instanceof AABB2)) {
            super.copy(aabb1);
            return;
        }

        final AABB2 aabb = (AABB2) aabb1;

        minX = aabb.minX;
        maxX = aabb.maxX;
        minY = aabb.minY;
        maxY = aabb.maxY;
    }

    @Override
    public boolean equals(AABB o1, double eps) {
        if (!(o1 instanceof AABB2))
            return super.equals(o1, eps);

        final AABB2 o = (AABB2) o1;
        // Treats bounds as equal when they match exactly or differ by strictly less than eps; with
        // EPS 1E-8, 1.0 and 1.000000005 match. A NaN bound fails both tests, so cleared boxes
        // never compare equal this way.
        return (minX == o.minX || Math.abs(minX - o.minX) < eps)
                && (maxX == o.maxX || Math.abs(maxX - o.maxX) < eps)
                && (minY == o.minY || Math.abs(minY - o.minY) < eps)
                && (maxY == o.maxY || Math.abs(maxY - o.maxY) < eps);
    }

    @Override
    public void enlarge(AABB aabb1) {
        if (!(aabb1 instanceof AABB2)) {
            super.enlarge(aabb1);
            return;
        }

        final AABB2 aabb = (AABB2) aabb1;

        // A NaN minX marks the box as empty, as clear() leaves it, so it becomes a copy of the
        // other box.
        if (Double.isNaN(minX))
            copy(aabb);
        else {
            // For example, [0,2]x[0,1] enlarged by [1,3]x[-1,0.5] becomes [0,3]x[-1,1].
            minX = min(aabb.minX, minX);
            maxX = max(aabb.maxX, maxX);

            minY = min(aabb.minY, minY);
            maxY = max(aabb.maxY, maxY);
        }
    }

    @Override
    public final boolean isValid() {
        return
                !Double.isNaN(minX)
                && !Double.isNaN(maxX)
                && !Double.isNaN(minY)
                && !Double.isNaN(maxY)
                && minX <= maxX
                && minY <= maxY;
    }

    @Override
    public final double volume() {
        // A box with NaN or inverted bounds has volume 0; [0,2]x[0,3] gives 6.
        return isValid()
                ? (maxX - minX) * (maxY - minY)
                : 0;
    }

    @Override
    final public double margin() {
        // Sums the two extents without a validity check: [0,2]x[0,3] gives 5, and a cleared box
        // gives NaN.
        return (maxX - minX)
                + (maxY - minY);
    }

    @Override
    final public boolean contains(AABB aabb) {
        // Reads the other box through accessors, so any 2D box works. Bounds are inclusive, so a
        // box contains itself.
        return
                in(aabb.min(X), minX, maxX)
                && in(aabb.max(X), minX, maxX)
                && in(aabb.min(Y), minY, maxY)
                && in(aabb.max(Y), minY, maxY);
    }

    @Override
    final public double overlap(AABB aabb1) {
        // The cast throws ClassCastException for any other type. For X, [1,4] against [0,2]
        // overlaps by 2 - 1 = 1.
        final AABB2 aabb = (AABB2) aabb1;
        return overlap(aabb.minX, aabb.maxX, minX, maxX)
                * overlap(aabb.minY, aabb.maxY, minY, maxY);
    }
}
