/*
 * Square-root helpers: the double form calls Math.sqrt, and the int form corrects Math.sqrt to the
 * exact floor, for example 15 gives 3.
 */
package co.paralleluniverse.db.util;

public final class MathUtil {
    public static double fastSqrt(double x) {
        return Math.sqrt(x);
    }

    /**
     * Integer square root, rounded down.
     */
    public static int fastSqrt(int x) {
        int r = (int) Math.sqrt(x);
        while (r * r > x)
            r--;
        while ((r + 1) * (r + 1) <= x)
            r++;
        return r;
    }

    private MathUtil() {
    }
}
