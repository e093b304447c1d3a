/*
 * Holds the two sets a query produced, read-only elements and updaters for elements to change. It
 * also keeps the store and job that TransactionCloseable needs to close the operation. The getters
 * return the sets as they were passed in.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.spacebase.ElementUpdater;

import java.util.Set;

/**
 * Contains the result sets from queries
 */
public class ResultSet<T> extends TransactionCloseable {
    private final Set<T> resultReadOnly;
    private final Set<ElementUpdater<T>> resultForUpdate;

    ResultSet(Set<T> resultReadOnly, Set<ElementUpdater<T>> resultForUpdate, SpaceBaseImpl<?, T> base, Scheduler.Job<?> job) {
        super(base, job);
        this.resultReadOnly = resultReadOnly;
        this.resultForUpdate = resultForUpdate;
    }

    public Set<T> getResultReadOnly() {
        return resultReadOnly;
    }

    public Set<ElementUpdater<T>> getResultForUpdate() {
        return resultForUpdate;
    }
}
