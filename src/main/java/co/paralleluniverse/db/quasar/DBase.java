/*
 * Declares a named database handle whose current strand can be switched to asynchronous mode, with
 * joining of pending operations and shutdown.
 */
package co.paralleluniverse.db.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

public interface DBase<T> {

    public String getName();

    public void setCurrentStrandAsynchronous(boolean value);

    public boolean isCurrentStrandAsynchronous();

    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution;

    public void shutdown();
    
}
