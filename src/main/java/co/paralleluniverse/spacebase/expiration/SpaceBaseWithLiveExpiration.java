/*
 * Runs expirations in real time. A DelayQueue ordered on System.nanoTime deadlines feeds a daemon
 * thread, which blocks in take until the earliest entry is due and then deletes its token.
 * Shutdown interrupts that thread before shutting down the wrapped store.
 */
package co.paralleluniverse.spacebase.expiration;

import co.paralleluniverse.spacebase.SpaceBase;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public class SpaceBaseWithLiveExpiration<T> extends SpaceBaseWithExpiration<T> {
    private final Thread expirationThread;

    public SpaceBaseWithLiveExpiration(SpaceBase<T> base) {
        super(base, new DelayQueue<DelayedToken>());
        expirationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Thread.interrupted clears the flag; an interrupt that arrives during take
                    // ends the loop through the exception instead.
                    while (!Thread.interrupted()) {
                        final SpaceBaseWithExpiration.DelayedToken dt = getExpirationQueue().take();
                        // Deletes through this wrapper, which forwards the call to the wrapped
                        // store.
                        delete(dt.token);
                    }
                } catch (InterruptedException e) {
                    // interruption ends the expiration thread
                }
            }
        }, "sb-expiration-thread");
        // As a daemon, the thread does not keep the JVM alive. It stops when interrupted, which
        // shutdown does.
        expirationThread.setDaemon(true);
        expirationThread.start();
    }

    @Override
    public void shutdown() {
        expirationThread.interrupt();
        super.shutdown();
    }

    @Override
    protected long currentTime() {
        return System.nanoTime();
    }

    @Override
    protected TimeUnit clockTimeUnit() {
        return TimeUnit.NANOSECONDS;
    }
}
