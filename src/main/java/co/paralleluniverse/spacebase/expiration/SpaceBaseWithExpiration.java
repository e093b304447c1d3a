/*
 * Wraps another SpaceBase and forwards every SpaceBase operation to it, adding time-to-live
 * support on top. The insert, update and updateTimeToLive overloads that take a time-to-live
 * record a DelayedToken in a shared blocking queue. Subclasses supply the clock through
 * currentTime and clockTimeUnit, and they decide how expired tokens are drained and deleted.
 * Tokens are ordered by absolute expiration time but are equal by token alone, so removing a
 * freshly built DelayedToken takes out the queued entry for the same token whatever its deadline.
 */
package co.paralleluniverse.spacebase.expiration;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialSetVisitor;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public abstract class SpaceBaseWithExpiration<T> implements SpaceBase<T> {
    /**
     * The wrapped store; every SpaceBase call below goes straight to it, including the delete that
     * an expiration triggers.
     */
    private final SpaceBase<T> base;
    /**
     * Shared with subclasses through getExpirationQueue; the subclass constructor chooses the
     * queue implementation, which fixes how expirations are consumed.
     */
    private final BlockingQueue<DelayedToken> expirationQueue;

    SpaceBaseWithExpiration(SpaceBase<T> base, BlockingQueue<DelayedToken> expirationQueue) {
        this.base = base;
        this.expirationQueue = expirationQueue;
    }

    @Override
    public void shutdown() {
        base.shutdown();
    }

    /**
     * Inserts first, then schedules expiry only for a positive TTL with a non-null unit; a TTL of
     * zero or less, or a null unit, leaves the element with no expiration.
     */
    public SpatialToken insert(T elem, AABB aabb, long timeToLive, TimeUnit unit) {
        final SpatialToken token = insert(elem, aabb);
        if (timeToLive > 0 && unit != null)
            addExpiration(token, timeToLive, unit);
        return token;
    }

    /**
     * The bounds are updated before the expiration is replaced; see updateExpiration for how a
     * non-positive TTL clears any existing expiry.
     */
    public Sync update(SpatialToken token, AABB newAABB, long timeToLive, TimeUnit unit) {
        final Sync sync = update(token, newAABB);
        updateExpiration(token, timeToLive, unit);
        return sync;
    }

    public void updateTimeToLive(SpatialToken token, long timeToLive, TimeUnit unit) {
        updateExpiration(token, timeToLive, unit);
    }

    protected abstract long currentTime();

    protected abstract TimeUnit clockTimeUnit();

    protected BlockingQueue<DelayedToken> getExpirationQueue() {
        return expirationQueue;
    }

    /**
     * The deadline is fixed now, as currentTime plus the TTL converted to the clock unit.
     */
    private void addExpiration(SpatialToken token, long ttl, TimeUnit unit) {
        expirationQueue.add(new DelayedToken(currentTime(), token, ttl, unit));
    }

    /**
     * Removes any queued entry for this token, matched by token only, and then re-adds one with
     * the new deadline. A null unit falls back to the clock unit just so the DelayedToken can be
     * built; that entry is then not re-added, so a null unit or a TTL of zero or less clears the
     * expiration. Example: a 5 second TTL on a nanosecond clock reading 1,000 gives a deadline of
     * 5,000,001,000.
     */
    private void updateExpiration(SpatialToken token, long ttl, TimeUnit unit) {
        final DelayedToken dt = new DelayedToken(currentTime(), token, ttl, unit != null ? unit : clockTimeUnit());
        expirationQueue.remove(dt);
        if (ttl > 0 && unit != null)
            expirationQueue.add(dt);
    }

    /**
     * Queue entry pairing a token with an absolute deadline in the clock's unit; it is an inner
     * class because it reads the enclosing store's clock.
     */
    protected class DelayedToken implements Delayed {
        public final SpatialToken token;
        private final long expirationTime;

        public DelayedToken(long currentTime, SpatialToken token, long delay, TimeUnit unit) {
            this.token = token;
            // Converts the delay into clock units; with a millisecond clock at 200 and a TTL of 3
            // seconds, the deadline is 3,200.
            this.expirationTime = currentTime + clockTimeUnit().convert(delay, unit);
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Remaining time is the deadline minus the clock now, converted to the caller's unit;
            // it reaches zero or below once the deadline passes, which is what the queues test.
            return unit.convert(expirationTime - currentTime(), clockTimeUnit());
        }

        @Override
        public int compareTo(Delayed o) {
            // Assumes the other Delayed is also a DelayedToken. The difference is reduced to its
            // sign rather than cast to int, which would lose the high bits of large gaps.
            final long delta = expirationTime - ((DelayedToken) o).expirationTime;
            if (delta == 0)
                return 0;
            return delta > 0 ? 1 : -1;
        }

        @Override
        public int hashCode() {
            // Hashes the token only, matching equals, so entries for the same token are
            // interchangeable in remove.
            int hash = 3;
            hash = 53 * hash + Objects.hashCode(this.token);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final DelayedToken other = (DelayedToken) obj;
            if (!Objects.equals(this.token, other.token))
                return false;
            return true;
        }
    }

    /**
     * The remaining methods forward unchanged to the wrapped store; the plain insert and update
     * here do not touch expirations.
     */
    @Override
    public String getName() {
        return base.getName();
    }

    @Override
    public void setCurrentThreadAsynchronous(boolean value) {
        base.setCurrentThreadAsynchronous(value);
    }

    @Override
    public boolean isCurrentThreadAsynchronous() {
        return base.isCurrentThreadAsynchronous();
    }

    @Override
    public void joinAllPendingOperations() throws InterruptedException {
        base.joinAllPendingOperations();
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public boolean contains(SpatialToken token) {
        return base.contains(token);
    }

    @Override
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return base.getElement(token);
    }

    @Override
    public SpatialToken insert(T elem, AABB aabb) {
        return base.insert(elem, aabb);
    }

    @Override
    public Sync update(SpatialToken token, AABB newAABB) {
        return base.update(token, newAABB);
    }

    @Override
    public Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor) {
        return base.update(token, visitor);
    }

    @Override
    public Sync delete(SpatialToken token) {
        return base.delete(token);
    }

    @Override
    public SpatialToken find(T elem, AABB aabb) {
        return base.find(elem, aabb);
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
        return base.query(query, visitor);
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return base.query(query, visitor);
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        return base.queryForUpdate(query, atomic, visitor);
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return base.queryForUpdate(query, visitor);
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor) {
        return base.queryForUpdate(queryForRead, queryForUpdate, atomic, visitor);
    }

    @Override
    public Sync transaction(SpatialTransaction<? super T> transaction) {
        return base.transaction(transaction);
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return base.transaction(query, visitor);
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return base.transaction(query, visitor);
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return base.join(query, visitor);
    }

    @Override
    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return base.join(region, query, visitor);
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return base.join(other, query, visitor);
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return base.join(other, region, query, visitor);
    }

    @Override
    public Collection<Object> createCollection() {
        return base.createCollection();
    }
}
