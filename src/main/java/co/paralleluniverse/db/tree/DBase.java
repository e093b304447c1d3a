package co.paralleluniverse.db.tree;

/**
 * Base class for "database" implementations.
 */
public interface DBase<T> {
    /**
     * Returns the name of this tree.
     *
     * @return The name of this tree.
     */
    String getName();

    /**
     * Sets whether the current thread is set to execute operations asynchronously.
     * Asynchronous means that an update (<i>get</i>, <i>insert</i>, <i>update</i>, <i>delete</i>), which returns a {@code Sync} instance, will
     * start executing in a separate thread after the method returns.
     * <p><em>See {@link co.paralleluniverse.db.api.Sync Sync}.</em></p>
     *
     * @param value {@code true} if operations are to be executed asynchronously; {@code false} if such operations are to be executed
     *              synchronously.
     * @see co.paralleluniverse.db.api.Sync Sync
     */
    void setCurrentThreadAsynchronous(boolean value);

    /**
     * Returns true if the current thread is set to execute operations asynchronously.
     * Asynchronous means that an update (<i>get</i>, <i>insert</i>, <i>update</i>, <i>delete</i>), which returns a {@code Sync} instance, will
     * start executing in a separate thread after the method returns.
     * <p><em>See {@link co.paralleluniverse.db.api.Sync Sync}.</em></p>
     *
     * @return {@code true} if operations are to be executed asynchronously; {@code false} if such operations are to be executed
     *         synchronously.
     * @see co.paralleluniverse.db.api.Sync Sync
     */
    boolean isCurrentThreadAsynchronous();

    /**
     * Waits for all <em>update</em> operations (<i>insert</i>, <i>update</i>, <i>delete</i>) issued by this
     * database and waiting to be completed to complete.
     *
     * @throws InterruptedException if this thread has been interrupted while waiting.
     * @see co.paralleluniverse.db.api.Sync Sync
     */
    void joinAllPendingOperations() throws InterruptedException;

    /**
     * Shuts down this database and unregisters its JMX beans.
     */
    void shutdown();
}
