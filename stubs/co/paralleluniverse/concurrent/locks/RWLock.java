// Replacement for the outside library interface co.paralleluniverse.concurrent.locks.RWLock: a versioned read-write lock whose holds are not owned by threads.
package co.paralleluniverse.concurrent.locks;

public interface RWLock {
    void lock(boolean exclusive, Object owner);

    /**
     * Fails, leaving the lock not held, if the version is no longer the given one.
     */
    boolean lock(boolean exclusive, int version, Object owner);

    boolean tryLock(boolean exclusive, Object owner);

    /**
     * Releasing an exclusive hold bumps the version.
     */
    boolean unlock(boolean exclusive);

    void unlockWriteNoVersion();

    void downgrade(Object owner);

    int getVersion();

    /**
     * -1 while the lock is held exclusively.
     */
    int getVersionNotExclusive();
}
