/*
 * Completion handle that jobs set, complete, reset and link as children.
 */
package co.paralleluniverse.db.tree;

public interface Syncer {
    public void setJob(Scheduler.Job<?> job);
    public void done();
    public void reset();
    public void addChild(Syncer sync);
}
