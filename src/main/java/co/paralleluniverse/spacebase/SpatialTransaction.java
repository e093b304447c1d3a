/*
 * Callback that receives a StoreUpdater through which it applies changes.
 */
package co.paralleluniverse.spacebase;

public interface SpatialTransaction<T> {
    void run(StoreUpdater<T> updater);        
}
