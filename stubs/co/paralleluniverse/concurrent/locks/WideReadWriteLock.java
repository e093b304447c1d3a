// Replacement for the outside library class co.paralleluniverse.concurrent.locks.WideReadWriteLock: ReadWriteLock with the shared count spread over per-thread slots.
package co.paralleluniverse.concurrent.locks;

public class WideReadWriteLock extends ReadWriteLock {
    public WideReadWriteLock() {
        super(true);
    }
}
