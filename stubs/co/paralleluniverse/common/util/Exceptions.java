// Replacement for the outside library class co.paralleluniverse.common.util.Exceptions: rethrows any throwable unchecked.
package co.paralleluniverse.common.util;

public final class Exceptions {
    /**
     * Never returns: unchecked throwables are rethrown unchanged, checked ones wrapped in a
     * RuntimeException. The return type lets callers write "throw rethrow(t)".
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
        throw new RuntimeException(t);
    }

    private Exceptions() {
    }
}
