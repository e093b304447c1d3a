/*
 * Reuses nodes through a lock-free concurrent queue. createRNode polls the queue and builds a new
 * node only when the queue is empty. recycleNode resets a node before queuing it, so a reused node
 * comes back reset.
 */
package co.paralleluniverse.spacebase;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A node factory that attempts to create nodes from a pool first.
 */
class PooledRNodeFactory<R, T> extends RNodeFactory<R, T> {
    private final ConcurrentLinkedQueue<RNode<R, T>> pool = new ConcurrentLinkedQueue<RNode<R, T>>();

    public PooledRNodeFactory(int dims, int M, boolean isCompressed, boolean isDouble) {
        super(dims, M, isCompressed, isDouble);
    }

    @Override
    public RNode<R, T> createRNode() {
        RNode<R, T> node = pool.poll();
        if (node == null)
            node = super.createRNode();
        return node;
    }

    @Override
    public void recycleNode(RNode<R, T> node) {
        node.reset();
        pool.add(node);
    }
}
