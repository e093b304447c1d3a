/*
 * Declares an interface with no members, so implementers take on no methods.
 */
package co.paralleluniverse.db.tree.monitoring;

public interface StructuralMonitor {
}
