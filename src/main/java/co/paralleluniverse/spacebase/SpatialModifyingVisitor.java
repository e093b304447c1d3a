/*
 * Callback that takes an element updater per visit, plus a separate done call.
 */
package co.paralleluniverse.spacebase;

public interface SpatialModifyingVisitor<T> {
    public void visit(ElementUpdater<T> eu);
    public void done();
}
