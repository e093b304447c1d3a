/*
 * Adapts the generic tree Visit to spatial queries by casting nodes and data to RNode and RData
 * and delegating the container, child and element tests to a SpatialQuery. When the query is a
 * BoundedSpatialQuery its bounds make the visit bounded and enable the containsBounds checks;
 * otherwise bounds stay null. Subclasses hook in through the RNode-typed preCont and the
 * RData-typed visitData overloads. Once a subtree answers ALL, possiblyClone switches that
 * branch's visit to ALL_QUERY.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.QueryResult;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.UserException;
import co.paralleluniverse.db.tree.Visit;

class SpatialVisit<R, T> extends Visit<R, T> implements AABounded {
    private SpatialQuery<? super T> query;
    private AABB bounds;
    /**
     * Cached so the per-child test can use FastSpatialQuery's node-and-index call instead of
     * getChildBounds1.
     */
    private boolean fastQuery;

    SpatialVisit(SpatialQuery<? super T> query, byte mode) {
        this(query, mode, false);
    }

    SpatialVisit(SpatialQuery<? super T> query, byte mode, boolean collect) {
        super(mode, collect);
        setQuery(query);
    }

    private void setQuery(SpatialQuery<? super T> query) {
        this.query = query;
        this.fastQuery = query instanceof FastSpatialQuery;
        this.bounds = query instanceof BoundedSpatialQuery ? ((BoundedSpatialQuery) query).getBounds() : null;
        // The bounds of a BoundedSpatialQuery must be valid, except for NONE_QUERY's; any other
        // kind of query leaves bounds null, which makes the visit unbounded.
        assert bounds == null || bounds.isValid() || query == SpatialQueries.NONE_QUERY; // query might be NONE query
    }

    @Override
    public AABB getAABB() {
        return bounds;
    }

    @Override
    protected boolean isBounded() {
        return bounds != null;
    }

    @Override
    protected final boolean preCont(Scheduler.Task<R> task, Node<R, T> node, int child, LockMode lockMode) {
        return preCont(task, (RNode<R, T>) node, child, lockMode);
    }

    protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        return true;
    }

    @Override
    protected final void visitData(Scheduler.Task<R> task, Data<R, T> data) {
        // With collect set, the base class handles the data; otherwise the RData hook runs, which
        // does nothing unless a subclass overrides it.
        if (collect)
            super.visitData(task, data);
        else
            visitData(task, (RData<R, T>) data);
    }

    protected void visitData(Scheduler.Task<R> task, RData<R, T> data) {
    }

    @Override
    protected Visit<R, T> possiblyClone(QueryResult qr, Object end) {
        SpatialQuery.Result result = (SpatialQuery.Result) qr;
        SpatialVisit<R, T> visit = (SpatialVisit<R, T>) super.possiblyClone(result, end);
        if (result == SpatialQuery.Result.ALL && query != SpatialQueries.ALL_QUERY) {
            // If the base returned this same visit, it is cloned before the query changes, so this
            // visit keeps its original query for its other branches.
            if (visit == this)
                visit = clone();
            visit.setQuery(SpatialQueries.ALL_QUERY);
        }
        return visit;
    }

    @Override
    protected SpatialQuery.Result queryContainer(Scheduler.Task<R> task, Node<R, T> node1) {
        RNode<R, T> node = (RNode<R, T>) node1;
        try {
            SpatialQuery.Result result = query.queryContainer(node.getAABB());
            task.record(1, "Visit", "run", "querying node's aabb %s. result: %s", node.getAABB(), result);
            return result;
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    @Override
    protected SpatialQuery.Result queryContainer(Scheduler.Task<R> task, Node<R, T> node1, int child) {
        RNode<R, T> node = (RNode<R, T>) node1;
        try {
            if (fastQuery)
                return ((FastSpatialQuery<? super T>) query).queryContainer(node, child);
            return query.queryContainer(node.getChildBounds1(child));
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    @Override
    protected boolean containsBounds(Node<R, T> node1) {
        RNode<R, T> node = (RNode<R, T>) node1;
        assert bounds != null;
        return node.getAABB().contains(bounds);
    }

    @Override
    protected boolean containsBounds(Node<R, T> node1, int child) {
        RNode<R, T> node = (RNode<R, T>) node1;
        assert bounds != null;
        return node.childBoundsContain1(child, bounds);
    }

    @Override
    protected boolean queryData(Data<R, T> data1) {
        RData<R, T> data = (RData<R, T>) data1;
        return query.queryElement(data.getAABB(), data.getData());
    }

    @Override
    protected SpatialVisit<R, T> clone() {
        return (SpatialVisit<R, T>) super.clone();
    }

    @Override
    public String toString() {
        return "Visit@" + Integer.toHexString(System.identityHashCode(this)) + " {"
                + "aabb: " + getAABB()
                + " query: " + query
                + " mode: " + mode
                + '}';
    }
}
