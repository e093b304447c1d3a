/*
 * Expires elements against a millisecond clock that the caller advances by hand. Each
 * setCurrentTime call stores the new time, then removes and deletes queued tokens from the
 * earliest deadline onward while they are past due.
 */
package co.paralleluniverse.spacebase.expiration;

import co.paralleluniverse.spacebase.SpaceBase;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SpaceBaseWithVirtualTimeExpiration<T> extends SpaceBaseWithExpiration<T> {
    private volatile long currentTime;

    public SpaceBaseWithVirtualTimeExpiration(SpaceBase<T> base) {
        super(base, new PriorityBlockingQueue<DelayedToken>());
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;

        DelayedToken dt;
        while ((dt = getExpirationQueue().peek()) != null
                && dt.getDelay(clockTimeUnit()) < 0) {
            getExpirationQueue().remove(dt);
            delete(dt.token);
        }
    }

    @Override
    protected long currentTime() {
        return currentTime;
    }

    @Override
    protected TimeUnit clockTimeUnit() {
        return TimeUnit.MILLISECONDS;
    }
}
