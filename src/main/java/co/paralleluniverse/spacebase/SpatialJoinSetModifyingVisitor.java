package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Pair;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Like SpatialJoinSetVisitor, but each outer element arrives as an updater, so it may be modified.
 */
interface SpatialJoinSetModifyingVisitor<T1, T2> {
    /**
     * Visits the matched pairs in {@code results}.
     * 
     * @param results the matched pairs
     * @param filterExec the executor to use
     */
    public abstract void visit(Set<Pair<ElementUpdater<T1>, T2>> results, Executor filterExec);
}
