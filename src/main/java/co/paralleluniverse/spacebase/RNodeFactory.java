/*
 * Stores the settings every node shares (dimension count, M, and the compressed and double flags)
 * and builds nodes from them. A true isCompressed produces a CompressedArrayRNode, otherwise an
 * ArrayRNode; both receive dims, M and isDouble. recycleNode does nothing here, and
 * PooledRNodeFactory overrides it to keep nodes for reuse.
 */
package co.paralleluniverse.spacebase;

/**
 * An RNode factory that supplies a single type of RNodes.
 */
class RNodeFactory<R, T> {
    private final int dims;
    private final int M;
    private final boolean isCompressed;
    private final boolean isDouble;

    public RNodeFactory(int dims, int M, boolean isCompressed, boolean isDouble) {
        this.dims = dims;
        this.M = M;
        this.isCompressed = isCompressed;
        this.isDouble = isDouble;
    }

    public final int getDims() {
        return dims;
    }

    public final int getM() {
        return M;
    }

    public final boolean isCompressed() {
        return isCompressed;
    }

    public final boolean isDouble() {
        return isDouble;
    }

    public RNode<R, T> createRNode() {
        if (isCompressed)
            return new CompressedArrayRNode<R, T>(dims, M, isDouble);
        else
            return new ArrayRNode<R, T>(dims, M, isDouble);
    }

    public void recycleNode(RNode<R, T> node) {
    }
}
