/*
 * Lock modes passed to the tree's descend and to task scheduling.
 */
package co.paralleluniverse.db.tree;

public enum LockMode {
    S, P, X, O
}
