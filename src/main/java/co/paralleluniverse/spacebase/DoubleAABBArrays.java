/*
 * Shared slot logic for the double-backed box arrays, written only against the DoubleAABBArray
 * accessors so that it serves any dimension count. NaN bounds mark an empty slot: clear writes
 * them, isValid rejects them, and enlarge treats such a slot as a copy target instead of merging
 * into it.
 */
package co.paralleluniverse.spacebase;

/**
 * Auxiliary class implementing some functionality of {@link DoubleAABBArray}
 */
final class DoubleAABBArrays {

    /**
     * A degenerate box with min == max is valid; only NaN, or min above max, in any dimension
     * fails it.
     */
    public static boolean isValid(DoubleAABBArray thiz, int index) {
        for (int i = 0; i < thiz.dims(); i++) {
            if (Double.isNaN(thiz.min(index, i)) || Double.isNaN(thiz.max(index, i)) || thiz.min(index, i) > thiz.max(index, i))
                return false;
        }
        return true;
    }

    /**
     * NaN in both bounds makes every later isValid on this slot return false until something is
     * written.
     */
    public static void clear(DoubleAABBArray thiz, int index) {
        for (int i = 0; i < thiz.dims(); i++) {
            thiz.min(index, i, Double.NaN);
            thiz.max(index, i, Double.NaN);
        }
    }

    public static void copy(DoubleAABBArray thiz, int index, AABB aabb) {
        // The dimension check runs only with assertions enabled; otherwise the loop follows this
        // array's dims.
        assert aabb.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.min(index, d, aabb.min(d));
            thiz.max(index, d, aabb.max(d));
        }
    }

    public static void copy(DoubleAABBArray thiz, int index, AABBArray aabbArray, int fromInd) {
        assert aabbArray.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.min(index, d, aabbArray.min(fromInd, d));
            thiz.max(index, d, aabbArray.max(fromInd, d));
        }
    }

    public static void enlarge(DoubleAABBArray thiz, int index, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        // Merging with a NaN slot would not give the incoming box, so an invalid slot is
        // overwritten by a plain copy instead.
        if (!isValid(thiz, index))
            thiz.copy(index, aabb);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                // Per dimension, take the smaller min and the larger max; example: stored [0,2]
                // enlarged by [1,5] becomes [0,5].
                thiz.min(index, d, AABB.min(aabb.min(d), thiz.min(index, d)));
                thiz.max(index, d, AABB.max(aabb.max(d), thiz.max(index, d)));
            }
        }
    }

    public static void enlarge(DoubleAABBArray thiz, int index, AABBArray aabbArray, int ind2) {
        assert aabbArray.dims() == thiz.dims();
        if (!isValid(thiz, index))
            thiz.copy(index, aabbArray, ind2);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                thiz.min(index, d, AABB.min(aabbArray.min(ind2, d), thiz.min(index, d)));
                thiz.max(index, d, AABB.max(aabbArray.max(ind2, d), thiz.max(index, d)));
            }
        }
    }

    private DoubleAABBArrays() {
    }
}
