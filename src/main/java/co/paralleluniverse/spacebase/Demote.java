/*
 * Inserts data entries into a node as a scheduler operation, passing nodeRef to insertFromAbove
 * with the flag true, while undo inserts them again with the flag false. An instance carries
 * either one entry (dataRef with aabb) or a batch merged from several single Demotes (dataRefs
 * with aabbs), leaving the unused pair null. run marks itself done before running any op attached
 * by setOp, so a repeated run only runs that op again instead of inserting twice.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

import java.util.Collection;

class Demote<R, T> extends SpatialOperation<R, T> {
	private final R nodeRef;
	private final AABB aabb;
	private final R dataRef;
	private final R[] dataRefs;
	private final AABB[] aabbs;
	private boolean done;
	private Scheduler.Operation<R, T> op;

	public Demote(R nodeRef, R dataRef, AABB aabb) {
		assert aabb != null && aabb.isValid();
		this.nodeRef = nodeRef;
		this.aabb = AABB.dup(aabb);
		this.dataRef = dataRef;
		this.dataRefs = null;
		this.aabbs = null;

		this.done = false;
	}

	@SuppressWarnings("unchecked")
	public Demote(Collection<Demote<R, T>> demotes) {
		// The batch takes nodeRef from the first demote; an empty collection throws
		// NoSuchElementException here.
		this.nodeRef = demotes.iterator().next().nodeRef;
		this.dataRefs = (R[]) new Object[demotes.size()];
		this.aabbs = new AABB[demotes.size()];
		int i = 0;
		for (Demote<R, T> d : demotes) {
			// Each merged demote must be a single one with a distinct ref; contains sees only the
			// slots filled so far.
			assert !contains(d.dataRef);
			assert d.dataRefs == null;
			dataRefs[i] = d.dataRef;
			aabbs[i] = d.aabb;
			i++;
		}
		this.dataRef = null;
		this.aabb = null;

		this.done = false;
	}

	@Override
	public AABB getAABB() {
		// A demote reports no single box; per-entry boxes come from getAABB(i).
		return null;
	}

	void setOp(Scheduler.Operation<R, T> op) {
		// An op can be attached only once.
		assert this.op == null;
		this.op = op;
	}

	@Override
	public void run(Scheduler.Task<R> task, RNode<R, T> node) {
		if (done) {
			task.record(1, "Demote", "run", "demote (inserting into %s) already run. aborting.", node.getRef());
			runOp(task, node);
			return;
		}

		task.record(1, "Demote", "run", "inserting into %s.", node.getRef());
		if (dataRefs == null) // single
			node.insertFromAbove(task, dataRef, aabb, true, nodeRef);
		else { // array
			for (int i = 0; i < dataRefs.length; i++)
				node.insertFromAbove(task, dataRefs[i], aabbs[i], true, nodeRef);
		}
		done = true;
		runOp(task, node);
	}

	@Override
	public void run(Scheduler.Task<R> task, RData<R, T> data) {
		assert false;
	}

	private void runOp(Scheduler.Task<R> task, RNode<R, T> node) {
		if (op != null) {
			task.record(1, "Demote", "runOp", "demote running attached op: %s", op);
			op.run(task, node);
		}
	}

	@Override
	public void undo(Scheduler.Task<R> task, Node<R, T> node1) {
		@SuppressWarnings("unchecked")
		RNode<R, T> node = (RNode<R, T>) node1;

		task.record(1, "Demote", "undo", "undo demote from %s.", node.getRef());
		if (dataRefs == null) // single
			undo(task, node, dataRef, aabb);
		else { // array
			for (int i = 0; i < dataRefs.length; i++)
				undo(task, node, dataRefs[i], aabbs[i]);
		}
	}
	
	/**
	 * Undo puts the entry back into the given node without demoting it again; the node considers
	 * demotions after the write.
	 */
	private void undo(Scheduler.Task<R> task, RNode<R, T> node, R dataRef, AABB aabb) {
		node.insertFromAbove(task, dataRef, aabb, false, nodeRef);
	}

	private boolean contains(R dataRef) {
		if (dataRefs == null)
			return Objects.equal(dataRef, this.dataRef);
		for (int i = 0; i < dataRefs.length; i++) {
			// Slots are filled in order, so the first null marks the end of the entries copied so
			// far during construction.
			if (dataRefs[i] == null)
				return false;
			if (Objects.equal(dataRef, dataRefs[i]))
				return true;
		}
		return false;
	}

	public int getNum() {
		return dataRefs == null ? 1 : dataRefs.length;
	}

	public AABB getAABB(int i) {
		if (dataRefs == null) {
			assert i == 0;
			return aabb;
		}
		return aabbs[i];
	}
	
	  @Override
	public String toString() {
	    return "Demote {aabb: "+aabb+" dataRef: "+dataRef+"}" + (op==null?"":(" + "+op));
	  }
}
