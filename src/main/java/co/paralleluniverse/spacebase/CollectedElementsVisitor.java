/*
 * Callback that receives a query job together with the data elements it collected.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Scheduler;

import java.util.Set;

interface CollectedElementsVisitor<R, T> {
    void visit(Scheduler.Job<R> query, Set<RData<R, T>> elements);
}
