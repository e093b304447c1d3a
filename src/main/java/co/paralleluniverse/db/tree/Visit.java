package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A visitor operation executed on the database.<br>
 * A Visit is called on the {@link Node}s and {@link Data} records in the tree that
 * pass the {@link #queryContainer(co.paralleluniverse.db.tree.Scheduler.Task, co.paralleluniverse.db.tree.Node) container query}
 * and the {@link #queryData(co.paralleluniverse.db.tree.Data) data query}. When the argument created for a child differs from
 * the current one, the Visit is cloned before it is scheduled on that child.
 */
public abstract class Visit<R, T> extends Scheduler.Operation<R, T> implements Cloneable {
    /**
     * Numeric order matters: run and setBifurcate test mode >= MODE_SERIALIZABLE_FOR_READ, so only
     * values 4 and above get the serializable treatment.
     */
    public static final byte MODE_READONLY = 1;
    public static final byte MODE_LOCK_DATA = 2;
    public static final byte MODE_FOR_UPDATE = 3;
    public static final byte MODE_SERIALIZABLE_FOR_READ = 4;
    public static final byte MODE_SERIALIZABLE = 6;
    public static final byte MODE_EXCLUSIVE = 7;
    protected final byte mode;
    protected final boolean collect;
    private Object arg;
    private boolean bifurcated = false;
    private Collection<Object> collection;

    /**
     * Creates a new non-collecting visit with the required mode.
     */
    public Visit(byte mode) {
        this(mode, false);
    }

    /**
     * @param mode    The required mode.
     *                Must be one of {@link #MODE_READONLY}, {@link #MODE_LOCK_DATA}, {@link #MODE_FOR_UPDATE}, {@link #MODE_SERIALIZABLE_FOR_READ}, {@link #MODE_SERIALIZABLE}, or {@link #MODE_EXCLUSIVE}
     * @param collect If true, all visited data records will be available through {@link #getCollection(Scheduler.Task)}.
     */
    public Visit(byte mode, boolean collect) {
        assert mode >= MODE_READONLY && mode <= MODE_EXCLUSIVE;
        // Collecting is allowed only in MODE_READONLY and modes 4 and above. MODE_LOCK_DATA and
        // MODE_FOR_UPDATE are rejected. The assert above runs only when assertions are enabled.
        if (collect && mode > MODE_READONLY && mode < MODE_SERIALIZABLE_FOR_READ)
            throw new IllegalArgumentException("Collecting Visits that are not read-only must be serializable or exclusive");
        this.mode = mode;
        this.arg = null;
        this.collect = collect;
    }

    @Override
    public boolean init(Scheduler.Task<R> task) {
        // Without collect, collection stays null and getCollection returns null.
        if (collect)
            collection = task.getJob().getScheduler().createCollection();
        return true;
    }

    /**
     * Queries the node and schedules this visit (or a clone of it) on every matching child.
     */
    @Override
    public void run(Scheduler.Task<R> task, Node<R, T> node) {
        QueryResult nodeResult = queryContainer(task, node);
        if (!nodeResult.any()) {
            task.record(1, "Visit", "run", "node failed query. done.");
            return;
        }

        try {
            // In serializable modes, a bounded visit whose bounds lie outside this node bifurcates
            // at once. An IKnowWhatImDoing thrown here is ignored, and the descent goes on.
            if (!bifurcated && (isBounded() && !containsBounds(node)) && mode >= MODE_SERIALIZABLE_FOR_READ) {
                assert node.isRoot();
                setBifurcate(task);
            }
        } catch (IKnowWhatImDoing ignored) {
        }

        // When the node matches ALL, children are not queried one by one; each child reuses the
        // node's result.
        boolean all = nodeResult.all();
        int boundedMatches = 0;
        int matches = 0;
        Node.Iterator<R, T> it = task.nodeIterator();
        while (it.hasNext()) {
            final int i = it.next();
            final Node<R, T> n = it.node();
            final QueryResult result = all ? nodeResult : queryContainer(task, n, it.child());
            if (result.any()) {
                matches++;
                // Counting stops once bifurcated. In modes below 4, boundedMatches stays 0.
                if (mode >= MODE_SERIALIZABLE_FOR_READ && isBounded() && !bifurcated) {
                    if (containsBounds(node, it.child()))
                        boundedMatches++;
                    // This must run before getLockMode below, so that this child and later
                    // children get X rather than P in serializable modes.
                    if (boundedMatches > 1) // if there is more than one bounded match, we bifurcate immediately
                        setBifurcate(task);
                }

                LockMode lockMode = getLockMode(task, n.isData1(it.child()));
                cont(task, node, i, lockMode, it, result);
            }
        }

        // Example: three matching children bifurcate. A bounded visit with one match whose bounds
        // are in that child does not. A bounded visit in modes below 4 always bifurcates here,
        // since boundedMatches is 0.
        if (matches > 1 || (isBounded() && boundedMatches != 1)) {
            if (Debug.isDebug())
                task.record(1, "Visit", "run", "bifurcating - matches: %d boundedQuery: %b boundedMatches: %d", matches, isBounded(), boundedMatches);
            setBifurcate(task);
        }
    }

    /**
     * Iterates over a Data node.<br>
     * If the record matches the {@link #queryData(co.paralleluniverse.db.tree.Data) data query}, this method will call
     * {@link #visitData(co.paralleluniverse.db.tree.Scheduler.Task, co.paralleluniverse.db.tree.Data) visitData}.
     *
     * @param data the data to iterate.
     */
    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> data) {
        final boolean res;
        try {
            // Any Throwable from the user query, Errors included, reaches callers as a
            // UserException.
            res = queryData(data);
        } catch (Throwable t) {
            throw new UserException(t);
        }
        if (res) {
            task.record(1, "Visit", "run", "Visit %s calling visitor.", data.getRef());
            visitData(task, data);
        }
    }

    /**
     * Query called by the library to determine whether to visit this Node at all.
     * Must be overridden; the default implementation throws {@link UnsupportedOperationException}.
     *
     * @param task The current {@link Scheduler.Task}.
     * @param node The node.
     * @return If the query passes on all elements in this {@link Node}, returns
     * {@link QueryResult#ALL}.
     * If it fails on all items, returns
     * {@link QueryResult#NONE}.
     * Otherwise, returns
     * {@link QueryResult#SOME}.
     * In case of {@code ALL} or {@code NONE}, {@link #queryContainer(co.paralleluniverse.db.tree.Scheduler.Task, co.paralleluniverse.db.tree.Node, int)}
     * won't be called for individual pointers to child nodes.
     */
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node) {
        throw new UnsupportedOperationException();
    }

    /**
     * Query called by the library to determine whether to descend down a specific branch of the tree.
     *
     * @param task  The current {@link Scheduler.Task}.
     * @param node  The node.
     * @param child The index of the child to query.
     * @return If the query passes on all elements in the child node, returns
     * {@link QueryResult#ALL}.
     * If it fails on all items, returns
     * {@link QueryResult#NONE}.
     * Otherwise, returns
     * {@link QueryResult#SOME}.
     */
    protected QueryResult queryContainer(Scheduler.Task<R> task, Node<R, T> node, int child) {
        throw new UnsupportedOperationException();
    }

    /**
     * Query called for every data record, before {@link #visitData(Scheduler.Task, Data)} is called.
     * Anything thrown here is wrapped in a {@link UserException}.
     *
     * @param data the data to be queried.
     * @return {@code true} if this data record passes the query; {@code false} otherwise.
     */
    protected boolean queryData(Data<R, T> data) {
        return true;
    }

    /**
     * Determines whether this visit is bounded, meaning that it matches a specific record, and not a set of sequential records or any other dynamic subset.
     * Bounded queries need not bifurcate a visit.
     */
    protected boolean isBounded() {
        return false;
    }

    /**
     * Determines whether the node contains the query's bounds. This method is only called if {@link #isBounded()} returns true.
     */
    protected boolean containsBounds(Node<R, T> node) {
        // Any subclass whose isBounded returns true must override both containsBounds methods.
        throw new AssertionError();
    }

    /**
     * Determines whether the node's child contains the query's bounds. This method is only called if {@link #isBounded()} returns true.
     */
    protected boolean containsBounds(Node<R, T> node, int child) {
        throw new AssertionError();
    }

    /**
     * Data children: S, X, P with X finalized, S, P with X finalized, X. Inner nodes stay P in the
     * serializable modes until bifurcated, then X.
     */
    protected LockMode getLockMode(Scheduler.Task<R> task, boolean isData) throws AssertionError {
        switch (mode) {
            case MODE_READONLY:
                return LockMode.S;

            case MODE_LOCK_DATA:
                return isData ? LockMode.X : LockMode.S;

            case MODE_FOR_UPDATE:
                if (isData)
                    task.finalizeLock(LockMode.X);
                return LockMode.P;

            case MODE_SERIALIZABLE_FOR_READ:
                if (isData)
                    return LockMode.S;
                return bifurcated ? LockMode.X : LockMode.P;

            case MODE_SERIALIZABLE:
                if (isData) {
                    task.finalizeLock(LockMode.X);
                    return LockMode.P;
                }
                return bifurcated ? LockMode.X : LockMode.P;

            case MODE_EXCLUSIVE:
                return LockMode.X;

            default:
                throw new AssertionError("Unknown mode: " + mode);
        }
    }

    /**
     * This is idempotent. The flag is set only after task.bifurcate().
     */
    protected void setBifurcate(Scheduler.Task<R> task) {
        if (bifurcated)
            return;

        task.record(1, "Visit", "run", "bifurcating.");
        // In serializable modes, locks already held on nodes are raised to X before the branches
        // split.
        if (mode >= MODE_SERIALIZABLE_FOR_READ) {
            task.finalizeLock(LockMode.X);
            task.upgradeAllNodeLocksToX();
        }
        task.bifurcate();
        bifurcated = true;
    }

    protected void cont(Scheduler.Task<R> task, Node<R, T> node, int child, LockMode lockMode, Node.Iterator<R, T> it, QueryResult result) {
        // childRef is used only for the log records.
        R childRef = it.node().getChild1(it.child());
        if (!preCont(task, node, child, lockMode)) {
            task.record(1, "Visit", "cont", "precont on %s returned false. not continuing.", childRef);
            return;
        }

        task.record(1, "Visit", "cont", "continuing down to %s. lockMode: %s", childRef, lockMode);

        // With the default createArgForChild, the arg is unchanged, so the same instance is
        // scheduled on every child.
        final Visit<R, T> visit = possiblyClone(result, createArgForChild(task, node, child));
        task.schedule(node, child, lockMode, visit);
    }

    protected Visit<R, T> possiblyClone(QueryResult result, Object arg) {
        Visit<R, T> visit = this;
        // This compares identity, not equals. The clone is shallow, so it shares the collection
        // and copies the current bifurcated flag.
        if (arg != this.arg) {
            visit = clone();
            visit.setArg(arg);
        }
        return visit;
    }

    /**
     * Called for every visited Data record. By default, if collecting, adds the record's descriptor to the resulting collection (see {@link #getCollection(Scheduler.Task)}).
     */
    protected void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        if (collect) {
            try {
                // The descriptor keeps the record locked until doneExceptionally unlocks it. On
                // IKnowWhatImDoing, nothing is added.
                collection.add(task.dontUnlockData());
            } catch (IKnowWhatImDoing e) {
                /* Not obtaining references. */
            }
        }
    }

    @Override
    public void done(Scheduler.Task<R> task) {
        // This reuses doneExceptionally's unlocking, passing a null cause.
        doneExceptionally(task, null);
        super.done(task);
    }

    /**
     * Called by the library (indirectly) when the visit is done.
     * By default, collected data records are unlocked.
     */
    @Override
    public void doneExceptionally(Scheduler.Task<R> task, Throwable e) {
        // After this, the descriptors left in the collection refer to unlocked records.
        if (collect)
            for (Object d : collection)
                task.unlockData(d);
        super.doneExceptionally(task, e);
    }

    public Collection<Object> getCollection(Scheduler.Task<R> task) {
        return collection;
    }

    /**
     * This is a live view over collection. Each next converts a descriptor to Data through the
     * task, and remove removes it from collection.
     */
    public Collection<Data> getDataCollection(final Scheduler.Task<R> task) {
        return new AbstractCollection<Data>() {
            @Override
            public Iterator<Data> iterator() {
                final Iterator<Object> it = collection.iterator();
                return new Iterator<Data>() {
                    @Override
                    public Data next() {
                        return task.getDataFromDescriptor(it.next());
                    }

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return collection.size();
            }
        };
    }

    /**
     * Returning false skips scheduling this child.
     */
    protected boolean preCont(Scheduler.Task<R> task, Node<R, T> node, int child, LockMode lockMode) {
        return true;
    }

    protected Object getArg() {
        return arg;
    }

    protected void setArg(Object arg) {
        this.arg = arg;
    }

    /**
     * Returning an arg other than the current one makes possiblyClone schedule a clone that
     * carries it.
     */
    protected Object createArgForChild(Scheduler.Task<R> task, Node<R, T> node, int child) {
        return arg;
    }

    @Override
    protected Visit<R, T> clone() {
        try {
            @SuppressWarnings("unchecked")
            Visit<R, T> clone = (Visit<R, T>) super.clone();
            return clone;
        } catch (CloneNotSupportedException ex) {
            // Visit implements Cloneable, so this is not expected to be reached.
            throw new AssertionError();
        }
    }
}
