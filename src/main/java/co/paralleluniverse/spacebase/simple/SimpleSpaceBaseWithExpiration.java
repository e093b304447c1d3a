package co.paralleluniverse.spacebase.simple;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.expiration.SpaceBaseWithExpiration;
import co.paralleluniverse.spacebase.expiration.SpaceBaseWithLiveExpiration;
import co.paralleluniverse.spacebase.expiration.SpaceBaseWithVirtualTimeExpiration;

import java.util.concurrent.TimeUnit;

/**
 * Wraps a SpaceBaseWithExpiration. Inherited methods delegate to it unchanged, so the plain insert
 * goes to the wrapped base without a time to live.
 */
public class SimpleSpaceBaseWithExpiration<T> extends SimpleSpaceBase<T> {
    /**
     * Indicates whether the SpaceBase has {@link SpaceBaseWithLiveExpiration live expiration} or {@link SpaceBaseWithVirtualTimeExpiration}.
     */
    public enum ExpirationType {
        /**
         * Indicates that the {@link SpaceBaseWithExpiration} has {@link SpaceBaseWithLiveExpiration live expiration}.
         * Expiration times given in {@link #insert(Object, co.paralleluniverse.spacebase.AABB, long, java.util.concurrent.TimeUnit) } and similar methods 
         * should be relative to real time.
         */
        LIVE,

        /**
         * Indicates that the {@link SpaceBaseWithExpiration} has {@link SpaceBaseWithVirtualTimeExpiration}.
         * At any point in time, the user has to call {@link SpaceBaseWithVirtualTimeExpiration#setCurrentTime(long) } to update the current time used for expiration.
         * The expiration times given in {@link #insert(Object, co.paralleluniverse.spacebase.AABB, long, java.util.concurrent.TimeUnit) } and similar methods 
         * should be relative to virtual time.
         */
        VIRTUAL_TIME
    };

    public SimpleSpaceBaseWithExpiration(String name, int dims, ExecutionMode mode, int parallelism, ExpirationType expirationType) {
        // Any value other than VIRTUAL_TIME, including null, builds live expiration. The base is
        // built only in the chosen branch.
        this(expirationType == ExpirationType.VIRTUAL_TIME
                ? new SpaceBaseWithVirtualTimeExpiration(buildSpaceBase(name, dims, mode, parallelism))
                : new SpaceBaseWithLiveExpiration(buildSpaceBase(name, dims, mode, parallelism)));
    }

    public SimpleSpaceBaseWithExpiration(SpaceBaseWithExpiration<T> base) {
        super(base);
    }

    @Override
    public SpaceBaseWithExpiration<T> getSpaceBase() {
        // The cast holds because both constructors hand a SpaceBaseWithExpiration to super.
        return (SpaceBaseWithExpiration<T>)super.getSpaceBase();
    }

    /**
     * Inserts the given element into this SpaceBase with a time to live, so it expires after the given amount of time.
     *
     * @param elem       the element to be inserted into this SpaceBase.
     * @param aabb       a bounding box representing the element's location in this SpaceBase.
     * @param timeToLive the period of time until the element expires, starting from the call to {@code insert}.
     * @param unit       the time unit for {@code timeToLive}.
     * @return a {@link SpatialToken} representing the element. You may use this token to query the SpaceBase for existence of the element, get it,
     *         or perform operations on it.
     */
    public SpatialToken insert(T elem, AABB aabb, long timeToLive, TimeUnit unit) {
        // Returns the token at once. Unlike update, nothing is awaited here.
        return getSpaceBase().insert(elem, aabb, timeToLive, unit);
    }

    /**
     * Similar to {@link #update(SpatialToken, AABB)}, but sets a new time to live for the element.
     *
     * @param token      a SpatialToken representing the element to be updated in this SpaceBase.
     * @param newAABB    a {@link co.paralleluniverse.spacebase.AABB bounding box} representing the element's new location in this SpaceBase.
     * @param timeToLive the period of time until the element expires, starting from the call to {@code update}.
     * @param unit       the time unit for {@code timeToLive}.
     */
    public void update(SpatialToken token, AABB newAABB, long timeToLive, TimeUnit unit) {
        try {
            // Blocks until the update completes. An interruption becomes a RuntimeException.
            getSpaceBase().update(token, newAABB, timeToLive, unit).join();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets the current time used by this {@link SimpleSpaceBaseWithExpiration}. Should only be called when it wraps a SpaceBaseWithVirtualTimeExpiration.
     *
     * @param currentTime the new current time.
     * @throws UnsupportedOperationException if the underlying SpaceBaseWithExpiration is not a SpaceBaseWithVirtualTimeExpiration.
     */
    public void setCurrentTime(long currentTime) {
        // A base with live expiration has no settable clock, so this throws
        // UnsupportedOperationException.
        if (getSpaceBase() instanceof SpaceBaseWithVirtualTimeExpiration)
            ((SpaceBaseWithVirtualTimeExpiration)getSpaceBase()).setCurrentTime(currentTime);
        else
            throw new UnsupportedOperationException();
    }

    /**
     * Updates the time to live of an element in the space base.
     *
     * @param token      a SpatialToken representing the element.
     * @param timeToLive the period of time the element will expire, starting from now.
     * @param unit       the time unit for {@code timeToLive}.
     */
    public void updateTimeToLive(SpatialToken token, long timeToLive, TimeUnit unit) {
        // Not joined, so this may return before the new time to live takes effect.
        getSpaceBase().updateTimeToLive(token, timeToLive, unit);
    }
}
