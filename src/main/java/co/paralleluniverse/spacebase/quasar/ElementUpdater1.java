package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.ElementUpdater;

/**
 * Fiber blocking version of {@link ElementUpdater}.
 */
public interface ElementUpdater1<T> extends ElementUpdater<T>, AutoCloseable {
    /**
     * Performs the actual update in the database.
     * <p/>
     * If the method is not called, any update or deletion made so far will not take place.
     */
    @Override
    public void close() throws SuspendExecution;
}
