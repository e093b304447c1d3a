/*
 * Adds the tree's overall bounding box to the structural statistics published over JMX. makeOp
 * supplies a collector that stores the box of the node it runs on while seenRoot is still false.
 * update then flattens that box into a double array, and getBounds returns that array.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.JMXStructuralMonitor;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * JMX interface to a spatial tree's structure
 */
class JMXSpatialStructuralMonitor extends JMXStructuralMonitor implements SpatialTreeStructureMXBean {
    /**
     * Layout is min0, max0, min1, max1 and so on. The field is volatile so that getBounds sees the
     * array most recently set by update.
     */
    private volatile double[] bounds;

    public JMXSpatialStructuralMonitor(RTree<?, ?> tree) {
        super(tree, SpatialTreeStructureMXBean.class);
    }

    @Override
    protected CollectStructure makeOp() {
        return new CollectSpatialStructure();
    }

    private static class CollectSpatialStructure extends CollectStructure {
        final AtomicReference<AABB> totalBounds = new AtomicReference<>(null);

        @Override
        public void run(Scheduler.Task task, Node node) {
            // The box is stored only while seenRoot is false, before super.run has handled the
            // node.
            if (!seenRoot)
                totalBounds.set(AABB.dup(((RNode) node).getAABB()));
            super.run(task, node);
        }
    }

    @Override
    protected void update(JMXStructuralMonitor.CollectStructure op) {
        super.update(op);

        AABB aabb = ((CollectSpatialStructure) op).totalBounds.get();
        this.bounds = toDoubleArray(aabb);
    }

    private static double[] toDoubleArray(AABB aabb) {
        // Each dimension takes two slots, so a 2-D box [0,10]x[5,7] becomes {0, 10, 5, 7}.
        double[] array = new double[aabb.dims() * 2];
        int i = 0;
        for (int d = 0; d < aabb.dims(); d++) {
            array[i++] = aabb.min(d);
            array[i++] = aabb.max(d);
        }
        return array;
    }

    @Override
    public double[] getBounds() {
        return bounds;
    }
}
