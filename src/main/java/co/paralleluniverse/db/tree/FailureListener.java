package co.paralleluniverse.db.tree;

/**
 * Listener for operation failure.
 * See {@link Tree#join() join} and {@link Tree#joinAllPendingOperations() joinAllPendingOperations}.
 */
public interface FailureListener {
    /**
     * Receives the Throwable that made an operation fail.
     */
    public void failed(Throwable cause);
}
