package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * An operation to be passed to a {@link Scheduler scheduler} for searching for elements within the ambit of a given {@link AABounded query}.
 *
 * @param <R> The class passed to the scheduler.
 * @param <T> The <i>element</i> class in the tree.
 */
abstract class SpatialOperation<R, T> extends Scheduler.Operation<R, T> implements AABounded {

    /**
     * This is final so subclasses override only the RNode and RData overloads. The casts assume
     * the tree holds spatial nodes and data.
     */
    @Override
    public final void run(Scheduler.Task<R> task, Node<R, T> node) {
        run(task, (RNode<R, T>) node);
    }

    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> data) {
        run(task, (RData<R, T>) data);
    }
    
    /**
     * Does nothing by default, so a subclass overrides only the overload it needs.
     */
    public void run(Scheduler.Task<R> task, RNode<R, T> node) {
    }
    
    public void run(Scheduler.Task<R> task, RData<R, T> data) {
    }

    /**
     * Asserts that {@code baseNode} is the root node of the tree or its AABB contains this {@link SpatialOperation}'s AABB. 
     *
     * @param baseNode
     */
    @Override
    public void assertValidStartingNode(Node<R, T> baseNode) {
        final RNode<R, T> node = (RNode<R, T>) baseNode;
        final AABB aabb = getAABB();
        // A null AABB skips the check entirely. These asserts only run when assertions are
        // enabled.
        if (aabb != null) {
            assert aabb.isValid();
            try {
                // The root is accepted even if its AABB does not contain the query.
                assert node.isRoot() || node.getAABB().contains(aabb);
            } catch (IKnowWhatImDoing ex) {
                // the check is skipped when the node's AABB can't be read here
            }
        }
    }
}
