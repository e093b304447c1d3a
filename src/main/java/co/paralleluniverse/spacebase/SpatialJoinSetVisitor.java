package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Pair;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Receives all matched pairs at once as a set, not per pair.
 */
interface SpatialJoinSetVisitor<T1, T2> {
    /**
     * Visits the matched pairs in {@code results}.
     * 
     * @param results the matched pairs
     * @param filterExec the executor to use
     */
    public abstract void visit(Set<Pair<T1, T2>> results, Executor filterExec);
}
