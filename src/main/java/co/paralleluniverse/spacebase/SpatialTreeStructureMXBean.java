package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.TreeStructureMXBean;

/**
 * Extends the generic tree monitoring bean with the one spatial-specific attribute below.
 */
public interface SpatialTreeStructureMXBean extends TreeStructureMXBean {
    /*
     * SPATIAL-BASE MONITORING FEATURES
     * 
     * The following features are spatial-specific:
     */

    /**
     * Returns the root's boundary field
     * 
     * @return the root's boundary field, or null if it does not have one
     */
    double[] getBounds();
}
