package co.paralleluniverse.db.tree;

/**
 * Runtime exception wrapping an internal error cause.
 */
public class InternalException extends RuntimeException {
    public InternalException(Throwable cause) {
        super(cause);
    }
}
