/*
 * Shared float-array routines for validity, clearing, copying and growing entries, with NaN
 * marking an empty entry. Every double written is rounded outward to a neighbouring float, so
 * stored boxes cover their sources.
 */
package co.paralleluniverse.spacebase;

final class FloatAABBArrays {
    public static boolean isValid(final FloatAABBArray thiz, final int index) {
        // there shouldn't be NaN in bounds
        for (int i = 0; i < thiz.dims(); i++) {
            // NaN must be checked explicitly because any comparison with NaN is false, so the min
            // > max test alone would pass a cleared entry.
            if (Double.isNaN(thiz.min(index, i)) || Double.isNaN(thiz.max(index, i)) || thiz.min(index, i) > thiz.max(index, i))
                return false;
        }
        return true;
    }

    public static void clear(final FloatAABBArray thiz, final int index) {
        for (int i = 0; i < thiz.dims(); i++) {
            // NaN in both bounds of every dimension marks the entry empty; isValid rejects it and
            // enlarge looks for it in dimension 0.
            thiz.min(index, i, Float.NaN);
            thiz.max(index, i, Float.NaN);
        }
    }

    public static void copy(final FloatAABBArray thiz, final int index, final AABB aabb) {
        assert aabb.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.min(index, d, doubleToFloatFloor(aabb.min(d)));
            thiz.max(index, d, doubleToFloatCeil(aabb.max(d)));
        }
    }

    public static void copy(final FloatAABBArray thiz, final int index, final AABBArray aabbArray, final int fromInd) {
        assert aabbArray.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.min(index, d, doubleToFloatFloor(aabbArray.min(fromInd, d)));
            thiz.max(index, d, doubleToFloatCeil(aabbArray.max(fromInd, d)));
        }
    }

    public static void enlarge(final FloatAABBArray thiz, final int index, final AABB aabb) {
        assert aabb.dims() == thiz.dims();
        // Only dimension 0 is checked, relying on clear setting all dimensions to NaN together; an
        // empty entry takes the box as it is.
        if (Double.isNaN(thiz.min(index, 0)))
            thiz.copy(index, aabb);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                // The merged bound is rounded outward again, so a double source bound is never
                // stored as a float inside it.
                thiz.min(index, d, doubleToFloatFloor(AABB.min(aabb.min(d), thiz.min(index, d))));
                thiz.max(index, d, doubleToFloatCeil(AABB.max(aabb.max(d), thiz.max(index, d))));
            }
        }
    }

    public static void enlarge(final FloatAABBArray thiz, final int index, final AABBArray aabbArray, final int ind2) {
        assert aabbArray.dims() == thiz.dims();
        if (Double.isNaN(thiz.min(index, 0)))
            thiz.copy(index, aabbArray, ind2);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                thiz.min(index, d, doubleToFloatFloor(AABB.min(aabbArray.min(ind2, d), thiz.min(index, d))));
                thiz.max(index, d, doubleToFloatCeil(AABB.max(aabbArray.max(ind2, d), thiz.max(index, d))));
            }
        }
    }

    static float doubleToFloatFloor(final double x) {
        final float f = (float) x;
        // Rounds toward negative infinity: 0.1 casts to a float slightly above 0.1, so the next
        // float down is returned; NaN compares false and passes through unchanged.
        return f > x ? Math.nextDown(f) : f;
    }

    static float doubleToFloatCeil(final double x) {
        final float f = (float) x;
        // Rounds toward positive infinity: 0.1 casts to a float slightly above 0.1 and is returned
        // as it is.
        return f < x ? Math.nextUp(f) : f;
    }

    private FloatAABBArrays() {
    }
}
