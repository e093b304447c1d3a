// Replacement for the outside library class co.paralleluniverse.common.util.Objects: null-safe equality and identity helpers.
package co.paralleluniverse.common.util;

public final class Objects {
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Identity string that never calls o.toString().
     */
    public static String systemToString(Object o) {
        return o == null ? "null" : o.getClass().getName() + "@" + systemObjectId(o);
    }

    public static String systemObjectId(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }

    /**
     * Wraps o so that equality is identity; two wrappers of the same object are equal.
     */
    public static Object identity(Object o) {
        return new Identity(o);
    }

    private static final class Identity {
        private final Object o;

        Identity(Object o) {
            this.o = o;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Identity && ((Identity) obj).o == o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(o);
        }

        @Override
        public String toString() {
            return String.valueOf(o);
        }
    }

    private Objects() {
    }
}
