/*
 * Implements SpaceBase on top of an RTree by forwarding each call to the tree, which returns a
 * token or Sync. Writes, queries, joins and transactions pass their result through perhapsJoin,
 * which blocks only for a plain synchronous caller. size, height, totalBounds and clear always
 * block through joinSync, and the first three read values the tree writes into a holder passed to
 * it. A join across two stores requires the other store to be a SpaceBaseImpl so its tree can be
 * reached.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.db.tree.DBaseImpl;
import co.paralleluniverse.db.tree.Scheduler;

import java.util.concurrent.atomic.AtomicInteger;

import jsr166e.ForkJoinTask;

/**
 * The actual {@link SpaceBase}.
 */
class SpaceBaseImpl<R, T> extends DBaseImpl<R, T> implements SpaceBase<T> {
    private final RTree<T, R> tree;

    public SpaceBaseImpl(RTree<T, R> tree) {
        super(tree);
        this.tree = tree;
    }

    @SuppressWarnings("element-type-mismatch")
    private SpatialToken perhapsJoin(SpatialToken token) {
        // Blocks only when there is no current transaction, the thread is not marked async, and
        // the caller is outside a ForkJoinPool. Otherwise the token is returned still pending.
        if (getScheduler().getCurrentTransactionState() == null && !isAsync() && !ForkJoinTask.inForkJoinPool())
            joinSync(token);
        return token;
    }

    private static void validateRTree(SpaceBase spaceBase, String parameterName) {
        // A null argument also fails this instanceof check and raises IllegalArgumentException.
        if (!(spaceBase instanceof SpaceBaseImpl))
            throw new IllegalArgumentException("Argument " + parameterName + " is not a compatible SpaceBase");
    }

    @Override
    public RTree<T, R> getTree() {
        return tree;
    }

    @Override
    protected FlightRecorder getFlightRecorder() {
        return getScheduler().getFlightRecorder();
    }

    @Override
    protected Scheduler<R> getScheduler() {
        return super.getScheduler();
    }

    @Override
    public int size() {
        final AtomicInteger counter = new AtomicInteger();
        // The tree fills the counter as its operation runs. joinSync waits for that operation, so
        // the read that follows sees the final count.
        joinSync(tree.size(counter));
        return counter.get();
    }

    public int height() {
        final AtomicInteger result = new AtomicInteger();
        joinSync(tree.height(result));
        return result.get();
    }

    public AABB totalBounds() {
        // The holder is sized to the tree's dimension count before the tree fills it in.
        final AABB result = AABB.create(tree.getDimensions());
        joinSync(tree.totalBounds(result));
        return result;
    }

    public void clear() {
        joinSync(tree.clear());
    }

    @Override
    public ElementAndBounds<T> getElement(SpatialToken token) {
        // This and contains call the tree directly, without perhapsJoin.
        return tree.getElement(token);
    }

    @Override
    public boolean contains(SpatialToken token) {
        return tree.contains(token);
    }

    @Override
    public SpatialToken find(T obj, AABB aabb) {
        return perhapsJoin(tree.find(obj, aabb));
    }

    @Override
    public SpatialToken insert(T obj, AABB aabb) {
        return perhapsJoin(tree.insert(obj, aabb));
    }

    @Override
    public Sync delete(SpatialToken token) {
        return perhapsJoin(tree.delete(token));
    }

    @Override
    public Sync update(SpatialToken token, AABB newAABB) {
        return perhapsJoin(tree.update(token, newAABB));
    }

    @Override
    public Sync update(SpatialToken token, SpatialModifyingVisitor<T> visitor) {
        return perhapsJoin(tree.update(token, visitor));
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
        return perhapsJoin(tree.query(query, visitor));
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(tree.query(query, visitor, null));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(query, atomic, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(tree.queryForUpdate(queryForRead, queryForUpdate, atomic, visitor, null));
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return perhapsJoin(tree.join(query, visitor));
    }

    @Override
    public Sync join(SpatialQuery<Object> boundingQuery, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return perhapsJoin(tree.join(boundingQuery, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        validateRTree(other, "other");
        // validateRTree above guarantees this cast succeeds.
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> boundingQuery, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        validateRTree(other, "other");
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, boundingQuery, query, visitor));
    }

    @Override
    public Sync transaction(SpatialTransaction<? super T> transaction) {
        return perhapsJoin(tree.transaction(transaction));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return perhapsJoin(tree.transaction(query, visitor));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor) {
        return perhapsJoin(tree.transaction(query, visitor, null));
    }
}
