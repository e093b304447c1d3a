/*
 * Moves one element from oldAABB to newAABB as a tree operation. run descends under a P lock for
 * as long as a single child without overlaps contains the box covering both positions. Where no
 * such child exists, or that child is data, it takes an X lock and runs a Delete visit and then an
 * Insert from that node. Delete finds the element through a query equal to oldAABB, unlinks it and
 * clears its parent. Insert reschedules itself until that parent is null and a versioned X lock on
 * the data succeeds. Both abort if the stored AABB no longer equals oldAABB.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Visit;

class Update<R, T> extends SpatialOperation<R, T> {
    private final R dataRef;
    private final AABB oldAABB;
    private final AABB newAABB;
    /**
     * Starts as oldAABB and is enlarged by newAABB; a child may take over the whole update only if
     * it alone contains this box.
     */
    private final AABB totalAABB;

    public Update(R dataRef, AABB oldAABB, AABB newAABB) {
        this.dataRef = dataRef;
        this.oldAABB = AABB.dup(oldAABB);
        this.newAABB = AABB.dup(newAABB);
        this.totalAABB = AABB.dup(oldAABB);
        this.totalAABB.enlarge(newAABB);
    }

    @Override
    public String toString() {
        return "Update@" + Integer.toHexString(System.identityHashCode(this)) + " {"
                + "aabb: " + getAABB()
                + " dataRef: " + dataRef
                + " oldAABB: " + oldAABB
                + " newAABB: " + newAABB
                + '}';
    }

    @Override
    public AABB getAABB() {
        return totalAABB;
    }

    @Override
    public void run(Scheduler.Task<R> task, RNode<R, T> node) {
        // A negative index means that no single child contains totalAABB without overlaps.
        int child = findSingleContainerWithNoOverlaps(task, node, totalAABB);
        if (child < 0 || node.isData(task, child)) {
            task.record(1, "Update", "run", "no single child or child is data - bifurcating at %s, level %s (node %s)", node.getRef(), node.getLevel(), node);
            // Delete and insert run from this node under an exclusive lock, because the old and
            // new positions may fall in different children.
            task.finalizeLock(LockMode.X); // do we want to optimize for that? meaning slower updates vs greater serialization?
            task.record(1, "Update", "run", "running delete");
            Update<R, T>.Delete delete = newDelete();
            delete.run(task, node);
            task.record(1, "Update", "run", "running insert");
            Update<R, T>.Insert insert = newInsert();
            insert.run(task, node);
        } else {
            task.record(1, "Update", "run", "single container - %s. continuing", node.getChild(task, child));
            // Reschedules this same operation at the child under a P lock, so run repeats one
            // level down.
            cont(task, node, child, LockMode.P);
        }
    }

    private void cont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        task.schedule(node, child, lockMode, this);
    }

    int findSingleContainerWithNoOverlaps(Scheduler.Task<R> task, RNode<R, T> node, AABB aabb) {
        return node.findSingleContainerWithNoOverlaps(task, aabb);
    }

    /**
     * False when the element is missing, is marked deleted, or has an AABB different from aabb;
     * both inner classes use this to stop the update.
     */
    boolean isDataAabbEqual(Scheduler.Task<R> task, R dataRef, AABB aabb) {
        AbstractReferencedObject<R> data = task.get(dataRef);
        if (data == null || data.isDeleted())
            return false;
        if (!aabb.equals(((AABounded) data).getAABB()))
            return false;
        return true;
    }

    Update<R, T>.Delete newDelete() {
        return new Delete();
    }

    Update<R, T>.Insert newInsert() {
        return new Insert();
    }

    @Override
    public void done(Scheduler.Task<R> task) {
        super.done(task);
    }

    private String debugString() {
        return null;
    }

    /**
     * Exclusive visit steered by a query equal to oldAABB; once set, done blocks every remaining
     * branch after the first match or abort.
     */
    class Delete extends SpatialVisit<R, T> {
        private boolean done = false;

        Delete() {
            super(SpatialQueries.equals(oldAABB), Visit.MODE_EXCLUSIVE);
        }

        @Override
        protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
            if (done)
                return false;
            // Internal children are descended into; data children are settled here and never
            // scheduled, so every later path returns false.
            if (!node.isData(task, child))
                return true;
            if (node.getChild(task, child).equals(dataRef)) {
                // Both the slot's bounds and the stored AABB must still match oldAABB; otherwise
                // the element has moved or been deleted, and the visit stops without removing
                // anything.
                if (!node.childBoundsContain(task, child, oldAABB)) {
                    task.record(1, "Delete(update)", "preCont", "element has moved. aborting. initial aabb: %s.", oldAABB);
                    done = true;
                    return false;
                }
                if (!isDataAabbEqual(task, dataRef, oldAABB)) {
                    task.record(1, "Delete(update)", "child", "element was deleted, is invalid  or has moved. aborting. initial aabb: %s.", oldAABB);
                    done = true;
                    return false;
                }
                assert (node.childBoundsContain(task, child, getAABB()));

                // we have an X lock on this
                task.finalizeLock(LockMode.X);
                task.record(1, "Delete(update)", "preCont", "removing %s from node %s", dataRef, node.getRef());
                node.delete(task, child, dataRef);

                done = true;
                task.record(1, "Delete(update)", "preCont", "setting parent node for %s to null", dataRef);
                // The paired Insert waits for this null parent before it relinks the element.
                task.setParent(dataRef, null);
            }
            return false;
        }

        @Override
        public String toString() {
            return "Delete(update)@" + Integer.toHexString(System.identityHashCode(this)) + " {"
                    + "dataRef: " + dataRef
                    + " aabb: " + getAABB()
                    + '}';
        }
    }

    /**
     * Reinserts the same dataRef under newAABB, after the paired Delete has unlinked it.
     */
    class Insert extends co.paralleluniverse.spacebase.Insert<R, T> {

        public Insert() {
            super(Update.this.dataRef, Update.this.newAABB, false);
        }

        @Override
        boolean insertHere(Scheduler.Task<R> task, RNode<R, T> node) {
            // The fetch-and-lock block runs only until setData succeeds; later calls go straight
            // to the base insert.
            if (getData() == null) {
                if (!isDataAabbEqual(task, dataRef, oldAABB)) {
                    task.record(1, "Insert(update)", "insertHere", "element was deleted, is invalid  or has moved. aborting. initial aabb: %s.", oldAABB);
                    setDone();
                    return false;
                }
                try {
                    // A parent that is still set means Delete has not yet unlinked the element, so
                    // the insert is retried later.
                    if (task.getParent(dataRef) != null) {
                        task.record(1, "Insert(update)", "insertHere", "Waiting for Delete to null node parent of %s - rescheduling %s", dataRef, this);
                        task.reschedule(this);
                        return false;
                    }
                } catch (IKnowWhatImDoing e) {
                }
                // A version of -1 skips the recheck and leads to a reschedule below; any other
                // version is revalidated against oldAABB before the lock is tried.
                final int version = task.getVersion(dataRef);
                if (version != -1) {
                    if (!isDataAabbEqual(task, dataRef, oldAABB)) {
                        task.record(1, "Insert(update)", "insertHere", "element was deleted, is invalid  or has moved. aborting. initial aabb: %s.", oldAABB);
                        setDone();
                        return false;
                    }
                }
                task.record(1, "Insert(update)", "insertHere", "obtaining (locking) data from ref %s", dataRef);
                // A failed versioned exclusive lock reschedules rather than aborting, so the
                // insert retries with a fresh version.
                if (version == -1 || !task.lockData(dataRef, version, LockMode.X)) {
                    task.record(1, "Insert(update)", "insertHere", "versioned lock failed. retrying.");
                    task.reschedule(this);
                    return false;
                }
                setData((RData<R, T>) task.get(dataRef));
            }

            // With the data set, the base Insert performs the placement; the assertion requires
            // that it accepts this node.
            boolean res = super.insertHere(task, node);
            assert res;
            return res;
        }

        @Override
        public String toString() {
            return "Insert(update)@" + Integer.toHexString(System.identityHashCode(this)) + " {"
                    + "dataRef: " + dataRef
                    + " aabb: " + getAABB()
                    + '}';
        }
    }
}
