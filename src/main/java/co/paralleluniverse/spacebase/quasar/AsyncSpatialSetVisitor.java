/*
 * Adapts a SpatialSetVisitor into a fiber-blocking query. The visit callback completes the waiting
 * fiber with a ResultSet holding both result sets, the store and the operation's job.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.FailureListener;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialSetVisitor;

import java.util.Set;

abstract class AsyncSpatialSetVisitor<T> extends AsyncSpaceBaseOp<T, ResultSet<T>, SpatialSetVisitor<T>> implements SpatialSetVisitor<T>, FailureListener {
    AsyncSpatialSetVisitor(SpaceBaseImpl<?, T> base) {
        super(base);
    }

    @Override
    public void visit(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate) {
        completed(new ResultSet<T>(resultReadOnly, resultForUpdate, base, getAttachment()), fiber);
    }

    /**
     * Only delegates to the base run, which also records the operation's job on the store.
     */
    @Override
    public ResultSet<T> run() throws RuntimeException, SuspendExecution, InterruptedException {
        return super.run();
    }
}
