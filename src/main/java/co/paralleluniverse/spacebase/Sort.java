package co.paralleluniverse.spacebase;

/**
 * Sorts a range of double keys, moving the int values at the same positions along with them.
 */
final class Sort {
    private static final int INSERTION_SORT_THRESHOLD = 16;

    private Sort() {
    }

    /**
     * Sorts {@code keys[from, to)} ascending; {@code values[i]} follows {@code keys[i]}.
     */
    static void sort(double[] keys, int[] values, int from, int to) {
        while (to - from > INSERTION_SORT_THRESHOLD) {
            // The unsigned shift keeps the midpoint right even if from + to overflows int.
            final double pivot = keys[(from + to) >>> 1];
            int i = from;
            int j = to - 1;
            while (i <= j) {
                // No bounds checks needed: the pivot value lies in the range, and each swap leaves
                // stoppers on both sides, so both scans stay inside [from, to).
                while (keys[i] < pivot)
                    i++;
                while (keys[j] > pivot)
                    j--;
                if (i <= j)
                    swap(keys, values, i++, j--);
            }
            // recurse into the smaller part, loop on the larger one
            if (j + 1 - from < to - i) {
                sort(keys, values, from, j + 1);
                from = i;
            } else {
                sort(keys, values, i, to);
                to = j + 1;
            }
        }

        for (int i = from + 1; i < to; i++) {
            final double key = keys[i];
            final int value = values[i];
            int j = i - 1;
            for (; j >= from && keys[j] > key; j--) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
            }
            keys[j + 1] = key;
            values[j + 1] = value;
        }
    }

    /**
     * Leaves the {@code k} greatest keys of {@code keys[from, to)}, with their values, in {@code [to - k, to)}, ascending.
     * The ranges are node-sized, so the whole range is simply sorted.
     */
    static void selectGreatest(double[] keys, int[] values, int from, int to, int k) {
        assert k >= 0 && k <= to - from;
        sort(keys, values, from, to);
    }

    private static void swap(double[] keys, int[] values, int i, int j) {
        final double key = keys[i];
        keys[i] = keys[j];
        keys[j] = key;
        final int value = values[i];
        values[i] = values[j];
        values[j] = value;
    }
}
