package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * {@link Scheduler} join operation over spatial data.
 *
 * @param <R> The class passed to the scheduler for the outer tree (This is <b>calling</b> side of the join).
 * @param <T> The <i>element</i> class in the tree for the outer tree (This is <b>calling</b> side of the join).
 * @param <R2> The class passed to the scheduler for the inner tree (This is the <b>called</b> side of the join).
 * @param <T2> The <i>element</i> class in the inner tree (This is the <b>called</b> side of the join).
 */
abstract class SpatialJoinOperation<R, T, R2, T2> extends Scheduler.JoinOperation<R, T, R2, T2> implements AABounded {

    /**
     * This is final so subclasses implement only the RData overload. The casts assume the
     * scheduler hands both trees' data as RData; anything else throws ClassCastException.
     */
    @Override
    public final void run(Scheduler.Task<R> task, Data<R, T> outerData, Data<R2, T2> innerData) {
        run(task, (RData<R, T>) outerData, (RData<R2, T2>) innerData);
    }

    public abstract void run(Scheduler.Task<R> task, RData<R, T> outerData, RData<R2, T2> innerData);
}
