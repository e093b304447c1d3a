/*
 * Extends the generic tree with bounding-box nodes. Each spatial API call builds an operation,
 * hands it to descend, climb or descendJoin, and returns the scheduled job. insert and find
 * instead return a token whose ref resolves through a future once the job finishes. Token-based
 * calls first read the element from the store without locks to learn its current bounds, and
 * return null when it is gone. The overridden Tree hooks give Demote operations special handling
 * when ops are combined, reset or undone.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.db.tree.JobFuture;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.RefFuture;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.SimpleSync;
import co.paralleluniverse.db.tree.SimpleSyncRefFuture;
import co.paralleluniverse.db.tree.Tree;
import co.paralleluniverse.db.tree.UserException;
import co.paralleluniverse.db.tree.Visit;
import co.paralleluniverse.db.tree.monitoring.DbParamsMonitor;
import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The spatial tree behind a {@link SpaceBase}. Each call is turned into one of the spatial operations ({@link Insert},
 * {@link Delete}, {@link Update}, {@link SpatialVisit}s, {@link Join}, {@link Composite}), which is submitted to the scheduler.
 * <p>
 * Changes made through an {@link ElementUpdater} or a {@link StoreUpdater} while a job runs become child jobs of that job, except
 * in atomic visits and transactions, where they are collected into a serialized {@link Composite} applied by the same job.
 *
 * @param <T> the element type
 * @param <R> the reference type used by the store
 */
public class RTree<T, R> extends Tree<R, T> {
    private final int dims;
    private final int p;
    private final double volumeThresholdForDemote;
    private final double volumeThresholdForPromote;
    /**
     * When set, updates climb from the element instead of descending from the root; see
     * submitUpdate.
     */
    private final boolean climb;

    /**
     * The super constructor creates the root and the monitors before the fields below are set, so those hooks use the builder.
     */
    public RTree(String name, DbStore<R, ?> store, Scheduler<R> scheduler, AbstractSpaceBaseBuilder<?> builder) {
        super(name, store, scheduler, builder);
        this.dims = builder.getDimensions();
        this.p = builder.get_p();
        this.volumeThresholdForDemote = builder.getVolumeThresholdForDemote();
        this.volumeThresholdForPromote = builder.getVolumeThresholdForPromote();
        this.climb = builder.isClimb();
        // Called last, once every field holds the builder's value.
        validateTreeParams();
    }

    int p() {
        return p;
    }

    double VOLUME_THRESHOLD_FOR_DEMOTE() {
        return volumeThresholdForDemote;
    }

    double VOLUME_THRESHOLD_FOR_PROMOTE() {
        return volumeThresholdForPromote;
    }

    public int getDimensions() {
        return dims;
    }

    @Override
    protected SpatialPerformanceMonitor getPerfMonitor() {
        // Narrows the type so the spatial-only query counters can be called; a monitor of any
        // other type fails this cast.
        return (SpatialPerformanceMonitor) super.getPerfMonitor();
    }

    @Override
    protected StructuralMonitor makeStructuralMonitor() {
        return new JMXSpatialStructuralMonitor(this);
    }

    @Override
    protected DbParamsMonitor makeDbParamsMonitor(String name, DbBuilder builder) {
        return new SpaceBaseParamsMonitor(name, (AbstractSpaceBaseBuilder) builder, this);
    }

    ///////////// Tree ///////////////////////////////////
    /**
     * With no root, a new empty leaf is made for a new tree; otherwise (heighten, where the builder is null) the new root
     * takes the old root's bounds one level up. The node comes back X-locked.
     */
    @Override
    protected Node<R, T> createNewRoot(DbBuilder builder, Scheduler.Task<R> task, Node<R, T> root) {
        final RNode<R, T> node = (RNode<R, T>) task.<T>createNode();
        // Only the new-tree path receives a builder, which is why it is cast just here. The first
        // leaf gets a box of the builder's dimension count and level 0.
        if (root == null)
            node.init(AABB.create(((AbstractSpaceBaseBuilder<?>) builder).getDimensions()), 0);
        else
            node.init(((RNode<R, T>) root).getAABB(), root.getLevel() + 1);
        return node;
    }

    @Override
    public Node<R, T> createNode(Scheduler.Task<R> task) {
        return getStore().createNode();
    }

    @Override
    public Data<R, T> createData(Scheduler.Task<R> task, T value) {
        return getStore().createData(value);
    }

    /**
     * Several ops bound for the same child: demotes are merged into one demote, which then runs the others (as a composite).
     */
    @Override
    protected Scheduler.Operation<R, T> combineOps(Object op) {
        // A single op arrives as itself; several ops bound for one child arrive as a List.
        if (!(op instanceof List))
            return (Scheduler.Operation<R, T>) op;
        final List<Demote<R, T>> demotes = new ArrayList<Demote<R, T>>();
        final List<Scheduler.Operation<R, T>> others = new ArrayList<Scheduler.Operation<R, T>>();
        for (Object o : (List<?>) op) {
            if (o instanceof Demote)
                demotes.add((Demote<R, T>) o);
            else
                others.add((Scheduler.Operation<R, T>) o);
        }
        // The non-demote ops collapse to null, the lone op, or a Composite over them. For example,
        // [Demote a, Insert b, Demote c, Update d] splits into demotes [a, c] and rest
        // Composite[b, d].
        final Scheduler.Operation<R, T> rest = others.isEmpty() ? null : (others.size() == 1 ? others.get(0) : new Composite<R, T>(others));
        if (demotes.isEmpty())
            return rest;
        // The example yields Demote[a, c] with setOp(Composite[b, d]). A list with no demotes
        // returns rest alone, which may be null.
        final Demote<R, T> demote = new Demote<R, T>(demotes);
        if (rest != null)
            demote.setOp(rest);
        return demote;
    }

    /**
     * Demotes have already moved their entries out of the node, so they survive a reset; other ops are scheduled again when
     * the op re-runs on the node, so they are dropped (also from a list).
     */
    @Override
    protected boolean shouldntResetOnPropagation(Object op) {
        if (op instanceof List) {
            final List<?> ops = (List<?>) op;
            // The caller's list is pruned in place through its iterator; true means at least one
            // demote is left to keep.
            for (Iterator<?> it = ops.iterator(); it.hasNext();) {
                if (!(it.next() instanceof Demote))
                    it.remove();
            }
            return !ops.isEmpty();
        }
        return op instanceof Demote;
    }

    @Override
    protected boolean undoOps(Scheduler.Task<R> task, Object op, Collection<Scheduler.Operation<R, T>> opsToUndo) {
        // Moves every Demote, whether single or in a list, into opsToUndo. True means nothing else
        // remains. For example, [Demote a, Insert b] adds a, leaves [b] and returns false, while
        // [Demote a] returns true.
        if (op instanceof List) {
            final List<?> ops = (List<?>) op;
            for (Iterator<?> it = ops.iterator(); it.hasNext();) {
                final Object o = it.next();
                if (o instanceof Demote) {
                    opsToUndo.add((Demote<R, T>) o);
                    it.remove();
                }
            }
            return ops.isEmpty();
        }
        if (op instanceof Demote) {
            opsToUndo.add((Demote<R, T>) op);
            return true;
        }
        // A single op that is not a demote stays in place and is reported as remaining.
        return false;
    }

    ///////////// Whole tree ///////////////////////////////////
    public Scheduler.Job<R> size(final AtomicInteger result) {
        return descend(LockMode.S, new SpatialVisit<R, T>(SpatialQueries.ALL_QUERY, Visit.MODE_READONLY) {
            @Override
            protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
                // Internal children are followed; a data child is counted and then not entered.
                if (!node.isData(task, child))
                    return true;
                // Counted atomically because tasks of one job may run on different threads; the
                // caller reads the total once the job is done.
                result.incrementAndGet();
                return false;
            }
        });
    }

    /**
     * The root's level, so a tree whose root is a leaf has height 0 (as the structural monitor reports it).
     */
    public Scheduler.Job<R> height(final AtomicInteger result) {
        return descend(LockMode.S, new Scheduler.Operation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> node) {
                result.set(node.getLevel());
            }
        });
    }

    public Scheduler.Job<R> totalBounds(final AABB result) {
        return descend(LockMode.S, new Scheduler.Operation<R, T>() {
            @Override
            public void run(Scheduler.Task<R> task, Node<R, T> node) {
                // The root's box bounds every element, so copying it gives the total bounds; the
                // caller's AABB is overwritten.
                result.copy(((RNode<R, T>) node).getAABB());
            }
        });
    }

    /**
     * Deletes every element; the emptied nodes are then removed by the usual delete propagation.
     */
    public Scheduler.Job<R> clear() {
        // X mode for the whole descent, since every entry found is removed.
        return descend(LockMode.X, new SpatialVisit<R, T>(SpatialQueries.ALL_QUERY, Visit.MODE_EXCLUSIVE) {
            @Override
            protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
                if (!node.isData(task, child))
                    return true;
                // The ref is read before delete drops the child, so the data can still be removed
                // from the store afterward.
                final R ref = node.getChild(task, child);
                // The lock is settled in X before the first change to the node.
                task.finalizeLock(LockMode.X);
                node.delete(task, child, ref);
                // The element's data is also removed from the store, so reads through any token
                // for it then come back null.
                task.removeUnlockedDataFromStore(ref);
                return false;
            }
        });
    }

    ///////////// Single elements ///////////////////////////////////
    /**
     * Reads the element without locking; null if the token is empty or the element is gone.
     */
    public ElementAndBounds<T> getElement(SpatialToken token) {
        final R ref = ((SpatialToken1<R, T>) token).getDataRef();
        return ref != null ? read(ref) : null;
    }

    public boolean contains(SpatialToken token) {
        // Presence comes from a lock-free read, so a concurrent delete can change it right after
        // the call.
        return getElement(token) != null;
    }

    public SpatialToken find(T elem, AABB aabb) {
        final FindVisit find = new FindVisit(elem, aabb);
        // The job is built before it is started, so the token's future is tied to it before any
        // result can appear.
        final Scheduler.Job<R> job = scheduler.createDescendJob(LockMode.S, false, find);
        // Resolves to the first matching element's ref, or null when none matched.
        final SpatialToken1<R, T> token = new SpatialToken1<R, T>(future(job, find));
        scheduler.runOrAppenJob(job);
        return token;
    }

    public SpatialToken insert(T elem, AABB aabb) {
        final Insert<R, T> insert = new Insert<R, T>(elem, aabb);
        final Scheduler.Job<R> job = scheduler.createDescendJob(LockMode.P, false, insert);
        final SpatialToken1<R, T> token = new SpatialToken1<R, T>(future(job, insert));
        insert.setToken(token); // before the job runs, so that done() finds it
        // Counted at submission, not on completion.
        getPerfMonitor().addInsert();
        scheduler.runOrAppenJob(job);
        return token;
    }

    /**
     * Returns null if the element is already gone.
     */
    public Scheduler.Job<R> delete(SpatialToken token) {
        final R ref = ((SpatialToken1<R, T>) token).getDataRef();
        // The token holds only the ref, so the current bounds come from the store; the delete
        // descends along those bounds.
        final ElementAndBounds<T> eab = ref != null ? read(ref) : null;
        if (eab == null)
            return null;
        ((SpatialToken1<R, T>) token).clearRef();
        return submitDelete(ref, eab.getBounds());
    }

    public Scheduler.Job<R> update(SpatialToken token, AABB newAABB) {
        final R ref = ((SpatialToken1<R, T>) token).getDataRef();
        final ElementAndBounds<T> eab = ref != null ? read(ref) : null;
        if (eab == null)
            return null;
        // true marks an update made through a token; updates made through an Updater report false.
        getPerfMonitor().addUpdate(true);
        return submitUpdate(ref, eab.getBounds(), newAABB);
    }

    public Scheduler.Job<R> update(SpatialToken token, SpatialModifyingVisitor<? super T> visitor) {
        final R ref = ((SpatialToken1<R, T>) token).getDataRef();
        final ElementAndBounds<T> eab = ref != null ? read(ref) : null;
        if (eab == null) {
            // The visitor still gets done() when the element is gone, and the call then returns
            // null.
            visitor.done();
            return null;
        }
        // The equals query on the element's bounds finds entries with the same box, and passing
        // the ref as only limits the visit to this one element.
        return descend(LockMode.P, new ModifyVisit(SpatialQueries.equals(eab.getBounds()), false, ref, visitor));
    }

    private Scheduler.Job<R> submitDelete(R ref, AABB aabb) {
        getPerfMonitor().addDelete();
        return descend(LockMode.P, new Delete<R, T>(ref, aabb));
    }

    private Scheduler.Job<R> submitUpdate(R ref, AABB oldAABB, AABB newAABB) {
        // With climbing on, the update starts at the element and goes up instead of searching from
        // the root; see ClimbUpdate.
        if (climb)
            return climb(ref, LockMode.P, new ClimbUpdate(ref, oldAABB, newAABB));
        return descend(LockMode.P, new Update<R, T>(ref, oldAABB, newAABB));
    }

    ///////////// Queries ///////////////////////////////////
    public Scheduler.Job<R> query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
        addQuery(query);
        return descend(LockMode.S, new QueryVisit(query, visitor));
    }

    public Scheduler.Job<R> query(SpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor, FailureListener listener) {
        addQuery(query);
        // With no update query, every match goes to the set visitor read-only.
        return descend(LockMode.S, new SetVisit(query, null, false, visitor, listener));
    }

    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        return queryForUpdate(query, false, visitor);
    }

    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) {
        addQuery(query);
        // P mode lets visited elements be changed; atomic is passed to descend together with the
        // serializable visit.
        return descend(LockMode.P, atomic, new ModifyVisit(query, atomic, null, visitor));
    }

    public Scheduler.Job<R> queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic, SpatialSetVisitor<? super T> visitor, FailureListener listener) {
        final SpatialQuery<T> query = SpatialQueries.or(queryForRead, queryForUpdate);
        addQuery(query);
        // The descent runs the union of both queries, and SetVisit uses queryForUpdate alone to
        // split updaters from read-only elements. Without atomic, S locks are taken, since changes
        // are then submitted as separate jobs.
        return descend(atomic ? LockMode.P : LockMode.S, atomic, new SetVisit(query, queryForUpdate, atomic, visitor, listener));
    }

    public Scheduler.Job<R> transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) {
        // A transaction over a bounded query is an atomic modifying visit.
        return queryForUpdate(query, true, visitor);
    }

    public Scheduler.Job<R> transaction(BoundedSpatialQuery<? super T> query, SpatialSetVisitor<? super T> visitor, FailureListener listener) {
        addQuery(query);
        // ALL_QUERY as the update query hands every matching element over as an updater.
        return descend(LockMode.P, true, new SetVisit(query, SpatialQueries.ALL_QUERY, true, visitor, listener));
    }

    public Scheduler.Job<R> transaction(SpatialTransaction<? super T> transaction) {
        // No query is attached; TransactionOp runs the user's code and applies the changes it
        // collected.
        return descend(LockMode.P, new TransactionOp(transaction));
    }

    ///////////// Joins ///////////////////////////////////
    public Scheduler.Job<R> join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        // A self join passes this tree as both sides.
        return join(this, null, query, visitor);
    }

    public Scheduler.Job<R> join(SpatialQuery<?> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) {
        return join(this, region, query, visitor);
    }

    public <T2, R2> Scheduler.Job<R> join(RTree<T2, R2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        return join(other, null, query, visitor);
    }

    /**
     * In a join of the tree with itself, {@link Join} visits each unordered pair once.
     */
    public <T2, R2> Scheduler.Job<R> join(RTree<T2, R2> other, SpatialQuery<?> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
        getPerfMonitor().addJoin();
        // A missing region falls back to ALL_QUERY, joining the whole trees.
        return descendJoin(other.getScheduler(), LockMode.S, new JoinVisit<R, T, R2, T2>(region != null ? region : SpatialQueries.ALL_QUERY, query, visitor));
    }

    ///////////// Helpers ///////////////////////////////////
    private ElementAndBounds<T> read(R ref) {
        // A one-slot array lets the anonymous visitor hand its result out.
        final Object[] result = new Object[1];
        getStore().readData(ref, new DbStore.DataVisitor<R, T>() {
            @Override
            public void visit(Data<R, T> data) {
                // Null data gives a null result, and if visit is never called the slot stays null
                // as well.
                result[0] = data == null ? null : new ElementAndBounds<T>(data.getData(), AABB.dup(((RData<R, T>) data).getAABB()));
            }
        });
        return (ElementAndBounds<T>) result[0];
    }

    private void addQuery(SpatialQuery<?> query) {
        // Bounded queries report their volume to the spatial monitor; all others are counted
        // without one.
        if (query instanceof BoundedSpatialQuery)
            getPerfMonitor().addQueryWithVolume(((BoundedSpatialQuery<?>) query).getBounds().volume());
        else
            getPerfMonitor().addQueryWithoutVolume();
    }

    /**
     * A future for the ref an insert or find yields once its job is done.
     */
    private RefFuture<R> future(Scheduler.Job<R> job, final Scheduler.Operation<R, T> op) {
        // A job synced by a SimpleSync gets a future built on that sync, and any other job gets a
        // future over the job itself. Both compute the ref from the op only when asked.
        if (job.getSyncer() instanceof SimpleSync) {
            return new SimpleSyncRefFuture<R>((SimpleSync) job.getSyncer()) {
                @Override
                protected R makeResult() {
                    return resultOf(op);
                }
            };
        }
        return new JobFuture<R>(job) {
            @Override
            protected R makeResult() {
                return resultOf(op);
            }
        };
    }

    private R resultOf(Scheduler.Operation<R, T> op) {
        // Only Insert and FindVisit ops reach here. An insert yields its new data ref; a find
        // yields the first ref it matched, or null.
        return op instanceof Insert ? ((Insert<R, T>) op).getDataRef() : ((FindVisit) op).found.get();
    }

    /**
     * Applies the changes collected by an atomic visit from the job's bifurcation node, which the job kept locked (it keeps
     * its transaction open); descendAgain also releases it when there is nothing to apply.
     */
    private void applyCollected(Scheduler.Task<R> task, List<Scheduler.Operation<R, T>> ops) {
        task.getJob().descendAgain(LockMode.X, false, new ApplyCollected(ops));
    }

    ///////////// Operations ///////////////////////////////////
    private class FindVisit extends SpatialVisit<R, T> {
        final AtomicReference<R> found = new AtomicReference<R>();

        FindVisit(T elem, AABB aabb) {
            super(SpatialQueries.equals(elem, aabb), Visit.MODE_READONLY);
        }

        @Override
        protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
            // compareAndSet from null keeps the first match when several tasks find equal
            // elements.
            found.compareAndSet(null, data.getRef());
        }
    }

    private class QueryVisit extends SpatialVisit<R, T> {
        private final SpatialVisitor<? super T> visitor;
        /**
         * Counts matches across tasks for the results figure reported in done.
         */
        private final AtomicInteger results = new AtomicInteger();

        QueryVisit(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) {
            super(query, Visit.MODE_READONLY);
            this.visitor = visitor;
        }

        @Override
        protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
            results.incrementAndGet();
            try {
                visitor.visit(data.getData(), new SpatialToken1<R, T>(data.getRef()));
            } catch (Throwable t) {
                // Any throwable from the visitor is rethrown as UserException.
                throw new UserException(t);
            }
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            // The visit's own completion runs first, then the result count is reported and the
            // user's done is called.
            super.done(task);
            getPerfMonitor().addQueryResults(results.get());
            try {
                visitor.done();
            } catch (Throwable t) {
                throw new UserException(t);
            }
        }
    }

    /**
     * Hands each element to a modifying visitor. Non-atomic visits lock the element for the visit only; atomic ones are
     * serializable and apply the changes before the job completes.
     */
    private class ModifyVisit extends SpatialVisit<R, T> {
        private final SpatialModifyingVisitor<? super T> visitor;
        private final R only;
        /**
         * Synchronized because updaters on different tasks of one atomic visit may add to it at
         * the same time; null for non-atomic visits, which submit their changes directly.
         */
        private final List<Scheduler.Operation<R, T>> ops;

        ModifyVisit(SpatialQuery<? super T> query, boolean atomic, R only, SpatialModifyingVisitor<? super T> visitor) {
            super(query, atomic ? Visit.MODE_SERIALIZABLE : Visit.MODE_FOR_UPDATE);
            this.visitor = visitor;
            this.only = only;
            this.ops = atomic ? Collections.synchronizedList(new ArrayList<Scheduler.Operation<R, T>>()) : null;
        }

        @Override
        protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
            // When only is set, a data child is entered only if its ref equals it; internal
            // children are always followed.
            return only == null || !node.isData(task, child) || node.getChild(task, child).equals(only);
        }

        @Override
        protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
            try {
                ((SpatialModifyingVisitor) visitor).visit(new Updater(data, ops));
            } catch (Throwable t) {
                throw new UserException(t);
            }
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            super.done(task);
            try {
                visitor.done();
            } catch (Throwable t) {
                throw new UserException(t);
            }
            // Changes are applied only after the user's done, so the visitor has seen every
            // element first.
            if (ops != null)
                applyCollected(task, ops);
        }
    }

    /**
     * Collects the matching elements, which stay locked until the set visitor has seen them. Elements matching
     * {@code updateQuery} are handed over as updaters, the rest as read-only elements.
     */
    private class SetVisit extends SpatialVisit<R, T> {
        private final SpatialQuery<? super T> updateQuery;
        private final SpatialSetVisitor<? super T> visitor;
        private final FailureListener listener;
        private final List<Scheduler.Operation<R, T>> ops;

        SetVisit(SpatialQuery<? super T> query, SpatialQuery<? super T> updateQuery, boolean atomic, SpatialSetVisitor<? super T> visitor, FailureListener listener) {
            super(query, atomic ? Visit.MODE_SERIALIZABLE : Visit.MODE_READONLY, true);
            this.updateQuery = updateQuery;
            this.visitor = visitor;
            this.listener = listener;
            this.ops = atomic ? Collections.synchronizedList(new ArrayList<Scheduler.Operation<R, T>>()) : null;
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            try {
                final Set<T> elements = new HashSet<T>();
                final Set<ElementUpdater<T>> updaters = new HashSet<ElementUpdater<T>>();
                for (Data d : getDataCollection(task)) {
                    final RData<R, T> data = (RData<R, T>) d;
                    // Each matched element lands in exactly one of the two sets, chosen by
                    // updateQuery; with no update query all of them are read-only.
                    if (updateQuery != null && updateQuery.queryElement(data.getAABB(), data.getData()))
                        updaters.add(new Updater(data, ops));
                    else
                        elements.add(data.getData());
                }
                getPerfMonitor().addQueryResults(elements.size() + updaters.size());
                ((SpatialSetVisitor) visitor).visit(elements, updaters);
            } catch (Throwable t) {
                // The listener hears a user failure before it propagates, and the finally still
                // releases the collected elements.
                if (listener != null)
                    listener.failed(t);
                throw new UserException(t);
            } finally {
                super.done(task); // unlocks the collected elements
            }
            // Reached only when the user code succeeded; the collected changes then run from the
            // bifurcation node.
            if (ops != null)
                applyCollected(task, ops);
        }

        @Override
        public void doneExceptionally(Scheduler.Task<R> task, Throwable e) {
            super.doneExceptionally(task, e);
            // Failures of the job itself also reach the listener; a null cause is not reported.
            if (e != null && listener != null)
                listener.failed(e);
        }
    }

    /**
     * Runs the collected changes that fit in the bifurcation node as one serialized composite; changes reaching outside it
     * would need the node's ancestors, so they are submitted from the root as child jobs.
     */
    private class ApplyCollected extends Scheduler.Operation<R, T> implements Scheduler.CompositeOperation {
        private final List<Scheduler.Operation<R, T>> ops;
        /**
         * Built on the first run and reused on later runs, so the split below happens once.
         */
        private Composite<R, T> composite;

        ApplyCollected(List<Scheduler.Operation<R, T>> ops) {
            this.ops = ops;
        }

        @Override
        public void run(Scheduler.Task<R> task, Node<R, T> node) {
            if (composite == null) {
                final AABB bounds = ((RNode<R, T>) node).getAABB();
                final List<Scheduler.Operation<R, T>> local = new ArrayList<Scheduler.Operation<R, T>>();
                for (Scheduler.Operation<R, T> op : ops) {
                    // An op whose box lies inside the node's box stays local. With a node box of
                    // [0,10]², an op box of [2,3]² stays here, while [9,12]×[0,1] is sent from the
                    // root.
                    if (bounds.contains(((AABounded) op).getAABB()))
                        local.add(op);
                    else
                        descend(LockMode.P, op);
                }
                composite = new Composite<R, T>(true, local);
                composite.init(task);
            }
            composite.run(task, node);
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            // Forwarded only if run ever built the composite.
            if (composite != null)
                composite.done(task);
        }
    }

    /**
     * Changes go to {@code ops} when collecting for an atomic visit, else they are submitted, becoming child jobs of the
     * running job.
     */
    private class Updater implements ElementUpdater<T> {
        private final R ref;
        private final T elem;
        private final AABB aabb;
        private final List<Scheduler.Operation<R, T>> ops;

        Updater(RData<R, T> data, List<Scheduler.Operation<R, T>> ops) {
            // Ref, element and box are taken when the updater is made, so later changes use the
            // bounds seen during the visit.
            this.ref = data.getRef();
            this.elem = data.getData();
            this.aabb = AABB.dup(data.getAABB());
            this.ops = ops;
        }

        @Override
        public T elem() {
            return elem;
        }

        @Override
        public SpatialToken token() {
            return new SpatialToken1<R, T>(ref);
        }

        @Override
        public void delete() {
            // In atomic mode the delete is counted and queued; otherwise submitDelete counts it
            // and submits it.
            if (ops != null) {
                getPerfMonitor().addDelete();
                ops.add(new Delete<R, T>(ref, aabb));
            } else
                submitDelete(ref, aabb);
        }

        @Override
        public void update(AABB newAABB) {
            // false marks an update made inside a visit rather than through a token.
            getPerfMonitor().addUpdate(false);
            if (ops != null)
                ops.add(new Update<R, T>(ref, aabb, newAABB));
            else
                submitUpdate(ref, aabb, newAABB);
        }
    }

    /**
     * Runs the user's transaction once, in init, collecting its changes; they are then applied from the root as one
     * serialized composite.
     */
    private class TransactionOp extends Scheduler.Operation<R, T> implements Scheduler.CompositeOperation {
        private final SpatialTransaction<? super T> transaction;
        private Composite<R, T> composite;

        TransactionOp(SpatialTransaction<? super T> transaction) {
            this.transaction = transaction;
        }

        @Override
        public boolean init(Scheduler.Task<R> task) {
            // The updater holds the job so that insert tokens resolve through this job's future.
            final TransactionUpdater updater = new TransactionUpdater(task.getJob());
            try {
                ((SpatialTransaction) transaction).run(updater);
            } catch (Throwable t) {
                throw new UserException(t);
            }
            // With no changes, init returns false and composite stays null, which done checks for.
            if (updater.ops.isEmpty())
                return false;
            // The composite runs the collected ops in the order the transaction made them.
            composite = new Composite<R, T>(true, updater.ops);
            return composite.init(task);
        }

        @Override
        public void run(Scheduler.Task<R> task, Node<R, T> node) {
            composite.run(task, node);
        }

        @Override
        public void done(Scheduler.Task<R> task) {
            if (composite != null)
                composite.done(task);
        }
    }

    private class TransactionUpdater implements StoreUpdater<T> {
        private final Scheduler.Job<R> job;
        /**
         * Filled in call order while the transaction runs, then read by TransactionOp.init.
         */
        final List<Scheduler.Operation<R, T>> ops = new ArrayList<Scheduler.Operation<R, T>>();
        /**
         * Inserts of this transaction; their tokens resolve only when the job is done.
         */
        private final Map<SpatialToken, Insert<R, T>> inserts = new IdentityHashMap<SpatialToken, Insert<R, T>>();

        TransactionUpdater(Scheduler.Job<R> job) {
            this.job = job;
        }

        @Override
        public SpatialToken insert(T elem, AABB aabb) {
            final Insert<R, T> insert = new Insert<R, T>(elem, aabb);
            final SpatialToken1<R, T> token = new SpatialToken1<R, T>(future(job, insert));
            insert.setToken(token);
            // Keyed by identity, so only the exact token object returned here is recognized by
            // update and delete.
            inserts.put(token, insert);
            ops.add(insert);
            getPerfMonitor().addInsert();
            return token;
        }

        @Override
        public void update(SpatialToken token, AABB aabb) {
            getPerfMonitor().addUpdate(true);
            // Updating an element inserted in the same transaction rewrites the pending insert's
            // box: insert at A, then update to B, inserts once at B.
            final Insert<R, T> insert = inserts.get(token);
            if (insert != null) {
                insert.getAABB().copy(aabb);
                return;
            }
            final R ref = ((SpatialToken1<R, T>) token).getDataRef();
            // Existing elements are read now for their current bounds; one that is already gone is
            // skipped.
            final ElementAndBounds<T> eab = ref != null ? read(ref) : null;
            if (eab != null)
                ops.add(new Update<R, T>(ref, eab.getBounds(), aabb));
        }

        @Override
        public void delete(SpatialToken token) {
            getPerfMonitor().addDelete();
            // Deleting a pending insert cancels it: the insert leaves the op list and its token is
            // emptied, so nothing reaches the tree.
            final Insert<R, T> insert = inserts.remove(token);
            if (insert != null) {
                ops.remove(insert);
                ((SpatialToken1<R, T>) token).clearRef();
                return;
            }
            final R ref = ((SpatialToken1<R, T>) token).getDataRef();
            final ElementAndBounds<T> eab = ref != null ? read(ref) : null;
            // An element that is already gone adds nothing.
            if (eab != null)
                ops.add(new Delete<R, T>(ref, eab.getBounds()));
        }
    }

    /**
     * Climbs from the element to the lowest ancestor containing the new bounds, and runs the {@link Update} from there. If
     * the climb fails, the update descends from the root.
     */
    private class ClimbUpdate extends Scheduler.ClimbOperation<R, T> {
        private final R ref;
        private final AABB newAABB;
        /**
         * Not final because the climb replaces it with the element's current box.
         */
        private AABB oldAABB;

        ClimbUpdate(R ref, AABB oldAABB, AABB newAABB) {
            this.ref = ref;
            this.oldAABB = oldAABB;
            this.newAABB = AABB.dup(newAABB);
        }

        @Override
        public boolean run(Scheduler.Task<R> task, Data<R, T> data) {
            final AABB current = ((RData<R, T>) data).getAABB();
            // At the element: if its box already equals the target, it returns false and there is
            // nothing to change; otherwise the old box is refreshed from the stored data.
            if (current.equals(newAABB))
                return false;
            oldAABB = AABB.dup(current);
            return true;
        }

        @Override
        public boolean climb(Scheduler.Task<R> task, Node<R, T> node) {
            // Keeps climbing while the node's box does not contain the new box. A node box of
            // [0,10] with a new box of [5,12] climbs on, while [5,8] stops here.
            return !((RNode<R, T>) node).getAABB().contains(newAABB);
        }

        @Override
        public Scheduler.Operation<R, T> run(Scheduler.Task<R> task, Node<R, T> node) {
            // At the stopping node, the update runs from there with the refreshed old box.
            return new Update<R, T>(ref, oldAABB, newAABB);
        }

        @Override
        public Scheduler.Operation<R, T> getDescendOperation() {
            // The fallback descent from the root uses the same boxes.
            return new Update<R, T>(ref, oldAABB, newAABB);
        }
    }

    private static class JoinVisit<R, T, R2, T2> extends Join<R, T, R2, T2> {
        private final SpatialJoinVisitor<? super T, ? super T2> visitor;

        JoinVisit(SpatialQuery<?> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) {
            super(region, query);
            this.visitor = visitor;
        }

        @Override
        protected void visitData(Scheduler.Task<R> task, RData<R, T> data1, RData<R2, T2> data2) {
            try {
                // Each pair arrives with one token per side, typed for its own tree.
                visitor.visit(data1.getData(), new SpatialToken1<R, T>(data1.getRef()), data2.getData(), new SpatialToken1<R2, T2>(data2.getRef()));
            } catch (Throwable t) {
                throw new UserException(t);
            }
        }
    }
}
