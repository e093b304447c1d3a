/*
 * Adapts an RTree to the fiber-based SpaceBase interface on top of DBaseImpl. Each operation asks
 * the tree for a job, token or Sync and then handles it in one of three ways. size, height,
 * totalBounds and clear wait through joinSync and then read a holder that the job filled. The
 * ResultSet and updater methods wrap the tree call in an anonymous Async visitor or transaction
 * whose run drives it. The remaining calls pass the tree's result through perhapsJoin, which may
 * block on it or return it pending.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.common.monitoring.FlightRecorder;
import co.paralleluniverse.db.quasar.DBaseImpl;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.ForkJoinScheduler;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.RTree;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialSetVisitor;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialTransaction;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.util.concurrent.atomic.AtomicInteger;

import jsr166e.ForkJoinTask;

class SpaceBaseImpl<R, T> extends DBaseImpl<R, T> implements SpaceBase<T> {
    /**
     * The same tree handed to super; the join overloads also read it from the other SpaceBaseImpl.
     */
    private final RTree<T, R> tree;

    public SpaceBaseImpl(RTree<T, R> tree) {
        super(tree);
        this.tree = tree;
    }

    /**
     * Here and below, overrides that only call super redeclare protected members in this package.
     * That lets TransactionCloseable and other classes of the package call them on a
     * SpaceBaseImpl.
     */
    @Override
    protected Sync perhapsJoin(Sync sync) throws SuspendExecution {
        return super.perhapsJoin(sync);
    }

    @Override
    protected void joinSync(Sync sync) throws SuspendExecution {
        super.joinSync(sync);
    }

    @Override
    protected void joinSync(Scheduler.Job<R> job) throws SuspendExecution {
        super.joinSync(job);
    }

    /**
     * Makes a token-returning call synchronous only when all three hold: no transaction state is
     * current on the scheduler, the base is not async, and the calling thread is outside a
     * ForkJoinPool. In every other case the token is returned still pending, and the caller must
     * wait on it.
     */
    SpatialToken perhapsJoin(SpatialToken token) { //package
        if (getScheduler().getCurrentTransactionState() == null && !isAsync() && !ForkJoinTask.inForkJoinPool()) {
            try {
                // Blocks the calling thread until the tree has finished the operation behind the
                // token.
                token.join();
                return token;
            } catch (InterruptedException ex) {
                // The interruption surfaces as an unchecked RuntimeException that wraps the
                // InterruptedException.
                throw new RuntimeException(ex);
            }
        } else
            return token;
    }

    @Override
    protected void setCurrentBlock(Scheduler.Job<R> job) {
        super.setCurrentBlock(job);
    }

    /**
     * Rejects other SpaceBase implementations, because the two-tree joins read the private tree
     * field of the other instance.
     */
    private static void validateRTree(SpaceBase spaceBase, String paramName) {
        if (!(spaceBase instanceof SpaceBaseImpl))
            throw new IllegalArgumentException("Argument " + paramName + " is not a compatible SpaceBase");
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
    protected ForkJoinScheduler<R, ?> getScheduler() {
        return super.getScheduler();
    }

    @Override
    public int size() throws SuspendExecution {
        // The job writes the count into this holder; it is read only after joinSync returns, since
        // an earlier read would see 0.
        final AtomicInteger counter = new AtomicInteger();
        joinSync(tree.size(counter));
        return counter.get();
    }

    public int height() throws SuspendExecution {
        final AtomicInteger result = new AtomicInteger();
        joinSync(tree.height(result));
        return result.get();
    }

    public AABB totalBounds() throws SuspendExecution {
        // Allocated with the tree's dimensionality so the job can fill it in place.
        final AABB result = AABB.create(tree.getDimensions());
        joinSync(tree.totalBounds(result));
        return result;
    }

    public void clear() throws SuspendExecution {
        joinSync(tree.clear());
    }

    @Override
    public ElementAndBounds<T> getElement(SpatialToken token) {
        return tree.getElement(token);
    }

    @Override
    public boolean contains(SpatialToken token) {
        return tree.contains(token);
    }

    @Override
    public ElementUpdater1<T> update(SpatialToken token) throws InterruptedException, SuspendExecution {
        // run issues the request through requestAsync and produces the ElementUpdater1 for the
        // element behind the token.
        return new AsyncSpatialModifyingVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync(Fiber fiber, SpatialModifyingVisitor<T> mv) {
                return tree.update(token, mv);
            }
        }.run();
    }

    @Override
    public ResultSet<T> query(final SpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        // The check runs before the visitor is built and before any tree job is requested.
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> sv) {
                // sv is passed both as the visitor and, through a cast, as the failure listener.
                // The visitor's runtime class must implement FailureListener or the cast throws
                // ClassCastException.
                return tree.query(query, sv, (FailureListener) sv);
            }
        }.run();
    }

    @Override
    public ResultSet<T> queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic) throws InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> sv) {
                // Both queries and the atomic flag go to the tree unchanged.
                return tree.queryForUpdate(queryForRead, queryForUpdate, atomic, sv, (FailureListener) sv);
            }
        }.run();
    }

    @Override
    public ResultSet<T> transaction(final BoundedSpatialQuery<? super T> query) throws InterruptedException, SuspendExecution {
        verifyNotInBlock();
        return new AsyncSpatialSetVisitor<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync(Fiber fiber, SpatialSetVisitor<T> sv) {
                return tree.transaction(query, sv, (FailureListener) sv);
            }
        }.run();
    }

    @Override
    public StoreUpdater1<T> transaction() throws InterruptedException, SuspendExecution {
        verifyNotInBlock();
        // Unlike the query methods, this returns a StoreUpdater1, meant to be closed when the
        // transaction's work is done.
        return new AsyncSpatialTransaction<T>(this) {
            @Override
            protected Scheduler.Job<?> requestAsync(Fiber fiber, SpatialTransaction<T> transaction) {
                return tree.transaction(transaction);
            }
        }.run();
    }

    @Override
    public SpatialToken find(T element, AABB bounds) {
        // find and insert return a SpatialToken, so they use the token form of perhapsJoin; the
        // Sync-returning methods below use the inherited Sync form.
        return perhapsJoin(tree.find(element, bounds));
    }

    @Override
    public SpatialToken insert(T element, AABB bounds) {
        return perhapsJoin(tree.insert(element, bounds));
    }

    @Override
    public Sync delete(SpatialToken token) throws SuspendExecution {
        return perhapsJoin(tree.delete(token));
    }

    @Override
    public Sync update(SpatialToken token, AABB newAABB) throws SuspendExecution {
        return perhapsJoin(tree.update(token, newAABB));
    }

    @Override
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.query(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.queryForUpdate(query, visitor));
    }

    @Override
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.queryForUpdate(query, atomic, visitor));
    }

    @Override
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.join(query, visitor));
    }

    @Override
    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.join(region, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution {
        validateRTree(other, "other");
        // The cast cannot fail here because validateRTree has just checked the type.
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, query, visitor));
    }

    @Override
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution {
        validateRTree(other, "other");
        return perhapsJoin(tree.join(((SpaceBaseImpl) other).tree, region, query, visitor));
    }

    @Override
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution {
        return perhapsJoin(tree.transaction(query, visitor));
    }
}
