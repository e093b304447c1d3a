/*
 * Static helpers that store each box of a CompressedAABBArray as integer min/max pairs per
 * dimension, quantized to 0..MAX_QUANT against the array's own per-dimension bounds
 * (minBound/maxBound). Mins are quantized with floor and maxes with ceil, so a decoded entry
 * always encloses the box it came from. Whenever the bounds are widened, replaced or tightened,
 * every valid entry's raw values are rescaled to the new bounds so they keep describing the same
 * region. A cleared entry is marked by raw min 1 and max 0 in dimension 0. Boxes of two or three
 * dimensions can also be packed into a long, one byte per value, and compared, merged or measured
 * against stored entries using only integer arithmetic.
 */
package co.paralleluniverse.spacebase;

final class CompressedAABBArrays {
    /**
     * Tolerance for comparing a fractional compressed coordinate with a stored integer one, and
     * for spotting a value that sits on zero-extent bounds.
     */
    private static final double ERROR = 1E-10;
    /**
     * Eight bits per coordinate lets all six raw values of a 3-D box fit in the low 48 bits of a
     * long.
     */
    public static final int NUM_BITS = 8;
    /**
     * Largest raw value (255); also used as the bit mask that keeps a value to NUM_BITS bits.
     */
    static final int MAX_QUANT = (1 << NUM_BITS) - 1;

    public static AABB getBounds(CompressedAABBArray thiz) {
        final AABB bounds = AABB.create(thiz.dims());
        for (int d = 0; d < thiz.dims(); d++) {
            bounds.min(d, thiz.minBound(d));
            bounds.max(d, thiz.maxBound(d));
        }
        return bounds;
    }

    /**
     * Quantizes a box minimum against the array's current bounds in dimension dim.
     */
    public static int compressMin(CompressedAABBArray thiz, int dim, double value) {
        return compressMin(thiz, thiz.minBound(dim), thiz.maxBound(dim), value);
    }

    /**
     * Values at or below min give 0 and values at or above max give MAX_QUANT; anything between is
     * scaled and rounded down, so the stored min never exceeds the true min. Example: bounds [0,
     * 10], value 3 scales to 76.5 and is stored as 76.
     */
    public static int compressMin(CompressedAABBArray thiz, double min, double max, double value) {
        // Allows one ulp outside the bounds for rounding, checked in float precision when the
        // array is not double-precision.
        assert ((AABB) thiz).isDouble() ? value >= min - Math.ulp(value) && value <= max + Math.ulp(value)
                : (float) value >= (float) min - Math.ulp((float) value) && (float) value <= (float) max + Math.ulp((float) value)
                : "value " + value + " is not in range: [" + min + ", " + max + "]";
        final int res;
        // With zero-extent bounds every value lands in one of these two branches, so compress
        // never divides by a zero extent here.
        if (value <= min)
            res = 0;
        else if (value >= max)
            res = MAX_QUANT;
        else {
            final double c = compress(min, max, value);
            res = (int) Math.floor(c);
            assert res >= 0 && res <= MAX_QUANT;
        }
        return res;
    }

    public static int compressMax(CompressedAABBArray thiz, int dim, double value) {
        return compressMax(thiz, thiz.minBound(dim), thiz.maxBound(dim), value);
    }

    /**
     * Same as compressMin but rounds up, so the stored max never falls below the true max.
     * Example: bounds [0, 10], value 3 scales to 76.5 and is stored as 77.
     */
    public static int compressMax(CompressedAABBArray thiz, double min, double max, double value) {
        assert ((AABB) thiz).isDouble() ? value >= min - Math.ulp(value) && value <= max + Math.ulp(value)
                : (float) value >= (float) min - Math.ulp((float) value) && (float) value <= (float) max + Math.ulp((float) value)
                : "value " + value + " is not in range: [" + min + ", " + max + "]";
        final int res;
        if (value <= min)
            res = 0;
        else if (value >= max)
            res = MAX_QUANT;
        else {
            final double c = compress(min, max, value);
            res = (int) Math.ceil(c);
            assert res >= 0 && res <= MAX_QUANT;
        }
        return res;
    }

    /**
     * Converts a stored raw value back to a coordinate in dimension dim.
     */
    public static double decompress(CompressedAABBArray thiz, int dim, int value) {
        return decompress(thiz.minBound(dim), thiz.maxBound(dim), value);
    }

    /**
     * Raw 0 and MAX_QUANT return the bounds exactly rather than through arithmetic that could
     * round. Example: bounds [0, 10], raw 51 gives 51 / 255 * 10 = 2.0.
     */
    private static double decompress(double min, double max, int value) {
        if (value == 0)
            return min;
        if (value == MAX_QUANT)
            return max;
        // Keeps only the low NUM_BITS bits before scaling.
        value = value & MAX_QUANT;
        final double delta = max - min;
        final double ratio = value / (double) MAX_QUANT;
        return ratio * delta + min;
    }

    /**
     * Returns the unrounded raw position of value, which may be fractional and falls outside
     * 0..MAX_QUANT for values outside the bounds. Example: bounds [0, 10], value 3 gives 76.5.
     */
    private static double compress(double min, double max, double value) {
        final double delta = max - min;
        // A zero extent with the value on the bound returns 0 instead of computing 0 / 0.
        if (delta == 0 && Math.abs(min - value) < ERROR)
            return 0;
        final double dv = value - min;
        final double ratio = dv / delta;
        return ratio * MAX_QUANT;
    }

    /**
     * Tests the array's bounds, not any entry: both ends of the box must lie within the bounds in
     * every dimension.
     */
    public static boolean contains(CompressedAABBArray thiz, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            if (!AABB.in(aabb.min(d), thiz.minBound(d), thiz.maxBound(d))
                    || !AABB.in(aabb.max(d), thiz.minBound(d), thiz.maxBound(d)))
                return false;
        }
        return true;
    }

    /**
     * Same test as above for entry index of another box array.
     */
    public static boolean contains(CompressedAABBArray thiz, AABBArray aabbArray, int index) {
        assert aabbArray.dims() == thiz.dims();
        for (int d = 0; d < thiz.dims(); d++) {
            if (!AABB.in(aabbArray.min(index, d), thiz.minBound(d), thiz.maxBound(d))
                    || !AABB.in(aabbArray.max(index, d), thiz.minBound(d), thiz.maxBound(d)))
                return false;
        }
        return true;
    }

    /**
     * Grows the bounds to take in the box. Invalid bounds are simply replaced; otherwise only
     * dimensions where the box sticks out are widened to the union, and setBounds rescales the
     * stored entries in those dimensions.
     */
    public static void enlargeBounds(CompressedAABBArray thiz, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        if (!thiz.isValidBounds()) {
            justSetBounds(thiz, aabb);
        } else {
            for (int d = 0; d < thiz.dims(); d++) {
                final double min = thiz.minBound(d);
                final double max = thiz.maxBound(d);
                final double am = aabb.min(d);
                final double aM = aabb.max(d);

                if (am < min || aM > max) {
                    final double newMin = AABB.min(am, min);
                    final double newMax = AABB.max(aM, max);
                    setBounds(thiz, d, newMin, newMax);
                }
            }
        }
    }

    /**
     * Array-entry version of enlargeBounds; on invalid bounds the overwrite also clears every
     * entry.
     */
    public static void enlargeBounds(CompressedAABBArray thiz, AABBArray aabbArray, int index) {
        assert aabbArray.dims() == thiz.dims();
        if (!thiz.isValidBounds()) {
            justSetBounds(thiz, aabbArray, index);
        } else {
            for (int d = 0; d < thiz.dims(); d++) {
                final double min = thiz.minBound(d);
                final double max = thiz.maxBound(d);
                final double am = aabbArray.min(index, d);
                final double aM = aabbArray.max(index, d);

                if (am < min || aM > max) {
                    final double newMin = AABB.min(am, min);
                    final double newMax = AABB.max(aM, max);
                    setBounds(thiz, d, newMin, newMax);
                }
            }
        }
    }

    /**
     * Overwrites the bounds with the box's extents without rescaling any entry.
     */
    private static void justSetBounds(CompressedAABBArray thiz, AABB aabb) {
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.minBound(d, aabb.min(d));
            thiz.maxBound(d, aabb.max(d));
        }
    }

    /**
     * Overwrites the bounds with entry index of the source array.
     */
    private static void justSetBounds(CompressedAABBArray thiz, AABBArray aabbArray, int index) {
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.minBound(d, aabbArray.min(index, d));
            thiz.maxBound(d, aabbArray.max(index, d));
        }
        // Every entry is then marked invalid, leaving the array empty under the new bounds.
        for (int i = 0; i < thiz.length(); i++)
            thiz.clear(i);
    }

    /**
     * Replaces the bounds with the box, which may shrink them; entries outside the new range are
     * clamped by the per-dimension setBounds.
     */
    public static void setBounds(CompressedAABBArray thiz, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        if (!thiz.isValidBounds()) {
            justSetBounds(thiz, aabb);
        } else {
            for (int d = 0; d < thiz.dims(); d++)
                setBounds(thiz, d, aabb.min(d), aabb.max(d));
        }
    }

    public static void setBounds(CompressedAABBArray thiz, AABBArray aabbArray, int index) {
        assert aabbArray.dims() == thiz.dims();
        if (!thiz.isValidBounds()) {
            justSetBounds(thiz, aabbArray, index);
        } else {
            for (int d = 0; d < thiz.dims(); d++)
                setBounds(thiz, d, aabbArray.min(index, d), aabbArray.max(index, d));
        }
    }

    /**
     * Rescales every valid entry of dimension dim from the old bounds to [minBound, maxBound],
     * then stores the new bounds. A raw r means oldMin + r / 255 * oldExtent, so its new raw is r
     * * mult + add. Example: old [0, 10], new [-10, 10] gives mult 0.5 and add 127.5, so raw min 0
     * becomes floor(127.5) = 127.
     */
    public static void setBounds(CompressedAABBArray thiz, int dim, double minBound, double maxBound) {
        // If either current bound is NaN the method returns at once, changing neither entries nor
        // bounds.
        if (Double.isNaN(thiz.minBound(dim)) || Double.isNaN(thiz.maxBound(dim))) // no need to resize
            return;

        // mult and add must be read from the old bounds before they are overwritten at the end.
        final double oldExtent = thiz.maxBound(dim) - thiz.minBound(dim);
        final double newExtent = maxBound - minBound;
        final double mult = oldExtent / newExtent;
        final double add = ((thiz.minBound(dim) - minBound) / newExtent) * MAX_QUANT;

        for (int i = 0; i < thiz.length(); i++) {
            // Cleared entries are skipped so their min 1 / max 0 marker is not rescaled into a
            // pair that could look valid.
            if (!thiz.isValid(i))
                continue;
            double minRaw = thiz.minRaw(i, dim) * mult + add;
            int minInt = (int) Math.floor(minRaw); // lower limit should be rounded down
            // Clamping keeps rescaled values in 0..MAX_QUANT when the new bounds are narrower than
            // an entry.
            minInt = Math.max(Math.min(minInt, MAX_QUANT), 0);
            thiz.minRaw(i, dim, minInt);

            double maxRaw = thiz.maxRaw(i, dim) * mult + add;
            int maxInt = (int) Math.ceil(maxRaw); // upper limit should be rounded up
            maxInt = Math.max(Math.min(maxInt, MAX_QUANT), 0);
            thiz.maxRaw(i, dim, maxInt);
        }
        thiz.minBound(dim, minBound);
        thiz.maxBound(dim, maxBound);
    }

    public static void clear(CompressedAABBArray thiz, int index) {
        // Only dimension 0 is touched; the other dimensions keep whatever raw values they had.
        thiz.minRaw(index, 0, 1); // min bigger than max means invalid AABB
        thiz.maxRaw(index, 0, 0);
    }

    /**
     * Any entry whose dimension-0 raw pair is exactly (1, 0) reads as invalid; floor of a min and
     * ceil of a max with min <= max never yield min above max, so quantized boxes avoid this pair.
     */
    public static boolean isValid(CompressedAABBArray thiz, int index) {
        // cleared indexes have min > max, which is used as a flag
        return !(thiz.minRaw(index, 0) == 1 && thiz.maxRaw(index, 0) == 0);
    }

    /**
     * Quantizes a box into slot index. An invalid box clears the slot; otherwise the bounds are
     * widened first so that compressMin and compressMax see values inside them.
     */
    public static void copy(CompressedAABBArray thiz, int index, AABB aabb) {
        if (!aabb.isValid()) {
            thiz.clear(index);
            return;
        }
        if (!thiz.boundsContain(aabb))
            thiz.enlargeBounds(aabb);
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.minRaw(index, d, compressMin(thiz, d, aabb.min(d)));
            thiz.maxRaw(index, d, compressMax(thiz, d, aabb.max(d)));
        }
    }

    /**
     * Copies entry ind2 of any box array into slot index, widening the bounds first if needed.
     */
    public static void copy(CompressedAABBArray thiz, int index, AABBArray aabbArray, int ind2) {
        if (!aabbArray.isValid(ind2)) {
            thiz.clear(index);
            return;
        }
        if (!thiz.boundsContain(aabbArray, ind2))
            thiz.enlargeBounds(aabbArray, ind2);
        // Within the same array both slots share the bounds, so raw values are copied as they are,
        // with no requantization.
        if (aabbArray == thiz)
            thiz.fastCopy(thiz, ind2, index);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                thiz.minRaw(index, d, compressMin(thiz, d, aabbArray.min(ind2, d)));
                thiz.maxRaw(index, d, compressMax(thiz, d, aabbArray.max(ind2, d)));
            }
        }
    }

    /**
     * Copies raw values verbatim; they are then read against this array's bounds, whatever the
     * source's bounds were.
     */
    public static void copyRaw(CompressedAABBArray thiz, int index, CompressedAABBArray aabbArray, int ind2) {
        thiz.fastCopy(aabbArray, ind2, index);
    }

    /**
     * Grows slot index to the union of itself and the box. The box must already lie inside the
     * bounds, otherwise an AssertionError is thrown even with assertions disabled. Example: raw
     * [10, 20] merged with a box compressing to [5, 15] becomes [5, 20].
     */
    public static void enlarge(CompressedAABBArray thiz, int index, AABB aabb) {
        if (!thiz.boundsContain(aabb))
            throw new AssertionError("Bounds " + getBounds(thiz) + " do not contain " + aabb);
        // An invalid slot is overwritten instead of merged, since merging with the (1, 0) marker
        // would give a wrong range.
        if (!thiz.isValid(index))
            thiz.copy(index, aabb);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                final int min = compressMin(thiz, d, aabb.min(d));
                thiz.minRaw(index, d, Math.min(min, thiz.minRaw(index, d)));
                final int max = compressMax(thiz, d, aabb.max(d));
                thiz.maxRaw(index, d, Math.max(max, thiz.maxRaw(index, d)));
            }
        }
    }

    /**
     * Array-entry version of enlarge; the source entry must lie inside this array's bounds.
     */
    public static void enlarge(CompressedAABBArray thiz, int index, AABBArray aabbArray, int ind2) {
        if (!thiz.boundsContain(aabbArray, ind2))
            throw new AssertionError("Bounds " + getBounds(thiz) + " do not contain " + aabbArray.get(ind2));
        if (!thiz.isValid(index))
            thiz.copy(index, aabbArray, ind2);
        else {
            final CompressedAABBArray other = aabbArray instanceof CompressedAABBArray ? (CompressedAABBArray) aabbArray : null;
            // Raw values are merged directly when the source is this array, or a compressed array
            // for which both boundsContain checks pass; otherwise the source entry is requantized
            // against these bounds.
            if (other == thiz || (other != null && other.boundsContain((AABB) thiz) && thiz.boundsContain((AABB) other))) {
                for (int d = 0; d < thiz.dims(); d++) {
                    thiz.minRaw(index, d, Math.min(thiz.minRaw(index, d), other.minRaw(ind2, d)));
                    thiz.maxRaw(index, d, Math.max(thiz.maxRaw(index, d), other.maxRaw(ind2, d)));
                }
            } else {
                for (int d = 0; d < thiz.dims(); d++) {
                    final int min = compressMin(thiz, d, aabbArray.min(ind2, d));
                    thiz.minRaw(index, d, Math.min(min, thiz.minRaw(index, d)));
                    final int max = compressMax(thiz, d, aabbArray.max(ind2, d));
                    thiz.maxRaw(index, d, Math.max(max, thiz.maxRaw(index, d)));
                }
            }
        }
    }

    /**
     * Shrinks each dimension's bounds to the raw range actually used by valid entries and rescales
     * them through setBounds; returns whether anything changed. Example: bounds [0, 10] with
     * entries spanning raw [51, 204] become [2, 8], and those raw values become 0 and 255.
     */
    public static boolean tightFit(CompressedAABBArray thiz) {
        boolean adjusted = false;
        // Captured before the loop because clear() may run inside it.
        final boolean wasValid = thiz.isValidBounds();
        for (int d = 0; d < thiz.dims(); d++) {
            // Sentinels so the first valid entry sets both min and max.
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            boolean foundValid = false;
            for (int i = 0; i < thiz.length(); i++) {
                if (thiz.isValid(i)) {
                    foundValid = true;
                    final int m = thiz.minRaw(i, d);
                    final int M = thiz.maxRaw(i, d);
                    if (m < min)
                        min = m;
                    if (M > max)
                        max = M;
                }
            }
            if (foundValid) {
                // Skips dimensions already tight: used range 0..MAX_QUANT, or zero-extent bounds,
                // which cannot shrink.
                if ((min > 0) || (max < MAX_QUANT && thiz.maxBound(d) - thiz.minBound(d) > 0)) {
                    final double newMin = decompress(thiz, d, min);
                    final double newMax = decompress(thiz, d, max);
                    setBounds(thiz, d, newMin, newMax);
                    adjusted = true;
                }
            } else {
                thiz.clear();
                if (wasValid)
                    adjusted = true;
                break; // no valid boxes, no reason to continue
            }
        }
        return adjusted;
    }

    /**
     * Product of raw extents; 0 for invalid entries or when any dimension has min equal to max.
     * Example: raw extents 10 and 20 give 200.
     */
    public static int rawVolume(CompressedAABBArray thiz, int index) {
        if (!isValid(thiz, index))
            return 0;

        int volume = 1;
        for (int d = 0; d < thiz.dims(); d++) {
            final int rawExtent = thiz.maxRaw(index, d) - thiz.minRaw(index, d);
            volume *= rawExtent;
        }
        return volume;
    }

    /**
     * Converts each raw extent to real units before multiplying. Example: raw extent 51 within
     * bounds [0, 10] contributes 2.0.
     */
    public static double volume(CompressedAABBArray thiz, int index) {
        if (!isValid(thiz, index))
            return 0.0;

        double volume = 1;
        for (int d = 0; d < thiz.dims(); d++) {
            final double delta = thiz.maxBound(d) - thiz.minBound(d);
            final int rawExtent = thiz.maxRaw(index, d) - thiz.minRaw(index, d);
            volume *= (rawExtent / (double) MAX_QUANT) * delta;
        }
        return volume;
    }

    public double margin(CompressedAABBArray thiz, int index) {
        double margin = 1;
        for (int d = 0; d < thiz.dims(); d++)
            margin += AABB.max((double) index, (double) d) - AABB.min((double) index, (double) d);
        return margin;
    }

    /**
     * Compares unrounded compressed coordinates with stored ones within ERROR, so a match needs
     * the box edges to fall on quantization steps. Example: with bounds [0, 10], stored raw 51
     * matches 2.0 but not 2.01, which compresses to about 51.26.
     */
    public static boolean equals(CompressedAABBArray thiz, int index, AABB aabb) {
        double err = ERROR;
        for (int d = 0; d < thiz.dims(); d++) {
            final double minBound = thiz.minBound(d);
            final double maxBound = thiz.maxBound(d);
            final double min = compress(minBound, maxBound, aabb.min(d));
            if (Math.abs(thiz.minRaw(index, d) - min) > err)
                return false;
            final double max = compress(minBound, maxBound, aabb.max(d));
            if (Math.abs(thiz.maxRaw(index, d) - max) > err)
                return false;
        }
        return true;
    }

    public static boolean equals(CompressedAABBArray thiz, int index, AABBArray a, int ind2) {
        // Slots of the same array share bounds, so exact integer comparison is enough.
        if (a == thiz) {
            for (int d = 0; d < thiz.dims(); d++)
                if ((thiz.minRaw(index, d) != thiz.minRaw(ind2, d)) || (thiz.maxRaw(index, d) != thiz.maxRaw(ind2, d)))
                    return false;
            return true;
        } else {
            double err = ERROR;
            final boolean otherCompressed = a instanceof CompressedAABBArray;
            final CompressedAABBArray oc = otherCompressed ? (CompressedAABBArray) a : null;
            for (int d = 0; d < thiz.dims(); d++) {
                final double minBound = thiz.minBound(d);
                final double maxBound = thiz.maxBound(d);

                // When the other array has wider bounds its quantization steps are coarser, so the
                // tolerance is scaled by the extent ratio; the scaled err carries into later
                // dimensions.
                if (otherCompressed) { // this is approximate but it's better than nothing
                    final double delta = maxBound - minBound;
                    final double otherDelta = oc.maxBound(d) - oc.minBound(d);
                    if (otherDelta > delta)
                        err *= otherDelta / delta;
                }

                final double min = compress(minBound, maxBound, a.min(ind2, d));
                if (Math.abs(thiz.minRaw(index, d) - min) > err)
                    return false;
                final double max = compress(minBound, maxBound, a.max(ind2, d));
                if (Math.abs(thiz.maxRaw(index, d) - max) > err)
                    return false;
            }
            return true;
        }
    }

    /**
     * True when both compressed ends of the box lie within the entry's raw range widened by err in
     * every dimension.
     */
    public static boolean contains(CompressedAABBArray thiz, int index, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        double err = ERROR;
        for (int d = 0; d < thiz.dims(); d++) {
            final double minBound = thiz.minBound(d);
            final double maxBound = thiz.maxBound(d);
            final double min = thiz.minRaw(index, d);
            final double max = thiz.maxRaw(index, d);
            final double am = compress(minBound, maxBound, aabb.min(d));
            final double aM = compress(minBound, maxBound, aabb.max(d));
            if (!AABB.in(am, min - err, max + err) || !AABB.in(aM, min - err, max + err))
                return false;
        }
        return true;
    }

    /**
     * Same-array case compares raw integers exactly; otherwise the source entry is compressed
     * against these bounds and tested with tolerance, scaled as in equals.
     */
    public static boolean contains(CompressedAABBArray thiz, int index, AABBArray aabbArray, int ind2) {
        if (aabbArray == thiz) {
            for (int d = 0; d < thiz.dims(); d++) {
                final int min = thiz.minRaw(index, d);
                final int max = thiz.maxRaw(index, d);
                final int am = thiz.minRaw(ind2, d);
                final int aM = thiz.maxRaw(ind2, d);
                if (!in(am, min, max) || !in(aM, min, max))
                    return false;
            }
            return true;
        } else {
            double err = ERROR;
            final boolean otherCompressed = aabbArray instanceof CompressedAABBArray;
            final CompressedAABBArray oc = otherCompressed ? (CompressedAABBArray) aabbArray : null;

            for (int d = 0; d < thiz.dims(); d++) {
                final double minBound = thiz.minBound(d);
                final double maxBound = thiz.maxBound(d);
                
                if (otherCompressed) { // this is approximate but it's better than nothing
                    final double delta = maxBound - minBound;
                    final double otherDelta = oc.maxBound(d) - oc.minBound(d);
                    if (otherDelta > delta)
                        err *= otherDelta / delta;
                }

                final double min = thiz.minRaw(index, d);
                final double max = thiz.maxRaw(index, d);
                final double am = compress(minBound, maxBound, aabbArray.min(ind2, d));
                final double aM = compress(minBound, maxBound, aabbArray.max(ind2, d));
                if (!AABB.in(am, min - err, max + err) || !AABB.in(aM, min - err, max + err))
                    return false;
            }
            return true;
        }
    }

    /**
     * Reverse of contains: the entry's raw range must lie within the box's compressed range,
     * widened by err.
     */
    public static boolean contained(CompressedAABBArray thiz, int index, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        double err = ERROR;
        for (int d = 0; d < thiz.dims(); d++) {
            final double minBound = thiz.minBound(d);
            final double maxBound = thiz.maxBound(d);
            final double min = thiz.minRaw(index, d);
            final double max = thiz.maxRaw(index, d);
            final double am = compress(minBound, maxBound, aabb.min(d));
            final double aM = compress(minBound, maxBound, aabb.max(d));
            if (!AABB.in(min, am - err, aM + err) || !AABB.in(max, am - err, aM + err))
                return false;
        }
        return true;
    }

    /**
     * True when the box's compressed range overlaps the entry's raw range, widened by err, in
     * every dimension.
     */
    public static boolean intersects(CompressedAABBArray thiz, int index, AABB aabb) {
        assert aabb.dims() == thiz.dims();
        double err = ERROR;
        for (int d = 0; d < thiz.dims(); d++) {
            final double minBound = thiz.minBound(d);
            final double maxBound = thiz.maxBound(d);
            final double min = thiz.minRaw(index, d);
            final double max = thiz.maxRaw(index, d);
            final double am = compress(minBound, maxBound, aabb.min(d));
            final double aM = compress(minBound, maxBound, aabb.max(d));
            if (!AABB.isOverlap(am, aM, min - err, max + err))
                return false;
        }
        return true;
    }

    /**
     * Same-array case tests overlap on raw integers; otherwise uses compressed values with
     * tolerance scaled as in equals.
     */
    public static boolean intersects(CompressedAABBArray thiz, int index, AABBArray aabbArray, int ind2) {
        if (aabbArray == thiz) {
            for (int d = 0; d < thiz.dims(); d++) {
                final int min = thiz.minRaw(index, d);
                final int max = thiz.maxRaw(index, d);
                final int am = thiz.minRaw(ind2, d);
                final int aM = thiz.maxRaw(ind2, d);
                if (!isOverlap(am, aM, min, max))
                    return false;
            }
            return true;
        } else {
            double err = ERROR;
            final boolean otherCompressed = aabbArray instanceof CompressedAABBArray;
            final CompressedAABBArray oc = otherCompressed ? (CompressedAABBArray) aabbArray : null;

            for (int d = 0; d < thiz.dims(); d++) {
                final double minBound = thiz.minBound(d);
                final double maxBound = thiz.maxBound(d);

                if (otherCompressed) { // this is approximate but it's better than nothing
                    final double delta = maxBound - minBound;
                    final double otherDelta = oc.maxBound(d) - oc.minBound(d);
                    if (otherDelta > delta)
                        err *= otherDelta / delta;
                }

                final double min = thiz.minRaw(index, d);
                final double max = thiz.maxRaw(index, d);
                final double am = compress(minBound, maxBound, aabbArray.min(ind2, d));
                final double aM = compress(minBound, maxBound, aabbArray.max(ind2, d));
                if (!AABB.isOverlap(am, aM, min - err, max + err))
                    return false;
            }
            return true;
        }
    }

    /**
     * Quantizes a 2-D or 3-D box against these bounds and packs it; the bounds must contain the
     * box, and a 2-D box leaves the Z fields 0.
     */
    public static long getRawAABB(CompressedAABBArray thiz, AABB aabb) {
        if (!thiz.boundsContain(aabb))
            throw new AssertionError("aabb: " + aabb + " my bounds: " + thiz + " (aabb is " + aabb.getClass().getName() + " I am " + thiz.getClass().getName() + ')');
        if ((aabb.dims() != 2) && (aabb.dims() != 3))
            throw new AssertionError();
        final int minX = compressMin(thiz, AABB.X, aabb.min(AABB.X));
        final int maxX = compressMax(thiz, AABB.X, aabb.max(AABB.X));
        final int minY = compressMin(thiz, AABB.Y, aabb.min(AABB.Y));
        final int maxY = compressMax(thiz, AABB.Y, aabb.max(AABB.Y));
        int minZ = 0;
        int maxZ = 0;

        if (aabb.dims() == 3) {
            minZ = compressMin(thiz, AABB.Z, aabb.min(AABB.Z));
            maxZ = compressMax(thiz, AABB.Z, aabb.max(AABB.Z));
        }
        return rawAABB(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Packs the stored raw values of slot index, with Z fields 0 for 2-D arrays.
     */
    public static long getRawAABB(CompressedAABBArray thiz, int index) {
        if ((thiz.dims() != 2) && (thiz.dims() != 3))
            throw new AssertionError();
        final int minX = thiz.minRaw(index, AABB.X);
        final int maxX = thiz.maxRaw(index, AABB.X);
        final int minY = thiz.minRaw(index, AABB.Y);
        final int maxY = thiz.maxRaw(index, AABB.Y);
        int minZ = 0;
        int maxZ = 0;

        if (thiz.dims() == 3) {
            minZ = thiz.minRaw(index, AABB.Z);
            maxZ = thiz.maxRaw(index, AABB.Z);
        }
        return rawAABB(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Layout, low bits first: minX, maxX, minY, maxY, minZ, maxZ, eight bits each, filling bits
     * 0..47. Masking keeps out-of-range inputs from spilling into neighbouring fields, and the
     * long fields let shifts up to 40 bits work.
     */
    public static long rawAABB(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        final long m0 = minX & MAX_QUANT;
        final long m1 = maxX & MAX_QUANT;
        final long m2 = minY & MAX_QUANT;
        final long m3 = maxY & MAX_QUANT;
        final long m4 = minZ & MAX_QUANT;
        final long m5 = maxZ & MAX_QUANT;

        return m0 | (m1 << NUM_BITS) | (m2 << (2 * NUM_BITS)) | (m3 << (3 * NUM_BITS)) | (m4 << (4 * NUM_BITS)) | (m5 << (5 * NUM_BITS));
    }

    /**
     * Each dimension uses 16 bits, with min in the lower byte. Example: dim 1 shifts by 16 to
     * reach minY.
     */
    static int minRawAABB(long raw, int dim) {
        final int shift = 2 * NUM_BITS * dim;
        final long mask = ((long) MAX_QUANT) << shift;
        return (int) ((raw & mask) >> shift);
    }

    /**
     * Max sits one byte above the min of the same dimension. Example: dim 2 shifts by 40 to reach
     * maxZ.
     */
    static int maxRawAABB(long raw, int dim) {
        final int shift = (2 * NUM_BITS * dim) + NUM_BITS;
        final long mask = ((long) MAX_QUANT) << shift;
        return (int) ((raw & mask) >> shift);
    }

    /**
     * Returns a copy of raw with dimension dim's min replaced, clearing the old bits before ORing
     * in the new value.
     */
    static long minRawAABB(long raw, int dim, int value) {
        final int shift = 2 * NUM_BITS * dim;
        final long mask = ((long) MAX_QUANT) << shift;
        final long v = value & MAX_QUANT;
        raw = raw & (~mask);    // clear the mask
        raw = raw | (v << shift);
        return raw;
    }

    /**
     * Same as the setter above, for the max byte.
     */
    static long maxRawAABB(long raw, int dim, int value) {
        final int shift = (2 * NUM_BITS * dim) + NUM_BITS;
        final long mask = ((long) MAX_QUANT) << shift;
        final long v = value & MAX_QUANT;
        raw = raw & (~mask);    // clear the mask
        raw = raw | (v << shift);
        return raw;
    }

    /**
     * Packed boxes are already quantized, so plain integer comparisons apply; the packed box must
     * have been built against this array's current bounds for the result to mean anything.
     */
    public static boolean contains(CompressedAABBArray thiz, int index, long aabb) {
        for (int d = 0; d < thiz.dims(); d++) {
            if (!in(minRawAABB(aabb, d), thiz.minRaw(index, d), thiz.maxRaw(index, d))
                    || !in(maxRawAABB(aabb, d), thiz.minRaw(index, d), thiz.maxRaw(index, d)))
                return false;
        }
        return true;
    }

    /**
     * True when the entry's raw range lies within the packed box in every dimension.
     */
    public static boolean contained(CompressedAABBArray thiz, int index, long aabb) {
        for (int d = 0; d < thiz.dims(); d++) {
            final int min = minRawAABB(aabb, d);
            final int max = maxRawAABB(aabb, d);
            if (!in(thiz.minRaw(index, d), min, max)
                    || !in(thiz.maxRaw(index, d), min, max))
                return false;
        }
        return true;
    }

    /**
     * Inclusive integer overlap test in every dimension.
     */
    public static boolean intersects(CompressedAABBArray thiz, int index, long aabb) {
        for (int d = 0; d < thiz.dims(); d++) {
            if (!isOverlap(minRawAABB(aabb, d), maxRawAABB(aabb, d),
                    thiz.minRaw(index, d), thiz.maxRaw(index, d)))
                return false;
        }
        return true;
    }

    /**
     * Product of per-dimension overlap lengths in raw units; any dimension without overlap makes
     * it 0.
     */
    public static int rawOverlap(CompressedAABBArray thiz, int index, long aabb) {
        int overlap = 1;
        for (int d = 0; d < thiz.dims(); d++)
            overlap *= overlap(minRawAABB(aabb, d), maxRawAABB(aabb, d), thiz.minRaw(index, d), thiz.maxRaw(index, d));
        return overlap;
    }

    /**
     * Real volume of the smallest box enclosing both the entry and the packed box. Example: raw
     * [10, 20] and [15, 40] within bounds [0, 255] give extent 30, so a factor of 30.0.
     */
    public static double volumeAfterEnlarge(CompressedAABBArray thiz, int index, long aabb) {
        double volume = 1;
        for (int d = 0; d < thiz.dims(); d++) {
            final double delta = thiz.maxBound(d) - thiz.minBound(d);
            final int rawExtent = Math.max(maxRawAABB(aabb, d), thiz.maxRaw(index, d)) - Math.min(minRawAABB(aabb, d), thiz.minRaw(index, d));
            volume *= (rawExtent / (double) MAX_QUANT) * delta;
        }
        return volume;
    }

    /**
     * Real volume of the packed box under this array's bounds.
     */
    public static double volume(CompressedAABBArray thiz, long aabb) {
        double volume = 1;
        for (int d = 0; d < thiz.dims(); d++) {
            final double delta = thiz.maxBound(d) - thiz.minBound(d);
            final int rawExtent = maxRawAABB(aabb, d) - minRawAABB(aabb, d);
            volume *= (rawExtent / (double) MAX_QUANT) * delta;
        }
        return volume;
    }

    /**
     * Raw union of slot index with the packed box; bounds must be valid. An invalid slot is set
     * outright so the (1, 0) marker is not merged in.
     */
    public static void enlarge(CompressedAABBArray thiz, int index, long aabb) {
        if (!thiz.isValidBounds())
            throw new AssertionError();
        if (!isValid(thiz, index))
            set(thiz, index, aabb);
        else {
            for (int d = 0; d < thiz.dims(); d++) {
                thiz.minRaw(index, d, Math.min(minRawAABB(aabb, d), thiz.minRaw(index, d)));
                thiz.maxRaw(index, d, Math.max(maxRawAABB(aabb, d), thiz.maxRaw(index, d)));
            }
        }
    }

    /**
     * Overwrites slot index with the packed raw values; bounds must be valid.
     */
    public static void set(CompressedAABBArray thiz, int index, long aabb) {
        if (!thiz.isValidBounds())
            throw new AssertionError();
        for (int d = 0; d < thiz.dims(); d++) {
            thiz.minRaw(index, d, minRawAABB(aabb, d));
            thiz.maxRaw(index, d, maxRawAABB(aabb, d));
        }
    }

    /**
     * Raw-unit counterpart of volumeAfterEnlarge, with no conversion to real units.
     */
    public static int rawVolumeAfterEnlarge(CompressedAABBArray thiz, int index, long aabb) {
        int volume = 1;
        for (int d = 0; d < thiz.dims(); d++) {
            final int rawExtent = Math.max(maxRawAABB(aabb, d), thiz.maxRaw(index, d)) - Math.min(minRawAABB(aabb, d), thiz.minRaw(index, d));
            volume *= rawExtent;
        }
        return volume;
    }

    /**
     * Inclusive at both ends.
     */
    private static boolean in(int value, int lb, int ub) {
        return (value >= lb && value <= ub);
    }

    /**
     * Closed intervals, so touching at a single value counts as overlap.
     */
    private static boolean isOverlap(int b1_lb, int b1_ub, int b2_lb, int b2_ub) {
        return b1_ub >= b2_lb && b2_ub >= b1_lb;
    }

    /**
     * Length of the intersection of two closed raw intervals, 0 when they are disjoint or only
     * touch. Example: [10, 30] and [20, 50] reach the second branch and give 30 - 20 = 10; [20,
     * 25] inside [10, 30] reaches the fourth case and gives 5.
     */
    static int overlap(int b1_lb, int b1_ub, int b2_lb, int b2_ub) {
        if (in(b1_ub, b2_lb, b2_ub)) {
            if (in(b1_lb, b2_lb, b2_ub))
                return b1_ub - b1_lb;
            return b1_ub - b2_lb;
        }
        if (in(b1_lb, b2_lb, b2_ub))
            return b2_ub - b1_lb;

        if (in(b2_lb, b1_lb, b1_ub) && in(b2_ub, b1_lb, b1_ub))
            return b2_ub - b2_lb;

        return 0;
    }

    /**
     * No instances; the helpers are all static except margin.
     */
    private CompressedAABBArrays() {
    }
}
