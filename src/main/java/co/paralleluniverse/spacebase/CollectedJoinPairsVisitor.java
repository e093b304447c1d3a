/*
 * Callback that receives collected pairs, each pairing an RData of one type with an RData of
 * another.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Pair;

import java.util.Set;

interface CollectedJoinPairsVisitor<R, T, R2, T2> {
    void visit(Set<Pair<RData<R, T>, RData<R2, T2>>> pairs);
}
