/*
 * Wraps a Tree for database front ends and can bind a scheduler job as the current transaction.
 */
package co.paralleluniverse.db.tree;

public abstract class AbstractDBase<R, T> {
    protected final Tree<R, T> tree;

    public AbstractDBase(Tree<R, T> tree) {
        this.tree = tree;
    }

    public Tree<R, T> getTree() {
        return tree;
    }

    protected void setCurrentTransaction(Scheduler.Job<R> job) {
        final Scheduler sched = tree.getScheduler();
        // Only a ConcurrentScheduler tracks a current transaction; with any other scheduler the
        // call does nothing.
        if (sched instanceof ConcurrentScheduler)
            ((ConcurrentScheduler) sched).setCurrentTransaction((ConcurrentScheduler.Job) job);
    }
}
