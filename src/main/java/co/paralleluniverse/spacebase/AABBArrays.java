/*
 * Static helpers that carry out AABBArray operations on one indexed entry, using only the array's
 * dims, length, min, max, isValid and clear. Each helper takes the array as its first argument,
 * along with the entry index, and loops over the dimensions. Most of them return early as soon as
 * one axis decides the answer. Invalid entries are turned into cleared or NaN output by get,
 * copyTo and toString, and volume treats them as zero. The other helpers read the bounds without a
 * validity check.
 */
package co.paralleluniverse.spacebase;

/**
 * Shared AABBArray operations.
 */
final class AABBArrays {
    public static AABB get(AABBArray thiz, int i) {
        final int dims = thiz.dims();
        // Builds a fresh box of matching dimension through AABB.create, so the caller owns the
        // result.
        final AABB aabb = AABB.create(dims);
        // An invalid entry comes back as a cleared box instead of copying whatever bounds the
        // array holds at that index.
        if (!thiz.isValid(i))
            aabb.clear();
        else {
            for (int d = 0; d < dims; d++) {
                aabb.min(d, thiz.min(i, d));
                aabb.max(d, thiz.max(i, d));
            }
        }
        return aabb;
    }

    public static void clearAll(AABBArray thiz) {
        for (int i = 0; i < thiz.length(); i++)
            thiz.clear(i);
    }

    static void copyTo(AABBArray thiz, int i, AABB aabb) {
        // Works like get, but overwrites the caller's box; its setters apply that box's own
        // precision conversion.
        assert aabb.dims() == thiz.dims();
        if (!thiz.isValid(i))
            aabb.clear();
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                aabb.min(d, thiz.min(i, d));
                aabb.max(d, thiz.max(i, d));
            }
        }
    }

    static boolean equals(AABBArray thiz, int i, AABB o, double eps) {
        assert o.dims() == thiz.dims();
        final int dims = thiz.dims();
        for (int d = 0; d < dims; d++) {
            // NaN differences are rejected explicitly, so a cleared side never matches. Unlike
            // AABB.equals, there is no == shortcut, so equal infinite bounds also fail. For
            // example, with eps 0.01, mins of 1.0 and 1.005 pass.
            double min = Math.abs(thiz.min(i, d) - o.min(d));
            // Uses > rather than <, so a difference exactly equal to eps still counts as equal.
            if (min > eps || Double.isNaN(min))
                return false;
            double max = Math.abs(thiz.max(i, d) - o.max(d));
            if (max > eps || Double.isNaN(max))
                return false;
        }
        return true;
    }

    public static boolean equals(AABBArray thiz, int i, AABB aabb) {
        // Uses AABB.EPS as the default tolerance.
        return equals(thiz, i, aabb, AABB.EPS);
    }

    static boolean equals(AABBArray thiz, int i, AABBArray aabbArray, int j, double eps) {
        assert aabbArray.dims() == thiz.dims();
        final int dims = thiz.dims();
        for (int d = 0; d < dims; d++) {
            double min = Math.abs(thiz.min(i, d) - aabbArray.min(j, d));
            if (min > eps || Double.isNaN(min))
                return false;
            double max = Math.abs(thiz.max(i, d) - aabbArray.max(j, d));
            if (max > eps || Double.isNaN(max))
                return false;
        }
        return true;
    }

    public static boolean equals(AABBArray thiz, int i, AABBArray aabbArray, int j) {
        return equals(thiz, i, aabbArray, j, AABB.EPS);
    }

    public static double volume(AABBArray thiz, int i) {
        // Invalid entries count as zero; for example, a 2D entry [0,2]x[1,4] gives 2*3 = 6.
        if (!thiz.isValid(i))
            return 0.0;
        double volume = 1.0;
        for (int d = 0; d < thiz.dims(); d++) {
            volume *= thiz.max(i, d) - thiz.min(i, d);
        }
        return volume;
    }

    public static double margin(AABBArray thiz, int i) {
        // Sums the extents without a validity check, giving 2+3 = 5 for the entry above.
        double margin = 0.0;
        for (int d = 0; d < thiz.dims(); d++) {
            margin += thiz.max(i, d) - thiz.min(i, d);
        }
        return margin;
    }

    public static double center(AABBArray thiz, int i, int dim) {
        // Midpoint of the axis range; for example, [1,4] gives 2.5.
        return (thiz.max(i, dim) + thiz.min(i, dim)) / 2.0;
    }

    public static void enlargeTo(AABBArray thiz, int i, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        // An invalid target box is overwritten with the entry rather than merged; copyTo itself
        // clears it again if the entry is also invalid.
        if (!aabb.isValid()) {
            AABBArrays.copyTo(thiz, i, aabb);
            return;
        }

        for (int d = 0; d < thiz.dims(); d++) {
                // Widens each axis of the target to cover the entry; for example, target [0,1] and
                // entry [2,5] give [0,5].
                aabb.min(d, AABB.min(aabb.min(d), thiz.min(i, d)));
                aabb.max(d, AABB.max(aabb.max(d), thiz.max(i, d)));
        }
    }

    public static boolean contained(AABBArray thiz, int i, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            // Both of the entry's bounds must fall in the given box's range on every axis; the
            // first axis that fails returns false.
            if (!(AABB.in(thiz.min(i, d), aabb.min(d), aabb.max(d))
                    && AABB.in(thiz.max(i, d), aabb.min(d), aabb.max(d)))) {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(AABBArray thiz, int i, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            // The reverse of contained: the given box's bounds must lie within the entry's range
            // on every axis.
            if (!(AABB.in(aabb.min(d), thiz.min(i, d), thiz.max(i, d))
                    && AABB.in(aabb.max(d), thiz.min(i, d), thiz.max(i, d)))) {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(AABBArray thiz, int i, AABBArray aabbArray, int j) {
        assert aabbArray.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            if (!(AABB.in(aabbArray.min(j, d), thiz.min(i, d), thiz.max(i, d))
                    && AABB.in(aabbArray.max(j, d), thiz.min(i, d), thiz.max(i, d)))) {
                return false;
            }
        }
        return true;
    }

    public static boolean intersects(AABBArray thiz, int i, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            // One axis without overlap is enough to rule out an intersection, so the loop stops
            // there.
            if (!AABB.isOverlap(aabb.min(d), aabb.max(d), thiz.min(i, d), thiz.max(i, d)))
                return false;
        }
        return true;
    }

    public static boolean intersects(AABBArray thiz, int i, AABBArray aabbArray, int j) {
        assert aabbArray.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            if (!AABB.isOverlap(aabbArray.min(j, d), aabbArray.max(j, d), thiz.min(i, d), thiz.max(i, d)))
                return false;
        }
        return true;
    }

    public static double volumeAfterEnlarge(AABBArray thiz, int i, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        double volume = 1.0;
        for (int d = 0; d < thiz.dims(); d++) {
            // Multiplies the extents of the per-axis union without a validity check; for example,
            // [0,1]x[0,1] with [2,3]x[0,1] gives 3*1 = 3.
            volume *= AABB.max(aabb.max(d), thiz.max(i, d)) - AABB.min(aabb.min(d), thiz.min(i, d));
        }
        return volume;
    }

    public static double volumeAfterEnlarge(AABBArray thiz, int i, AABBArray aabbArray, int j) {
        assert aabbArray.dims() == thiz.dims();
        double volume = 1.0;
        for (int d = 0; d < thiz.dims(); d++) {
            volume *= AABB.max(aabbArray.max(j, d), thiz.max(i, d)) - AABB.min(aabbArray.min(j, d), thiz.min(i, d));
        }
        return volume;
    }

    public static double overlap(AABBArray thiz, int i, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        double overlap = 1.0;
        for (int d = 0; d < thiz.dims(); d++) {
            // Product of the per-axis overlaps, so a 0 on any axis makes the total 0.
            overlap *= AABB.overlap(aabb.min(d), aabb.max(d), thiz.min(i, d), thiz.max(i, d));
        }
        return overlap;
    }

    public static double distanceSquared(AABBArray thiz, int i, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        double distanceSquared = 0.0;
        for (int d = 0; d < thiz.dims(); d++) {
            // Squares and sums the per-axis AABB.distance values; for example, axis distances of 3
            // and 4 give 25.
            double axisDistance = AABB.distance(thiz.min(i, d), thiz.max(i, d), aabb.min(d), aabb.max(d));
            distanceSquared += axisDistance * axisDistance;
        }
        return distanceSquared;
    }

    public static double distanceSquared(AABBArray thiz, int i, AABBArray aabbArray, int j) {
        assert aabbArray.dims() == thiz.dims();
        double distanceSquared = 0.0;
        for (int d = 0; d < thiz.dims(); d++) {
            double axisDistance = AABB.distance(thiz.min(i, d), thiz.max(i, d), aabbArray.min(j, d), aabbArray.max(j, d));
            distanceSquared += axisDistance * axisDistance;
        }
        return distanceSquared;
    }

    /*
     * @return The representation of the array: (aabbs and dimensions separated with [, ] and axes are separated using x).
     */
    public static String toString(AABBArray thiz) {
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (int i = 0; i < thiz.length(); i++) {
            boolean valid = thiz.isValid(i);
            for (int d = 0; d < thiz.dims(); d++) {
                sb.append('[').append(valid ? thiz.min(i, d) : Double.NaN).append(", ").append(valid ? thiz.max(i, d)
                        : Double.NaN).append(']').append('x');
            }
            // Drops the trailing 'x' after the last axis; for example, a 2D entry gives "[0.0,
            // 1.0]x[2.0, 3.0]".
            sb.delete(sb.length() - 1, sb.length());
            sb.append(", ");
        }
        // Removes the ", " left after the last entry before the closing parenthesis is added.
        sb.delete(sb.length() - 2, sb.length());
        sb.append(')');
        return sb.toString();
    }

    /**
     * Private so that this holder of static helpers cannot be instantiated.
     */
    private AABBArrays() {
    }
}
