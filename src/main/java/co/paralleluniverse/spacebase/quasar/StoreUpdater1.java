/*
 * Makes a StoreUpdater usable in try-with-resources, with close narrowed to throw only
 * SuspendExecution so that it may suspend a fiber.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.StoreUpdater;

public interface StoreUpdater1<T> extends StoreUpdater<T>, AutoCloseable {
    @Override
    public void close() throws SuspendExecution;
}
