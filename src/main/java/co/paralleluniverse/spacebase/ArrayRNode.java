/*
 * Implements an R*-tree internal node with two parallel arrays: children holds up to M child
 * references, and childrenBounds holds one box per child. The same childrenBounds object, cast to
 * AABB, also holds the node's own box. An int bitmask marks which children are data entries, level
 * 0 marks a leaf, and most mutators call setDirty. Entries are appended at numChildren, removed by
 * nulling their slot and compacted by condenseChildren1, and adjustNode1 recomputes the node box
 * from the remaining children. Methods that take another RNode or an IndexedAABB cast it to
 * ArrayRNode, so both sides must be this class.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Bits;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * R<sup>*</sup>-Tree internal node structure
 */
class ArrayRNode<R, T> extends RNode<R, T> implements Cloneable {
    /**
     * Holds one box per child slot; getAABB casts this same object to AABB, so the node's own box
     * lives here too.
     */
    private final AABBArray childrenBounds;
    private final R[] children;
    /**
     * Bit i set means children[i] is a data entry rather than a node; an int gives 32 bits, the
     * builder's largest node width.
     */
    private int dataBits = 0;
    /**
     * 0 marks a leaf; reset sets -1, so a recycled node is not a leaf until init gives it a level.
     */
    private int level;
    /**
     * Volatile, unlike the other fields; setParent writes it only when the value changes and does
     * not mark the node dirty.
     */
    private volatile R parent;
    private R rightLink;
    private byte numChildren = 0; // byte takes less room, and M < 128
    private byte flags;

    /**
     * Create a new node with the given dimensionality, branching factor and precision.
     *
     * @param dims            the dimensionality of the tree.
     * @param M               the branching factor, i.e. the maximum number of children an internal node may have.
     * @param isDouble        {@code true} for {@code double} precision, {@code false} for {@code float} precision.
     */
    public ArrayRNode(int dims, int M, boolean isDouble) {
        this(createBounds(dims, M, isDouble));
    }

    /**
     * Picks the box storage by dimension and precision; only 2 and 3 are handled, and the
     * builder's dimension check also enforces this.
     */
    private static AABBArray createBounds(int dims, int M, boolean isDouble) {
        switch (dims) {
            case 2:
                return isDouble ? new DoubleAABBArray2(M) : new FloatAABBArray2(M);
            case 3:
                return isDouble ? new DoubleAABBArray3(M) : new FloatAABBArray3(M);
            default:
                throw new AssertionError();
        }
    }

    protected ArrayRNode(AABBArray bounds) {
        // The capacity M comes from the bounds array, so the children array always matches it;
        // clone relies on this to rebuild a node from cloned bounds.
        int M = bounds.length();
        this.childrenBounds = bounds;
        this.children = (R[]) new Object[M];
    }

    @Override
    protected void init(AABB aabb, int level) {
        // The incoming box must have the node's dimensionality; it is copied into the node's own
        // bounds.
        assert aabb.dims() == childrenBounds.dims();
        ((AABB) childrenBounds).copy(aabb);
        this.level = level;
    }

    @Override
    protected void reset() {
        childrenBounds.clear();
        level = -1;
        parent = null;
        dataBits = 0;
        rightLink = null;
        numChildren = 0;
        flags = 0;
    }

    @Override
    public void verifyInvariants(Scheduler.Task<R> task, R parent, Object boundsInParent, boolean postWrite) {
        super.verifyInvariants(task, parent, boundsInParent, postWrite);
    }

    @Override
    public AABB getAABB() {
        return (AABB) childrenBounds;
    }

    @Override
    void enlargeAABB1(AABB aabb) {
        ((AABB) childrenBounds).enlarge(aabb);
        setDirty();
    }

    @Override
    void setAABB1(AABB aabb) {
        ((AABB) childrenBounds).copy(aabb);
        setDirty();
    }

    @Override
    public int dims() {
        return childrenBounds.dims();
    }

    @Override
    protected final int M() {
        return children.length;
    }

    @Override
    public int getNumChildren1() {
        return numChildren;
    }

    @Override
    public R getChild1(int i) {
        return children[i];
    }

    @Override
    public void setChild1(int i, R ref) {
        children[i] = ref;
        if (ref == null)
            childrenBounds.clear(i);
    }

    @Override
    double getChildBoundsMin1(int i, int dim) {
        return childrenBounds.min(i, dim);
    }

    @Override
    double getChildBoundsMax1(int i, int dim) {
        return childrenBounds.max(i, dim);
    }

    @Override
    public AABB getChildBounds1(int i) {
        final AABB aabb = AABB.create(dims());
        aabb.copy(childrenBounds, i);
        return aabb;
    }

    @Override
    public void setChildBound1(int i, AABB aabb) {
        this.childrenBounds.copy(i, aabb);
    }

    @Override
    void setChildBoundInSplit1(int i, RNode<R, T> other, int otherI) {
        this.childrenBounds.copy(i, ((ArrayRNode) other).childrenBounds, otherI);
    }

    @Override
    public R getRightLink() {
        return rightLink;
    }

    @Override
    public void setRightLink(R rightLink) {
        this.rightLink = rightLink;
        setDirty();
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
        setDirty();
    }

    @Override
    public R getParent() {
        return parent;
    }

    @Override
    protected void setParent(R parent) {
        if (this.parent != parent)
            this.parent = parent;
    }

    AABBArray getChildrenBounds1() {
        return childrenBounds;
    }

    @Override
    public boolean isData1(int i) {
        return Bits.getBit(dataBits, i);
    }

    @Override
    public void setData1(int i, boolean value) {
        this.dataBits = Bits.setBit(dataBits, i, value);
    }

    @Override
    public final boolean isFlag(byte flag) {
        return (flags & flag) != 0;
    }

    @Override
    public final void setFlag(byte flag, boolean value) {
        if (value)
            flags |= flag;
        else
            flags &= ~flag;
        setDirty();
    }

    @Override
    public boolean isLeaf() {
        return level == 0;
    }

    @Override
    public boolean childBoundsContain1(int i, AABB aabb) {
        return childrenBounds.contains(i, aabb);
    }

    @Override
    public double childBoundsOverlap1(int i, AABB aabb) {
        return childrenBounds.overlap(i, aabb);
    }

    @Override
    void childBoundsEnlargeAABB1(int i, AABB aabb) {
        childrenBounds.enlargeTo(i, aabb);
    }

    @Override
    void childBoundsCopyTo1(int i, AABB aabb) {
        aabb.copy(childrenBounds, i);
    }

    @Override
    public boolean childBoundsEqual1(int i, AABB aabb) {
        return childrenBounds.equals(i, aabb);
    }

    @Override
    public boolean childBoundsEqual1(int i, AABB aabb, double eps) {
        return childrenBounds.equals(i, aabb, eps);
    }

    @Override
    public boolean childBoundsIntersect1(int i, AABB aabb) {
        return childrenBounds.intersects(i, aabb);
    }

    @Override
    public boolean childBoundsContain1(int i, RNode<R, T> other, int otherI) {
        return childrenBounds.contains(i, ((ArrayRNode) other).childrenBounds, otherI);
    }

    @Override
    public boolean childBoundsIntersect1(int i, RNode<R, T> other, int otherI) {
        return childrenBounds.intersects(i, ((ArrayRNode) other).childrenBounds, otherI);
    }
    
    @Override
    public double childBoundsVolume1(int i) {
        return childrenBounds.volume(i);
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, AABB aabb) {
        return childrenBounds.volumeAfterEnlarge(i, aabb);
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, RNode<R, T> other, int otherI) {
        return childrenBounds.volumeAfterEnlarge(i, ((ArrayRNode) other).childrenBounds, otherI);
    }

    @Override
    double childBoundsMin1(int i, int dim) {
        return childrenBounds.min(i, dim);
    }

    @Override
    double childBoundsMax1(int i, int dim) {
        return childrenBounds.max(i, dim);
    }

    @Override
    void clearChildBounds1(int i) {
        childrenBounds.clear(i);
        setDirty();
    }

    @Override
    void enlargeChildBounds1(int i, AABB aabb) {
        childrenBounds.enlarge(i, aabb);
        setDirty();
    }

    @Override
    void enlargeChildBounds1(int i, RNode<R, T> node, int child) {
        childrenBounds.enlarge(i, ((ArrayRNode) node).getChildrenBounds1(), child);
        setDirty();
    }

    @Override
    public boolean isValidChild1(int child) {
        return childrenBounds.isValid(child);
    }

    @Override
    public boolean childBoundsContained1(int i, AABB aabb) {
        return childrenBounds.contained(i, aabb);
    }

    @Override
    public void copyChildBoundsTo1(int i, AABB aabb) {
        childrenBounds.copyTo(i, aabb);
    }

    @Override
    protected int findEntry1(R ref) {
        for (int i = 0; i < numChildren; i++) {
            prefetch(i, false, true);
            if (children[i] != null && children[i].equals(ref))
                return i;
        }
        return -1;
    }

    @Override
    final void reload1(int entry, AABounded child) {
        childrenBounds.copy(entry, child.getAABB());
        setDirty();
    }

    @Override
    int insertEntry1(R ref, AABB aabb, boolean isData) {
        if (numChildren > M())
            throw new AssertionError("BUG: Capacity exceeded");
        final int index = numChildren;
        childrenBounds.copy(index, aabb);
        this.children[index] = ref;
        this.dataBits = Bits.setBit(dataBits, index, isData);
        numChildren++;
        setDirty();
        return index;
    }

    @Override
    void setEntry1(int index, R ref, AABB aabb, boolean isData) {
        childrenBounds.copy(index, aabb);
        this.children[index] = ref;
        this.dataBits = Bits.setBit(dataBits, index, isData);
        setDirty();
    }

    @Override
    protected void removeEntry1(int i) {
        this.children[i] = null;
        this.childrenBounds.clear(i);
        this.dataBits = Bits.setBit(dataBits, i, false);
        setDirty();
    }

    @Override
    protected int condenseChildren1() {
        int i = 0;
        int j = children.length - 1;
        while (i < j) {
            while (i < children.length && children[i] != null)
                i++;
            while (j >= 0 && children[j] == null)
                j--;
            if (i < j) {
                childrenBounds.copy(i, childrenBounds, j);
                childrenBounds.clear(j);
                children[i] = children[j];
                children[j] = null;
                dataBits = Bits.setBit(dataBits, i, Bits.getBit(dataBits, j));
                dataBits = Bits.setBit(dataBits, j, false);
            }
        }
        // i stops at the first empty slot, which equals the number of filled slots: 0 when all
        // slots are null and M when all are full.
        this.numChildren = (byte) i;
        return numChildren;
    }

    @Override
    public double distanceSquared(int index, AABB aabb) {
        return childrenBounds.distanceSquared(index, aabb);
    }

    @Override
    public double distanceSquared(int index, IndexedAABB aabbs2, int index2) {
        return childrenBounds.distanceSquared(index, ((ArrayRNode<R, T>) aabbs2).childrenBounds, index2);
    }

    @Override
    boolean adjustNode1() {
        boolean adjusted = false;
        final boolean wasValid = getAABB().isValid();
        for (int d = 0; d < dims(); d++) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            boolean foundValid = false;
            for (int i = 0; i < getNumChildren1(); i++) {
                if (childrenBounds.isValid(i)) {
                    foundValid = true;
                    final double m = childrenBounds.min(i, d);
                    final double M = childrenBounds.max(i, d);
                    if (m < min)
                        min = m;
                    if (M > max)
                        max = M;
                }
            }
            if (foundValid) {
                if (!wasValid || Math.abs(min - getAABB().min(d)) > 1e-8) {
                    ((AABB) childrenBounds).min(d, min);
                    adjusted = true;
                }
                if (!wasValid || Math.abs(max - getAABB().max(d)) > 1e-8) {
                    ((AABB) childrenBounds).max(d, max);
                    adjusted = true;
                }
            } else {
                // With no valid child the box is cleared and the loop stops, since isValid does
                // not depend on the dimension; this counts as a change only if the box was valid
                // before.
                getAABB().clear();
                if (wasValid)
                    adjusted = true;
                break;
            }
        }
        if (adjusted)
            setDirty();
        return adjusted;
    }

    @Override
    protected ArrayRNode<R, T> clone() throws CloneNotSupportedException {
        final ArrayRNode<R, T> clone = new ArrayRNode<R, T>(childrenBounds.clone());
        clone.init(this.getAABB(), this.level);
        clone.dataBits = this.dataBits;
        clone.parent = this.parent;
        clone.rightLink = this.rightLink;
        clone.flags = this.flags;
        clone.numChildren = this.numChildren;
        System.arraycopy(this.children, 0, clone.children, 0, this.numChildren);
        return clone;
    }

}
