// Replacement for the outside library class co.paralleluniverse.strands.SimpleConditionSynchronizer: parks registered threads until signalled.
package co.paralleluniverse.strands;

import co.paralleluniverse.fibers.SuspendExecution;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * Callers register, re-check their condition in a loop around await, and unregister. A signal
 * between the check and the park leaves the thread's permit set, so it is not lost.
 */
public class SimpleConditionSynchronizer {
    private final Set<Thread> waiters = ConcurrentHashMap.newKeySet();

    public void register() {
        waiters.add(Thread.currentThread());
    }

    public void unregister() {
        waiters.remove(Thread.currentThread());
    }

    public void await(int iteration) throws InterruptedException, SuspendExecution {
        LockSupport.park(this);
        if (Thread.interrupted())
            throw new InterruptedException();
    }

    /**
     * Returns the nanoseconds left of the given time.
     */
    public long awaitNanos(int iteration, long nanos) throws InterruptedException, SuspendExecution {
        final long start = System.nanoTime();
        LockSupport.parkNanos(this, nanos);
        if (Thread.interrupted())
            throw new InterruptedException();
        return nanos - (System.nanoTime() - start);
    }

    public void signalAll() {
        for (Thread t : waiters)
            LockSupport.unpark(t);
    }
}
