/*
 * Spatial join step that the scheduler runs on node pairs and on data-element pairs. For a pair
 * containing a node, it prunes with the region and the join query's box test. It then schedules a
 * further join under shared locks for each child pair that passes, so the descent continues until
 * both sides are data. For a data pair, the query's element test decides whether visitData
 * receives the pair; visitData is a hook that subclasses override. The Fast* query interfaces let
 * tests work on a node child in place instead of on a fetched AABB. Any Throwable from query code
 * is rethrown wrapped in UserException.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.UserException;

class Join<R, T, R2, T2> extends SpatialJoinOperation<R, T, R2, T2> {
    private final SpatialQuery region;
    private final SpatialJoinQuery<? super T, ? super T2> query;

    public Join(SpatialQuery region, SpatialJoinQuery<? super T, ? super T2> query) {
        this.region = region;
        this.query = query;
    }

    @Override
    public AABB getAABB() {
        // Only a region that implements AABounded supplies a box; any other region yields null.
        if (region instanceof AABounded)
            return ((AABounded) region).getAABB();
        else
            return null;
    }

    private boolean any(SpatialQuery.Result result) {
        assert result != null;
        // A result counts as a match only when it is SOME or ALL; any other value prunes.
        return result == SpatialQuery.Result.SOME | result == SpatialQuery.Result.ALL;
    }

    @Override
    public void run(Scheduler.Task<R> task, AbstractReferencedObject<R> _o1, AbstractReferencedObject<R2> _o2, boolean sameTree) {
        final boolean fastRegion = region instanceof FastSpatialQuery;
        final boolean fastQuery = query instanceof FastJoinQuery;
        AbstractReferencedObject<?> o1 = _o1;
        AbstractReferencedObject<?> o2 = _o2;
        AABounded ao1 = (AABounded) o1;
        AABounded ao2 = (AABounded) o2;

        // first check that the nodes match our region of interest
        try {
            // The whole pair is dropped if either box misses the region or the two boxes fail the
            // join test.
            if (!any(region.queryContainer(ao1.getAABB())))
                return;
            if (!any(region.queryContainer(ao2.getAABB())))
                return;
            if (!query.join(ao1.getAABB(), ao2.getAABB()))
                return;
        } catch (Throwable t) {
            throw new UserException(t);
        }

        // Data objects are always o2
        boolean reverse = !(o1 instanceof RNode);
        // When o1 is data and o2 is a node, they are swapped so node1 is always a node. The
        // reverse flag is kept so that join tests and scheduling restore the caller's argument
        // order.
        if (reverse) {
            AbstractReferencedObject<?> tmp = o1;
            o1 = o2;
            o2 = tmp;
        }

        RNode node1 = (RNode) o1;

        // The iterator matches the argument slot node1 originally had: joinNodeIterator when the
        // pair was swapped, nodeIterator otherwise.
        for (Node.Iterator<?, ?> it = getIterator1(task, reverse); it.hasNext();) {
            int i = it.next();
            RNode ni = (RNode) it.node();
            // A child of node1 outside the region is skipped, so its pairs are never tested.
            if (!queryContainer(ni, it.child(), fastRegion))
                continue;

            if (o2 instanceof RNode) {
                RNode<R2, T2> node2 = (RNode) o2;

                /*
                 * If both nodes are from the same tree, we can minimize comparisons by taking advantage of symmetry.
                 */
                final int startIndex = (sameTree && node1.getRef().equals(node2.getRef())) ? i + (it.node().isData1(it.child()) ? 1 : 0) : 0;

                for (Node.Iterator<?, ?> jt = getIterator2(task, startIndex); jt.hasNext();) {
                    int j = jt.next();
                    RNode nj = (RNode) jt.node();
                    // ni already passed the region test above, so only nj is checked against the
                    // region here, after the join test.
                    if (join(ni, it.child(), nj, jt.child(), fastQuery)) {
                        if (queryContainer(nj, jt.child(), fastRegion))
                            cont(task, node1, i, node2, j);
                    }
                }

            } else {
                // Node-versus-data case: each child of the node is tested against the data's box,
                // and reverse keeps the original order.
                if (join(ni, it.child(), ((AABounded) o2).getAABB(), fastQuery, reverse))
                    cont(task, node1, i, o2, reverse);
            }
        }
    }

    @Override
    public void run(Scheduler.Task<R> task, RData<R, T> data1, RData<R2, T2> data2) {
        AABB elemAABB1 = data1.getAABB();
        AABB elemAABB2 = data2.getAABB();

        /*
         * The elements' bounds are not checked here; the join query alone decides whether the pair is visited.
         */
        boolean res;
        try {
            // User query code runs here. A Throwable it throws surfaces as UserException, and
            // visitData is not called.
            res = query.joinElements(elemAABB1, data1.getData(), elemAABB2, data2.getData());
        } catch (Throwable t) {
            throw new UserException(t);
        }
        if (res) {
            task.record(1, "Join", "run", "%s calling visitor on %s, %s.", this, data1.getRef(), data2.getRef());
            visitData(task, data1, data2);
        }
    }

    /**
     * Does nothing in this class. It receives each matching data pair in the original tree order.
     */
    protected void visitData(Scheduler.Task<R> task, RData<R, T> data1, RData<R2, T2> data2) {
    }

    /**
     * With a fast region the child is tested in place. Otherwise the child's bounds are fetched
     * and passed to region.queryContainer.
     */
    private boolean queryContainer(RNode<?, ?> node, int child, boolean fastRegion) {
        SpatialQuery.Result result;
        if (fastRegion)
            result = ((FastSpatialQuery) region).queryContainer(node, child);
        else {
            AABB b1 = node.getChildBounds1(child);
            try {
                result = region.queryContainer(b1);
            } catch (Throwable t) {
                throw new UserException(t);
            }
        }
        return any(result);
    }

    private boolean join(RNode<?, ?> node1, int child1, RNode<?, ?> node2, int child2, boolean fastQuery) {
        if (fastQuery)
            return ((FastJoinQuery) query).join(node1, child1, node2, child2);
        else
            return join(node1.getChildBounds1(child1), node2.getChildBounds1(child2), false);
    }

    private boolean join(RNode<?, ?> node, int child, AABB aabb, boolean fastQuery, boolean reverse) {
        if (fastQuery)
            return ((FastJoinQuery) query).join(aabb, node, child);
        else
            return join(node.getChildBounds1(child), aabb, reverse);
    }

    /**
     * When reverse is set the boxes are swapped, so query.join always receives them in the
     * caller's original order.
     */
    private boolean join(AABB aabb1, AABB aabb2, boolean reverse) {
        if (reverse) {
            AABB tmp = aabb1;
            aabb1 = aabb2;
            aabb2 = tmp;
        }

        try {
            return query.join(aabb1, aabb2);
        } catch (Throwable t) {
            throw new UserException(t);
        }
    }

    private Node.Iterator<?, ?> getIterator1(Scheduler.Task<R> task, boolean reverse) {
        return reverse ? task.joinNodeIterator(0) : task.nodeIterator(0);
    }

    private Node.Iterator<?, ?> getIterator2(Scheduler.Task<R> task, int startIndex) {
        return task.joinNodeIterator(startIndex);
    }

    private void cont(Scheduler.Task<R> task, RNode node1, int child, RNode node2, int index2) {
        // Both sides are scheduled with shared (S) lock mode.
        task.scheduleJoin(node1, child, LockMode.S, node2, index2, LockMode.S, this);
    }

    private void cont(Scheduler.Task<R> task, RNode node, int child, AbstractReferencedObject o2, boolean reverse) {
        // When reversed, the data object goes back into the first slot and the node child into the
        // second, matching the order run received them in.
        if (!reverse)
            task.scheduleJoin(node, child, LockMode.S, o2, 0, LockMode.S, this);
        else
            task.scheduleJoin(o2, 0, LockMode.S, node, child, LockMode.S, this);
    }

    @Override
    public String toString() {
        return "Join@" + Integer.toHexString(System.identityHashCode(this)) + "{"
                + "region: " + region
                + " query: " + query
                + '}';
    }
}
