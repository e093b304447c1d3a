/*
 * Exposes a structural snapshot of the tree and a refresh operation.
 */
package co.paralleluniverse.db.tree.monitoring;

public interface TreeStructureMXBean {
    StructuralInfo getStructuralInfo();
    
    public void refresh();
}
