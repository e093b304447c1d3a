/*
 * Removes one data entry, identified by its reference and by a box equal to its stored bounds, as
 * an exclusive-mode visit. The visit descends through index children, and at the data child whose
 * reference equals dataRef it finalizes an X lock, deletes the entry from the node and removes it
 * from the store. Afterwards the done flag stops all further descent.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Visit;

class Delete<R, T> extends SpatialVisit<R, T> {
	private final R dataRef;
	private boolean done;

	Delete(R dataRef, AABB oldAABB) {
		super(SpatialQueries.equals(oldAABB), Visit.MODE_EXCLUSIVE);
		this.dataRef = dataRef;
		this.done = false;
	}

	@Override
	protected boolean preCont(Scheduler.Task<R> task, RNode<R, T> node, int child, LockMode mode) {
		if (done)
			return false;

		if (!node.isData(task, child)) {
			return true; // cont
		} else {
			if (node.getChild(task, child).equals(dataRef)) {
				assert node.childBoundsContain(task, child, getAABB());
				task.finalizeLock(LockMode.X);
				task.record(1, "Delete", "preCont", "removing %s from node %s", dataRef, node.getRef());
				node.delete(task, child, dataRef);
				done = true;

				task.record(1, "Delete", "preCont", "removing %s from store", dataRef);
				task.removeUnlockedDataFromStore(dataRef);
			}
			// Data children are never descended into, whether or not they match.
			return false;
		}
	}

	@Override
	public String toString() {
		return "Delete@" + Integer.toHexString(System.identityHashCode(this)) + " {" + "dataRef: " + dataRef + " aabb: " + getAABB() + '}';
	}
}
