/*
 * Implements the R-tree node logic shared by the concrete node classes, which supply per-slot
 * storage for child references, child bounds and data flags, while this class handles insertion,
 * splitting, promotion of data entries up to the parent and demotion of data entries down into
 * child nodes. One logical node is a chain of physical siblings joined by right links; quickSplit
 * adds siblings flagged SPLIT, and an entry is named by a global index that reserves M() slots per
 * sibling, so slot 3 of the second sibling with M() of 10 is index 13. Writes go through insert,
 * insertFromAbove or delete, and postWrite then runs deferred demotions and recomputes the
 * bounding box. The propagate methods overridden from Node carry a change to the parent and
 * dissolve the sibling chain. Most demotions are scheduled as Demote tasks needing an X lock on
 * the target child; localOnly paths insert directly into a child node instead.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.IKnowWhatImDoing;
import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.util.MathUtil;

import java.util.Arrays;

/**
 * Abstract base class for R-trees nodes.
 * <br>
 * In addition to the generic capabilities of {@link Node}, the following features/operations are added to {@code Node}:
 * <ul>
 * <li>k-dimensional bounding box - calculated from the bounding boxes of all the node's children.</li>
 * <li>promotion</li>
 * <li>partial splitting</li>
 * <li>demotion</li>
 * </ul>
 * <p>
 * Please refer to {@link Node} for a deeper overview.
 *
 * @param <R> The type of {@link #getRef() reference} used to identify and store nodes.
 */
abstract class RNode<R, T> extends Node<R, T> implements AABounded, IndexedAABB {
    /**
     * Sets up a freshly created node with a bounding box and a level; quickSplit passes its own
     * box and level, while demoteSplitDataOnlys passes its own box and a level one lower.
     */
    protected abstract void init(AABB aabb, int level);

    protected abstract void reset();

    @Override
    public abstract AABB getAABB();

    @Override
    public abstract int dims();

    /**
     * Read from the owning RTree through a cast of the task's tree; selectChildrenForPromotion
     * multiplies it by numChildren / M() to get how many promotion candidates to look at.
     */
    int p(Scheduler.Task<R> task) {
        return ((RTree)task.getTree()).p();
    }

    /**
     * Minimum ratio of volume before to volume after an enlargement at which isDemoteTarget1 and
     * shouldDemote1 accept a demotion, read from the owning RTree.
     */
    final double VOLUME_THRESHOLD_FOR_DEMOTE(Scheduler.Task<R> task) {
        return ((RTree)task.getTree()).VOLUME_THRESHOLD_FOR_DEMOTE();
    }

    /**
     * Ratio threshold read from the owning RTree; selectChildrenForPromotion promotes nothing
     * while the bounds without the candidates keep at least this fraction of the node's volume.
     */
    final double VOLUME_THRESHOLD_FOR_PROMOTE(Scheduler.Task<R> task) {
        return ((RTree)task.getTree()).VOLUME_THRESHOLD_FOR_PROMOTE();
    }

    /**
     * Methods with the 1 suffix take a slot of this physical node, while getChildBounds,
     * childBoundsContain and similar methods take a global index and resolve it to a sibling and a
     * slot first.
     */
    abstract AABB getChildBounds1(int i);

    abstract double getChildBoundsMin1(int i, int dim);

    abstract double getChildBoundsMax1(int i, int dim);

    public abstract void setChildBound1(int i, AABB aabb);

    /**
     * Copies the bounds held in slot j of sourceSibling into slot i of this node;
     * distributeChildren uses it when moving an entry between siblings during a split.
     */
    abstract void setChildBoundInSplit1(int i, RNode<R, T> sourceSibling, int j);

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        // The ref is printed only when it is something other than this object, for example a store
        // key rather than the node itself.
        if (getRef() != this) {
            sb.append(" - ref: ");
            sb.append(getRef());
        }
        sb.append(" level: ");
        sb.append(getLevel());
        sb.append(" aabb: ");
        sb.append(getAABB());
        sb.append(" numChildren: ");
        sb.append(getNumChildren1());
        sb.append(" parent: ");
        // getParent may throw IKnowWhatImDoing; when it does, nothing is printed after the parent
        // label.
        try {
            sb.append(
                    getParent() == null ? "null"
                    : getParent().getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(getParent())));
        } catch (IKnowWhatImDoing e) {
        }
        sb.append(" children: ");
        sb.append("[");
        for (int i = 0; i < getNumChildren1(); i++) {
            // Children that are AABounded, such as RNode children, print as class name and
            // identity hash instead of their own full string; other children print through their
            // own toString.
            if (getChild1(i) instanceof AABounded)
                sb.append(getChild1(i).getClass().getName()).append("@").append(Integer.toHexString(System.identityHashCode(getChild1(
                        i))));
            else
                sb.append(getChild1(i));
            sb.append(", ");
        }
        // Removes the last two characters, which after at least one child are the trailing ", "
        // separator; the same step is repeated for the bounds list.
        sb.delete(sb.length() - 2, sb.length());
        sb.append("]");
        sb.append(" childrenBounds: ");
        sb.append("[");
        for (int i = 0; i < getNumChildren1(); i++) {
            sb.append(getChildBounds1(i));
            sb.append(", ");
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append("]");
        sb.append(" dirty: ");
        sb.append(isDirty());
        sb.append(" rightLink: ");
        sb.append(getRightLink());
        return sb.toString();
    }

    abstract void setAABB1(AABB aabb);

    /**
     * Enlarges only this physical node's box; enlargeAABB applies it to this node and each right
     * sibling.
     */
    abstract void enlargeAABB1(AABB aabb);

    abstract void enlargeChildBounds1(int i, AABB aabb);

    /**
     * Grows the bounds of this node's slot entry by the bounds in slot i of sourceSibling, with no
     * intermediate AABB; the demotion loops use it to widen a target child before scheduling the
     * Demote.
     */
    abstract void enlargeChildBounds1(int entry, RNode<R, T> sourceSibling, int i);

    /**
     * Works in the opposite direction to enlargeChildBounds1: it grows the passed aabb by slot i's
     * bounds, which is how adjustNode1 and the promotion code accumulate a union of children.
     */
    abstract void childBoundsEnlargeAABB1(int i, AABB aabb);

    /**
     * Copies slot i's bounds into aabb, as distributeChildren does before overwriting the slot
     * during a swap.
     */
    abstract void childBoundsCopyTo1(int i, AABB aabb);

    /**
     * Used by temporarilyExcludeChildFromDemotionInto to clear a child's bounds while that child
     * is being split.
     */
    abstract void clearChildBounds1(int i);

    abstract double childBoundsMin1(int i, int dim);

    abstract double childBoundsMax1(int i, int dim);

    public abstract void copyChildBoundsTo1(int i, AABB aabb);

    /**
     * Tests whether a <b>child bounds</b> equals a certain AABB.
     *
     * @param i the index of the child.
     * @param aabb the {@link AABB} to compare to
     * @return {@code true} if the child bounds equal {@code aabb}; {@code false} otherwise.
     */
    public abstract boolean childBoundsEqual1(int i, AABB aabb);

    public abstract boolean childBoundsEqual1(int i, AABB aabb, double eps);

    public abstract boolean childBoundsContain1(int i, AABB aabb);

    public abstract boolean childBoundsContained1(int i, AABB aabb);

    public abstract boolean childBoundsIntersect1(int i, AABB aabb);

    public abstract boolean childBoundsContain1(int thisEntry, RNode<R, T> sourceSibling, int i);

    public abstract boolean childBoundsIntersect1(int thisEntry, RNode<R, T> sourceSibling, int i);

    public abstract double childBoundsOverlap1(int i, AABB aabb);

    public abstract double childBoundsVolume1(int i);

    /**
     * Returns the volume of slot i's bounds after being enlarged to also cover aabb, without
     * changing the slot; the demotion and enlargement rules compare it with the current volume.
     */
    public abstract double childBoundsVolumeAfterEnlargement1(int i, AABB aabb);

    public abstract double childBoundsVolumeAfterEnlargement1(int entry, RNode<R, T> sourceSibling, int i);

    abstract void reload1(int entry, AABounded child);

    /**
     * Returns the slot the entry was placed in, local to this physical node; insert adds a base
     * offset to turn it into a global index.
     */
    abstract int insertEntry1(R e, AABB aabb, boolean data);

    abstract void setEntry1(int i, R e, AABB aabb, boolean data);

    /**
     * Narrows the inherited right-link lookup to RNode so sibling chains can be walked without
     * casts.
     */
    @Override
    protected RNode<R, T> getRightNode(Scheduler.Task<R> task) {
        return (RNode<R, T>)super.getRightNode(task);
    }

    @Override
    protected RNode<R, T> getSibling(Scheduler.Task<R> task, int i) {
        return (RNode<R, T>)super.getSibling(task, i);
    }

    @Override
    protected RNode<R, T> getSibling(Scheduler.Task<R> task, int i, Node<R, T> lastNode, int lastNodeIndex) {
        return (RNode<R, T>)super.getSibling(task, i, lastNode, lastNodeIndex);
    }

    /**
     * Adds a debug-mode trace record around the storage-level insertEntry1 and returns its local
     * slot.
     */
    int insertEntry1(Scheduler.Task<R> task, R child, AABB childBounds, boolean data) {
        if (Debug.isDebug())
            task.record(2, "RNode", "insertEntry1", "inserting %s into %s (mainRef: %s)", child, getRef(), getMainRef());
        return insertEntry1(child, childBounds, data);
    }

    /**
     * Copies entry i of another sibling, reference, bounds and data flag alike, into a free slot
     * of this node.
     */
    @Override
    protected int insertEntry1(Scheduler.Task<R> task, Node<R, T> sourceSibling1, int i) {
        final RNode<R, T> sourceSibling = (RNode<R, T>)sourceSibling1;
        return insertEntry1(task, sourceSibling.getChild1(i), sourceSibling.getChildBounds1(i), sourceSibling.isData1(i));
    }

    void setEntry1(Scheduler.Task<R> task, int i, R child, AABB childBounds, boolean data) {
        if (Debug.isDebug())
            task.record(2, "RNode", "setEntry1", "setting %s into %s (mainRef: %s)", child, getRef(), getMainRef());
        setEntry1(i, child, childBounds, data);
    }

    /**
     * Enlarges this node and every right sibling in the chain, keeping all siblings' boxes equal
     * as siblingBoundsAreEqual later asserts.
     */
    public void enlargeAABB(Scheduler.Task<R> task, AABB aabb) {
        task.record(1, "RNode", "enlargeAABB", "on %s, by %s. before: %s", getRef(), aabb, getAABB());
        for (RNode<R, T> node = this; node != null; node = node.getRightNode(task))
            node.enlargeAABB1(aabb);
        task.record(1, "RNode", "enlargeAABB", "on %s, by %s. after: %s", getRef(), aabb, getAABB());
    }

    /**
     * Resolves the global index i with sibling(i) and child(i) and reads the bounds from that
     * sibling's slot.
     */
    public AABB getChildBounds(Scheduler.Task<R> task, int i) {
        return getSibling(task, sibling(i)).getChildBounds1(child(i));
    }

    public boolean childBoundsContain(Scheduler.Task<R> task, int i, AABB aabb) {
        return getSibling(task, sibling(i)).childBoundsContain1(child(i), aabb);
    }

    private void enlargeChildBounds(Scheduler.Task<R> task, int i, AABB aabb) {
        getSibling(task, sibling(i)).enlargeChildBounds1(child(i), aabb);
    }

    /**
     * Walks the chain from this node to the last right sibling and reports whether any physical
     * node has unwritten changes.
     */
    public boolean isThisOrSiblingsDirty(Scheduler.Task<R> task) {
        for (RNode<R, T> node = this; node != null; node = node.getRightNode(task)) {
            if (node.isDirty())
                return true;
        }
        return false;
    }

    @Override
    public boolean isValid() {
        return getAABB().isValid();
    }

    private void enlargeChildBounds(Scheduler.Task<R> task, int i, RNode<R, T> sourceSibling, int entry2) {
        getSibling(task, sibling(i)).enlargeChildBounds1(child(i), sourceSibling, entry2);
    }

    private void clearChildBounds(Scheduler.Task<R> task, int i) {
        getSibling(task, sibling(i)).clearChildBounds1(child(i));
    }

    /**
     * Forwards to the sibling that holds global entry i and reloads that slot from child.
     */
    void reload(Scheduler.Task<R> task, int i, AABounded child) {
        getSibling(task, sibling(i)).reload1(child(i), child);
    }

    /**
     * The IndexedAABB methods below address local slots of this physical node only, never global
     * indexes.
     */
    @Override
    public double min(int i, int dim) {
        return childBoundsMin1(i, dim);
    }

    @Override
    public double max(int i, int dim) {
        return childBoundsMax1(i, dim);
    }

    @Override
    public boolean equals(int i, AABB aabb, double eps) {
        return childBoundsEqual1(i, aabb, eps);
    }

    @Override
    public boolean equals(int i, AABB aabb) {
        return childBoundsEqual1(i, aabb);
    }

    /**
     * Tests whether {@code aabb} is contained by a child entry's bounds.
     *
     * @param entry the index of the child entry.
     * @param aabb The {@link AABB} to test containment of
     * @return {@code true} if {@code aabb} is contained by the child's bounds; {@code false} otherwise.
     */
    @Override
    public boolean contains(int entry, AABB aabb) {
        return childBoundsContain1(entry, aabb);
    }

    /**
     * Tests whether a child entry's bounds intersect with {@code a}.
     *
     * @param entry the index of the child entry.
     * @param a The {@link AABB} to test intersection with
     * @return {@code true} if the two boxes intersect; {@code false} otherwise.
     */
    @Override
    public boolean intersects(int entry, AABB a) {
        return childBoundsIntersect1(entry, a);
    }

    /**
     * Tests whether a child entry's bounds are contained in {@code a}.
     *
     * @param entry the index of the child entry.
     * @param a The {@link AABB} to test containment in
     * @return {@code true} if {@code a} contains the child's bounds; {@code false} otherwise.
     */
    @Override
    public boolean contained(int entry, AABB a) {
        return childBoundsContained1(entry, a);
    }

    /**
     * Tests whether a child entry's bounds contain an entry in a sibling node.
     *
     * @param entry this node's entry index
     * @param aabbs the node holding the other entry
     * @param entry2 the other entry's index
     * @return {@code true} if this entry's bounds contain the other entry's bounds; {@code false} otherwise.
     */
    @Override
    public boolean contains(int entry, IndexedAABB aabbs, int entry2) {
        // The other IndexedAABB must be an RNode, since the cast here fails for any other
        // implementation.
        return childBoundsContain1(entry, (RNode<R, T>)aabbs, entry2);
    }

    @Override
    public boolean intersects(int entry, IndexedAABB aabbs, int entry2) {
        return childBoundsIntersect1(entry, (RNode<R, T>)aabbs, entry2);
    }

    /**
     * Verification info for a child is the bounds this node stores for it, and for the node itself
     * its own AABB.
     */
    @Override
    protected Object getChildInfoForVerification1(int i) {
        return getChildBounds1(i);
    }

    @Override
    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return getAABB();
    }

    /**
     * Checks structural invariants while assertions are enabled; deleted nodes are skipped.
     */
    @Override
    protected void verifyInvariants(Scheduler.Task<R> task, R parent, Object nodeInParent, boolean postWrite) {
        AABB bounds = (AABB)nodeInParent;
        if (!Debug.isAssertionsEnabled())
            throw new AssertionError("verifyInvariants must only be called if assertions are enabled");
        if (isDeleted())
            return;

        task.record(1, "RNode", "verifyInvariants", "%s", getRef());

        int i;
        // Every slot below the child count must hold a non-null, valid child.
        for (i = 0; i < getNumChildren1(); i++) {
            assert getChild1(i) != null : getRef() + " child " + i + " is null";
            assert isValidChild1(i);
        }
        // Slots from the child count up to M() must be empty: a null child, not valid and not
        // flagged as data.
        for (; i < M(); i++) {
            assert getChild1(i) == null;
            assert !isValidChild1(i);
            assert !isData1(i);
        }
        // For a node without SPLIT, nodeInParent is its bounds in the parent: an empty node must
        // have an invalid AABB, and a non-empty one must lie inside those bounds.
        if (!isFlag(SPLIT)) {
            final int numChildren = getNumChildren(task);
            assert numChildren == 0 ^ getAABB().isValid();
            if (bounds != null) {
                if (numChildren == 0)
                    assert !getAABB().isValid();
                else {
                    final AABB myBounds = getAABB();
                    // Compressed nodes get slack on both sides of each dimension; with a parent
                    // extent of 100 in a dimension, the parent bounds are widened by 0.001 at each
                    // end.
                    if (this instanceof CompressedArrayRNode) {
                        bounds = AABB.dup(bounds);
                        for (int dim = 0; dim < bounds.dims(); dim++) {
                            double delta = bounds.max(dim) - bounds.min(dim);
                            bounds.min(dim, bounds.min(dim) - 0.00001 * delta); // slack to account for floatToDouble inaccuracies
                            bounds.max(dim, bounds.max(dim) + 0.00001 * delta);
                        }
                    }
                    assert bounds.contains(myBounds) : "My(" + getRef() + ") bounds: " + getAABB() + " bounds in parent (" + parent + "): " + bounds;
                }
            }
        }

        // For a SPLIT sibling, nodeInParent is the first sibling's bounds, which must equal its
        // own.
        if (isFlag(SPLIT))
            assert bounds.equals(getAABB()) : "My bounds: " + getAABB() + " bounds of first sibling: " + bounds;
        // A node waiting to propagate must be a first sibling, not SPLIT, and must already be
        // scheduled for propagation.
        if (isFlag(NEEDS_PROPAGATE)) {
            assert !isFlag(SPLIT);
            assert isFlag(SCHEDULED_PROPAGATE);
        }

        // Only nodes with NEEDS_PROPAGATE or SPLIT may keep a right link.
        if (!isFlag(NEEDS_PROPAGATE) && !isFlag(SPLIT)) {
            assert getRightLink() == null;
        }

        // A root that is empty or holds only data entries must sit at level 0; if isRoot throws
        // IKnowWhatImDoing the check is skipped.
        try {
            if (isRoot()) {
                if ((getNumChildren(task) == 0) || isDataOnly(task))
                    assert getLevel() == 0;
            }
        } catch (IKnowWhatImDoing e) {
        }
    }

    /**
     * Looks up the global entry holding data and removes it from whichever sibling owns that slot.
     */
    public void delete(Scheduler.Task<R> task, R data) {
        int entry = findEntry(task, data);
        delete(task, entry, data);
    }

    public void delete(Scheduler.Task<R> task, int entry, R data) {
        getSibling(task, sibling(entry)).delete1(task, child(entry), data);
    }

    /**
     * Operates on a local slot; the entry must hold exactly data, and removing it must leave the
     * node dirty.
     */
    void delete1(Scheduler.Task<R> task, int entry, R data) {
        task.record(1, "RNode", "delete1", "Node %s deleting child %s at entry %s", getRef(), data, entry);
        assert entry >= 0;
        assert getChild1(entry).equals(data);
        removeEntry1(task, entry);
        assert isDirty();
    }

    /**
     * Grows the chosen child's bounds for a new box and, on inner levels, demotes other data
     * entries that now fit well inside the enlarged child.
     */
    void enlargeChildForInsert(Scheduler.Task<R> task, int entry, AABB aabb) {
        final RNode<R, T> childsNode = getSibling(task, sibling(entry));
        final int childsIndexInNode = child(entry);

        task.record(1, "RNode", "enlargeChildForInsert", "Node %s enlarging child %s for AABB %s", getRef(), entry, aabb);
        childsNode.enlargeChildBounds1(childsIndexInNode, aabb);

        if (!isLeaf()) {
            // A copy of the bounds taken after this first enlargement only; later enlargements
            // from the demotions below change the slot but not this copy, so each data entry is
            // judged against the same box.
            final AABB childsBoundsAfterFirstEnlargeOnly = AABB.create(dims());
            childsNode.copyChildBoundsTo1(childsIndexInNode, childsBoundsAfterFirstEnlargeOnly);

            int j = 0;
            for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
                int i = 0;
                for (; i < sibling.getNumChildren1(); i++, j++) {
                    sibling.prefetch(i, true, false);
                    if (!sibling.isValidChild1(i))
                        continue;

                    // The target child is skipped so it is never compared against its own bounds.
                    if (j == entry)
                        continue;
                    // The child is widened to cover the data entry first, then the entry's move is
                    // scheduled with its old global index j for descheduling, and only then is the
                    // entry removed from this node.
                    if (sibling.isData1(i) && sibling.shouldDemote1(task, i, childsBoundsAfterFirstEnlargeOnly)) {
                        childsNode.enlargeChildBounds1(childsIndexInNode, sibling, i);
                        demote(task, j, sibling.getChild1(i), sibling.getChildBounds1(i), entry, false);
                        sibling.removeEntry1(task, i);
                    }
                }
                // Jumps j to the start of the next sibling's M() block; with M() of 10 and 4 slots
                // scanned here, j goes from 4 to 10.
                j += M() - i;
            }
        }
    }

    /**
     * Inserts a data entry coming from the parent. If {@code demote} is true, attempts to demote it into one of this node's children;
     * otherwise it is inserted into this node and the node is marked for considering demotion.
     *
     * @param task
     * @param child
     * @param childsBounds
     * @param demote
     * @param nodeRef the entry's current parent, used when updating its parent pointer
     */
    public void insertFromAbove(Scheduler.Task<R> task, R child, AABB childsBounds, boolean demote, R nodeRef) {
        task.record(1, "RNode", "insertFromAbove", "Node %s inserting child %s with AABB %s", getRef(), child, childsBounds);

        // The whole chain is enlarged before the entry is inserted, so the node's box covers it
        // whichever sibling receives the entry.
        if (!getAABB().contains(childsBounds))
            enlargeAABB(task, childsBounds);

        boolean demoted = false;
        if (!isLeaf()) {
            // With demote false the work is deferred: the entry goes into this node, and
            // CONSIDER_DEMOTION makes postWrite run considerAllDemotionsAndDemote.
            if (demote)
                demoted = attemptDemote(task, -1, child, childsBounds, nodeRef);
            else {
                task.record(1, "RNode", "insertFromAbove", "Node %s inserting child %s - not demoted, so inserting into node and setting CONSIDER_DEMOTION", getRef(), child);
                setFlag(CONSIDER_DEMOTION, true);
            }
        }
        // When the entry stays here it is stored as data, and its parent pointer is moved from
        // nodeRef to this node with a compare-and-set.
        if (!demoted) {
            insert(task, child, childsBounds, true);
            assert !isFlag(SPLIT) : "Ref: " + getRef();
            // A null nodeRef leaves the parent pointer untouched.
            if (nodeRef != null)
                task.casParent(child, nodeRef, getRef());
        }
    }

    /**
     * Demotes into the child chosen by findDemoteTarget, if any. The child's bounds are enlarged
     * and the parent pointer updated before the Demote is scheduled; entry is passed as the index
     * to deschedule, and -1 means nothing to deschedule.
     */
    boolean attemptDemote(Scheduler.Task<R> task, int entry, R child, AABB aabb, R nodeRef) {
        final int i = findDemoteTarget(task, aabb);
        if (i >= 0) {
            task.record(1, "RNode", "attemptDemote", "Node %s demoting %s with AABB %s into child index %s. enlarging child", getRef(), child, aabb, i);
            enlargeChildBounds(task, i, aabb);
            task.casParent(child, nodeRef, getRef());
            demote(task, entry, child, aabb, i, false);
            return true;
        }
        return false;
    }

    // returns index (where inserted)
    @Override
    protected int insert(Scheduler.Task<R> task, Node<R, T> node) {
        // Node children are inserted with the data flag false and their current AABB as bounds.
        return insert(task, node.getRef(), ((RNode<R, T>)node).getAABB(), false);
    }

    // returns index (where inserted)
    int insert(Scheduler.Task<R> task, R child, AABB aabb, boolean data) {
        // Returns a global index: each full sibling skipped adds M() to baseIndex, so with M() of
        // 10, a full first sibling and slot 3 in the second the result is 13.
        final int M = M();
        int baseIndex = 0;
        RNode<R, T> node = this;
        // Full siblings are skipped; the loop stops at the first sibling with a free slot,
        // creating one through quickSplit at the end of the chain.
        while (node.getNumChildren1() == M) {
            baseIndex += M;
            // full: move on to the right sibling, creating one if there is none
            if (node.getRightLink() != null)
                node = node.getRightNode(task);
            else
                node = node.quickSplit(task);
        }

        baseIndex += node.insertEntry1(task, child, aabb, data);
        task.record(1, "RNode", "insert", "Node %s inserted child %s with AABB %s, isData: %s", getRef(), child, aabb, data);
        // Node children have their parent set to the main ref, the first node of the chain, not to
        // the physical sibling that holds the entry.
        if (!data)
            ((RNode<R, T>)task.get(child)).setParent(task, getMainRef());
        return baseIndex;
    }

    /**
     * Appends a new empty sibling to the chain, with the same box and level as this node, flagged
     * SPLIT and parented to the main ref. Callers invoke it only when this node has no right link,
     * because the link is overwritten.
     */
    private RNode<R, T> quickSplit(Scheduler.Task<R> task) {
        final RNode<R, T> newNode = (RNode<R, T>)task.createNode();
        newNode.init(getAABB(), getLevel());
        task.record(1, "Scheduler.Task", "createSibling", "created a new sibling %s for node %s", newNode.getRef(), getRef());
        newNode.setFlag(SPLIT, true); // split sibling
        newNode.setParent(task, getMainRef());

        // Linking the new node as the right link is what makes it reachable by getRightNode and
        // the sibling loops.
        setRightLink(newNode.getRef());
        task.record(1, "RNode", "quickSplit", "Node %s split to %s (aabb: %s)", getRef(), newNode.getRef(), getAABB());

        // A split of a SPLIT sibling adds no NEEDS_PROPAGATE of its own.
        if (!this.isFlag(SPLIT)) {
            task.record(0, "RNode", "quickSplit", "%s split. setting NEEDS_PROPAGATE to true", getRef(), getMainRef());
            setFlag(NEEDS_PROPAGATE, true);
        }

        return newNode;
    }

    /**
     * Called after the last modification made to the node (including splits) has been written, while the task
     * is still holding an X lock on the node.
     *
     * @param task
     */
    @Override
    public void postWrite(Scheduler.Task<R> task) {
        // CONSIDER_DEMOTION is handled first so that demotions run before postWriteActions, and
        // the flag is cleared afterwards.
        task.record(1, "RNode", "postWrite", "ref %s", getRef());
        assert !isFlag(SPLIT);

        task.record(1, "RNode", "postWrite", "%s", getRef());

        // handle any immediate demotions:
        if (isFlag(CONSIDER_DEMOTION)) {
            considerAllDemotionsAndDemote(task);
            setFlag(CONSIDER_DEMOTION, false);
        }

        postWriteActions(task);
    }

    /**
     * adjust or signal.
     *
     * @param task
     */
    @Override
    protected void postWriteActions1(Scheduler.Task<R> task) {
        assert !isDeleted();
        // A clean node has nothing to adjust or propagate.
        if (!isDirty()) {
            task.record(1, "RNode", "postWriteActions", "Aborting %s - not dirty", getRef());
            return;
        }

        boolean propagate = false;
        // Only a first sibling with no right link recomputes its bounds here; a node with pending
        // split siblings is instead recomputed by propagateOverflow when the chain is dissolved.
        if (!isFlag(SPLIT)) { // we do the following only if we are not a split sibling
            if (getRightLink() == null) {
                task.record(1, "RNode", "postWriteActions", "Adjusting %s. before: %s", getRef(), getAABB());
                boolean adjusted = adjustNode1();

                // A root has no parent to inform, so only an adjusted non-root node is marked
                // NEEDS_PROPAGATE; if isRoot throws IKnowWhatImDoing, propagate stays false.
                if (adjusted)
                    try {
                        propagate |= !isRoot();
                    } catch (IKnowWhatImDoing e) {
                    }
                task.record(1, "RNode", "postWriteActions", "Adjusted %s (adjusted = %s). after: %s", getRef(), adjusted, getAABB());

                // Either the chain has no children and the box is invalid, or it has children and
                // the box is valid.
                assert (countChildren(task) == 0) ^ isValid();

                if (propagate) {
                    task.record(1, "RNode", "postWriteActions", "Setting NEEDS_PROPAGATE on %s.", getRef());
                    setFlag(NEEDS_PROPAGATE, true);
                }
            }
        }
    }

    // recalculates this node's AABB from its children's bounds; returns true if it changed
    boolean adjustNode1() {
        final AABB newAABB = AABB.create(dims());
        for (int i = 0; i < getNumChildren1(); i++) {
            if (isValidChild1(i))
                childBoundsEnlargeAABB1(i, newAABB);
        }
        // Returning false for an unchanged box keeps the node clean, so postWriteActions1 and
        // propagateOverflow only propagate real changes. An empty node gets the fresh box from
        // AABB.create, which verifyInvariants expects to be invalid.
        if (getAABB().equals(newAABB))
            return false;
        setAABB1(newAABB);
        setDirty();
        return true;
    }

    /**
     * A root is deleted when it holds exactly one child and that child is a node. Any other node
     * is deleted when empty, or when it holds only data and fewer than m entries. An
     * IKnowWhatImDoing here becomes an AssertionError.
     */
    @Override
    protected boolean needsDelete(Scheduler.Task<R> task) {
        try {
            final int numChildren = getNumChildren(task);
            if (isRoot())
                return numChildren == 1 && !isData1(0);
            else
                return numChildren == 0 || (numChildren < m(task) && isDataOnly(task));
        } catch (IKnowWhatImDoing ex) {
            throw new AssertionError();
        }
    }

    /**
     * For every node child of the chain, with global index i1, scans every data entry, with global
     * index i2, and demotes those that fit well into that child. Each demotion widens the child's
     * bounds, schedules a Demote and removes the data entry.
     */
    void considerAllDemotionsAndDemote(Scheduler.Task<R> task) {
        final AABB boundsBeforeDemotion = AABB.create(dims());

        int i1 = 0;
        for (RNode<R, T> sibling1 = this; sibling1 != null; sibling1 = sibling1.getRightNode(task)) {
            int j1 = 0;
            for (; j1 < sibling1.getNumChildren1(); j1++, i1++) {
                if (sibling1.isValidChild1(j1) && !sibling1.isData1(j1)) {
                    // The child's bounds are copied before any demotion into it, so the
                    // enlargements below do not make the child attract more entries within the
                    // same scan.
                    sibling1.copyChildBoundsTo1(j1, boundsBeforeDemotion);

                    int i2 = 0;
                    for (RNode<R, T> sibling2 = this; sibling2 != null; sibling2 = sibling2.getRightNode(task)) {
                        int j2 = 0;
                        for (; j2 < sibling2.getNumChildren1(); j2++, i2++) {
                            sibling2.prefetch(j2, true, false);
                            if (!sibling2.isValidChild1(j2))
                                continue;
                            // Entries already removed by an earlier pass fail isValidChild1 and
                            // are skipped, so each data entry is demoted at most once.
                            if (sibling2.isData1(j2) && sibling2.shouldDemote1(task, j2, boundsBeforeDemotion)) {
                                task.record(1, "RNode", "considerAllDemotionsAndDemote", "Node %s (sibling of %s) demoting %s into index %s (in sibling %s)", sibling2.getRef(), getRef(), sibling2.getChild1(j2), i1, sibling1.getRef());
                                sibling1.enlargeChildBounds1(j1, sibling2, j2);
                                demote(task, i2, sibling2.getChild1(j2), sibling2.getChildBounds1(j2), i1, false);
                                sibling2.removeEntry1(task, j2);
                            }
                        }
                        // i2 and i1 advance to the next sibling's M() block, keeping them aligned
                        // with the global indexes used by demote.
                        i2 += M() - j2;
                    }
                }
            }
            i1 += M() - j1;
        }
    }

    /**
     * Counts valid children across the chain and asserts that the count equals the number of
     * non-null slots.
     */
    private int countChildren(Scheduler.Task<R> task) {
        int numChildren = 0;
        int numRefs = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int i = 0; i < sibling.getNumChildren1(); i++) {
                if (sibling.isValidChild1(i))
                    numChildren++;
                if (sibling.getChild1(i) != null)
                    numRefs++;
            }
        }
        assert numChildren == numRefs;
        return numChildren;
    }

    @Override
    protected boolean postLockDataChild1(Data<R, T> d, int i) {
        final RData<R, T> data = (RData<R, T>)d;
        boolean changed = true;

        if (Objects.equal(data.getNode(), getMainRef()) && data.getAABB().isValid()) {
            if (!childBoundsEqual1(i, data.getAABB()))
                reload1(i, this);
            else
                changed = false;
        } else
            removeEntry1(i);
        return changed;
    }

    @Override
    protected void propagateAdjust(Scheduler.Task<R> task, Node<R, T> parent1, int childInParent) {
        final RNode<R, T> parent = (RNode<R, T>)parent1;
        task.record(0, "RNode", "propagateAdjust", "%s -> %s", getRef(), parent.getRef());

        // The flag is cleared before the parent is updated.
        setFlag(NEEDS_PROPAGATE, false);
        parent.childAdjusted(task, this, childInParent);
    }

    /**
     * A negative childIndex means the caller does not know the entry's position, so it is looked
     * up by ref.
     */
    void childAdjusted(Scheduler.Task<R> task, RNode<R, T> sibling, int childIndex) {
        if (childIndex < 0)
            childIndex = findEntry(task, sibling.getRef());

        // A global index below M() lies in this node's own slots; a larger one is forwarded to the
        // sibling holding it, with the local slot. The assert requires the stored bounds to
        // already contain the child's new box, with 0.0001 slack for compressed nodes.
        if (childIndex < M()) {
            assert getChildBounds1(childIndex).containsWithSlack(sibling.getAABB(), this instanceof CompressedArrayRNode ? 0.0001 : 0.0) :
                    getRef() + " childIndex: " + childIndex + " oldAABB: " + getChildBounds1(childIndex) + " newAABB: " + sibling.getAABB();
            reload1(childIndex, sibling);
        } else
            getSibling(task, sibling(childIndex)).childAdjusted(task, sibling, child(childIndex));
    }

    @Override
    protected void propagateDelete(Scheduler.Task<R> task, Node<R, T> parent1, int childInParent, boolean localOnly) {
        // Clears NEEDS_PROPAGATE and dissolves this node into its parent; the node must satisfy
        // needsDelete and be at childInParent in the parent.
        final RNode<R, T> parent = (RNode<R, T>)parent1;
        assert parent != null;
        task.record(0, "RNode", "propagateDelete", "%s -> %s", getRef(), parent.getRef());
        assert needsDelete(task);
        assert Objects.equal(parent.getChild(task, childInParent), getMainRef()) : "parent: " + parent + " ref: " + getMainRef() + " childInParent: " + childInParent;

        setFlag(NEEDS_PROPAGATE, false);
        promoteAllAndDelete(task, parent, childInParent);
    }

    private void promoteAllAndDelete(Scheduler.Task<R> task, RNode<R, T> parent, int childInParent) {
        // remove this node from the parent
        parent.delete(task, childInParent, getRef());

        // promote all data from this node and its siblings before removing them from the store
        promoteAll(task, parent);

        // The next right link is read before a sibling is removed from the store, so the walk can
        // continue past it.
        for (RNode<R, T> sibling = getRightNode(task); sibling != null;) {
            RNode<R, T> next = sibling.getRightNode(task);
            task.removeFromStore(sibling.getRef());
            sibling = next;
        }
        setRightLink(null);

        task.removeFromStore(getRef());
        // After the node is removed from the store its ref is cleared.
        setRef(null);
    }

    /**
     * Handles a chain with more than M() children in total. Data entries may first be promoted
     * into the parent, the rest is split among siblings, and each sibling is then turned into an
     * independent child of the parent. A chain that fits in M() is compacted into the first node
     * and only adjusted; its return value says whether its box changed, while the overflow path
     * always returns true.
     */
    @Override
    protected boolean propagateOverflow(Scheduler.Task<R> task, Node<R, T> parent1, int childInParent, boolean localOnly) {
        final RNode<R, T> parent = (RNode<R, T>)parent1;
        task.record(0, "RNode", "propagateOverflow", "%s -> %s", getRef(), parent != null ? parent.getRef() : null);
        assert getNumChildren1() == 0 || getChild1(0) != null;
        assert parent != null;
        assert !isFlag(SPLIT);
        assert Objects.equal(parent.getChild(task, childInParent), getRef());
        assert siblingBoundsAreEqual(task);

        final int level = getLevel();
        final int M = M();
        final int numDims = getAABB().dims();
        final AABB t_aabb1 = AABB.create(numDims);
        final AABB t_aabb2 = AABB.create(numDims);
        final int totalChildren = getNumChildren(task);

        // No overflow
        if (totalChildren <= M) {
            squeezeIntoFirst(task);
            setFlag(NEEDS_PROPAGATE, false);
            boolean adjusted = adjustNode1();
            if (adjusted)
                propagateAdjust(task, parent, childInParent);
            return adjusted;
        }

        // indexes gets the global index of each valid child; vals is scratch space for the scores
        // and sort keys used by promotion and splitting.
        final int[] indexes = new int[totalChildren];
        final double[] vals = new double[totalChildren];

        fillIndexArray(task, indexes);

        // no demotions into this node while it is being split
        parent.temporarilyExcludeChildFromDemotionInto(task, childInParent, getRef());
        // The promoted children are moved to the tail of indexes, so the split below looks only at
        // the first totalChildren - childrenToPromote positions.
        final int childrenToPromote = selectChildrenForPromotion(task, totalChildren, vals, indexes, t_aabb1);
        promote(task, parent, indexes, totalChildren, childrenToPromote, localOnly);

        // Split the node
        RNode<R, T> first = this;
        RNode<R, T> firstLevelNode = this;
        // Only when more than M() children remain after promotion is a split needed; otherwise
        // everything fits in the first node again.
        if ((totalChildren - childrenToPromote) > M) {
            split(task, totalChildren, vals, indexes, (totalChildren - childrenToPromote), t_aabb1, t_aabb2);

            if (!isLeaf()) {
                // On inner levels demoteSplitDataOnlys may make this node a child of another
                // sibling, in which case this node's entry is removed from the parent and
                // firstLevelNode leads the chain.
                firstLevelNode = demoteSplitDataOnlys(task);
                if (firstLevelNode != first) {
                    assert !first.isFlag(NEEDS_PROPAGATE);
                    parent.delete(task, first.getRef());
                }
            }
        } else
            squeezeIntoFirst(task);

        // Each sibling in the chain becomes a standalone node at the original level: its link and
        // flags are cleared, its slots condensed, its box recomputed and its children reparented
        // from the old main ref to its own ref.
        int numChildren = 0;
        R parentRef = firstLevelNode.getMainRef();
        for (RNode<R, T> sibling = firstLevelNode; sibling != null;) {
            RNode<R, T> next = sibling.getRightNode(task);
            R ref = sibling.getRef();

            numChildren++;

            task.record(0, "RNode", "propagateOverflow", "processing %s", ref);
            sibling.setRightLink(null);
            sibling.setFlag(SPLIT, false);
            sibling.setFlag(NEEDS_PROPAGATE, false);
            sibling.setLevel(level);
            sibling.condenseChildren1();

            sibling.adjustNode1();
            sibling.setChildrensParent(task, parentRef);

            assert !sibling.isDataOnly(task) || sibling.getNumChildren(task) >= m(task);

            // An empty sibling is removed from the store, and if it is the first node its entry in
            // the parent is deleted as well.
            if (sibling.getNumChildren1() == 0) {
                if (sibling == first) {
                    parent.delete(task, ref);
                }
                task.removeFromStore(ref);
            } else {
                // Siblings other than the first get a new entry in the parent; the first already
                // has one, whose bounds were cleared before the split and are restored by
                // reincludeNodeInDemotion.
                if (sibling != first)
                    parent.insertNodeFromBelow(task, sibling, localOnly);
                else
                    parent.reincludeNodeInDemotion(task, first, localOnly);

                sibling.postWriteActions(task);

                parent.postLockChild(task, ref, true, false);
            }
            // Siblings are unlocked as soon as they are done, while this node stays X-locked for
            // the caller.
            if (sibling != this) {
                beforeUnlockX(task);
                task.unlockNodeX(ref);
            }
            sibling = next;
        }
        return true;
    }

    /**
     * Checks that every sibling in the chain has the same box as this node.
     */
    private boolean siblingBoundsAreEqual(Scheduler.Task<R> task) {
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            if (!getAABB().equals(sibling.getAABB()))
                return false;
        }
        return true;
    }

    /**
     * Tries to send the promoted entry down into one of this node's children first; otherwise it
     * is stored here as data and its parent pointer moves from nodeRef to the main ref.
     */
    private void promoteFromBelow(Scheduler.Task<R> task, R nodeRef, R child, AABB childsBounds, boolean localOnly) {
        task.record(1, "RNode", "promoteFromBelow", "promoting %s into %s", child, getRef());
        if (!demotePromotedData(task, child, childsBounds, localOnly, nodeRef)) {
            insert(task, child, childsBounds, true);
            task.casParent(child, nodeRef, getMainRef());
        }
    }

    boolean demotePromotedData(Scheduler.Task<R> task, R child, AABB childsBounds, boolean localOnly, R nodeRef) {
        // Returns false when no child is a suitable demotion target; the caller then stores the
        // entry in this node.
        final int intoChild = findDemoteTarget(task, childsBounds);
        if (intoChild < 0)
            return false;

        task.record(1, "RNode", "demotePromotedData", "%s demoting promoted %s into index %s", getRef(), child, intoChild);
        final RNode<R, T> node = getSibling(task, sibling(intoChild));
        final int entryInNode = child(intoChild);
        // With localOnly the entry goes straight into the child, which needs this task to hold the
        // child's X lock. Without that lock the entry stays here, and CONSIDER_DEMOTION retries the
        // demotion on postWrite. Otherwise a Demote is scheduled for the child.
        if (localOnly) {
            // Without an X lock on the target child the entry is not placed there now; the caller
            // stores it in this node, and CONSIDER_DEMOTION retries the demotion in postWrite.
            if (!task.amHoldingX(node.getChild1(entryInNode))) {
                task.record(1, "RNode", "demotePromotedData", "%s demoting of promoted %s into index %s cannot be done now (not holding an X lock on %s), so inserting w/o demoting and setting CONSIDER_DEMOTION",
                        getRef(),
                        child, intoChild, node.getChild1(
                        entryInNode));
                setFlag(CONSIDER_DEMOTION, true);
                return false;
            }
            // The target's bounds in this node are enlarged before the entry is inserted, so they
            // cover the entry as soon as it is in the child.
            node.enlargeChildBounds1(entryInNode, childsBounds);
            final RNode<R, T> childNode = (RNode<R, T>)task.get(node.getChild1(entryInNode));
            childNode.insertFromAbove(task, child, childsBounds, false, nodeRef);
        } else {
            // The scheduled path passes -1 as the entry to deschedule, since the promoted entry
            // has no pending work in this node.
            node.enlargeChildBounds1(entryInNode, childsBounds);
            task.casParent(child, nodeRef, getRef());
            demote(task, -1, child, childsBounds, intoChild, false);
        }
        return true;
    }

    /**
     * Inserts the node as a child of this node (or one of its siblings), demoting data entries into it where appropriate.
     *
     * @param task
     * @param node
     * @param localOnly
     */
    void insertNodeFromBelow(Scheduler.Task<R> task, RNode<R, T> node, boolean localOnly) {
        task.record(1, "RNode", "insertNodeFromBelow", "inserting node %s into %s", node.getRef(), getRef());
        assert getAABB().contains(node.getAABB()) : "bounds: " + getAABB() + " node: " + node.getAABB();

        // When at least one data entry was demoted into the node, the node already took that
        // entry's slot; otherwise it is inserted as an ordinary child.
        if (!insertNodeFromBelowAndDemote(task, node, -1, localOnly)) {
            int entry = insert(task, node.getRef(), node.getAABB(), false);
            assert childBoundsContain(task, entry, node.getAABB());
        }
    }

    /**
     * Clears the bounds this node keeps for the child at global index, which must hold ref;
     * reincludeNodeInDemotion later sets them back from the child's recomputed box.
     */
    private void temporarilyExcludeChildFromDemotionInto(Scheduler.Task<R> task, int index, R ref) {
        task.record(1, "RNode", "temporarilyExcludeChildFromDemotionInto", "excluding node %s from %s", ref, getRef());
        final RNode<R, T> node = getSibling(task, sibling(index));
        assert node.getChild1(child(index)).equals(ref);
        node.clearChildBounds1(child(index));
    }

    /**
     * Restores the bounds of the node's existing entry from its new box and then demotes data
     * entries that fit into it, passing the known index so no second entry is created.
     */
    private void reincludeNodeInDemotion(Scheduler.Task<R> task, RNode<R, T> node, boolean localOnly) {
        task.record(1, "RNode", "reincludeNodeInDemotion", "reincluding node %s in %s", node.getRef(), getRef());
        final int index = findEntry(task, node.getRef());
        assert index >= 0;
        getSibling(task, sibling(index)).setChildBound1(child(index), node.getAABB());
        insertNodeFromBelowAndDemote(task, node, index, localOnly);
    }

    /**
     * Demotes into insertedNode every data entry of this chain that fits well inside the node's
     * box. With insertedEntry negative the node has no entry yet and takes the slot of the first
     * demoted entry. Returns whether the node ends up with an entry.
     */
    boolean insertNodeFromBelowAndDemote(Scheduler.Task<R> task, RNode<R, T> insertedNode, int insertedEntry, boolean localOnly) {
        RNode<R, T> insertedInto;
        int insertedIntoChild;
        // A non-negative insertedEntry is a global index that is split into the sibling holding
        // the node's entry and its local slot.
        if (insertedEntry >= 0) {
            insertedInto = getSibling(task, sibling(insertedEntry));
            insertedIntoChild = child(insertedEntry);
        } else {
            insertedInto = null;
            insertedIntoChild = -1;
        }

        int j = 0; // sibling index
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task), j++) {
            for (int i = 0; i < sibling.getNumChildren1(); i++) {
                sibling.prefetch(i, true, true);
                if (!sibling.isValidChild1(i))
                    continue;
                if (sibling.getChild1(i) == null)
                    continue;

                // Each data entry is judged against the node's box, not against the growing bounds
                // of the node's entry.
                if (sibling.isData1(i) && sibling.shouldDemote1(task, i, insertedNode.getAABB())) {
                    final AABB demotedBounds = sibling.getChildBounds1(i);
                    final R demotedRef = sibling.getChild1(i);
                    sibling.removeEntry1(task, i);

                    if (insertedEntry < 0) {
                        // the inserted node takes the place of the first demoted entry
                        assert insertedInto == null;
                        // The node takes the freed slot and its parent becomes the main ref;
                        // insertedEntry becomes that slot's global index, so later entries need no
                        // new slot.
                        sibling.setEntry1(task, i, insertedNode.getRef(), insertedNode.getAABB(), false);
                        insertedNode.setParent(task, getMainRef());

                        assert sibling.childBoundsContain1(i, insertedNode.getAABB());
                        insertedInto = sibling;
                        insertedIntoChild = i;
                        insertedEntry = globalIndex(j, insertedIntoChild);
                    }

                    // Each demoted entry widens the node's entry bounds, so those bounds cover
                    // everything sent down.
                    insertedInto.enlargeChildBounds1(insertedIntoChild, demotedBounds);
                    // With localOnly the data goes straight into the node, and demotion there is
                    // deferred through CONSIDER_DEMOTION. Otherwise a Demote is scheduled, and
                    // j * M() + i is the removed entry's old global index, so its pending work can
                    // be descheduled.
                    if (localOnly)
                        insertedNode.insertFromAbove(task, demotedRef, demotedBounds, false, getRef());
                    else {
                        int index = j * M() + i;
                        demote(task, index, demotedRef, demotedBounds, insertedEntry, false);
                    }
                }
            }
        }

        // False only when insertedEntry was negative on entry and no data entry was demoted.
        return insertedEntry >= 0;
    }

    /////////// Demotion ///////////////
    private int findDemoteTarget(Scheduler.Task<R> task, AABB aabb) {
        // The candidate is the child chosen by findLeastEnlargement, accepted only when
        // isDemoteTarget approves it, so -1 means either no node child or too much growth.
        final int i = findLeastEnlargement(task, aabb);
        if (i < 0)
            return -1;
        if (isDemoteTarget(task, i, aabb))
            return i;
        return -1;
    }

    private boolean isDemoteTarget(Scheduler.Task<R> task, int i, AABB aabb) {
        return getSibling(task, sibling(i)).isDemoteTarget1(task, child(i), aabb);
    }

    /**
     * Accepts the child when its current volume is at least the threshold fraction of its volume
     * after covering aabb; with volumes 90 and 100 and a threshold of 0.8, the ratio 0.9
     * qualifies.
     */
    private boolean isDemoteTarget1(Scheduler.Task<R> task, int i, AABB aabb) {
        final double volume = childBoundsVolume1(i); // volume of my child
        final double volumeAfterInsert = childBoundsVolumeAfterEnlargement1(i, aabb); // the child's volume after demotion
        final double ratio = volume / volumeAfterInsert;
        return ratio >= VOLUME_THRESHOLD_FOR_DEMOTE(task);
    }

    /**
     * Compares the container's volume with the volume of the union of the container and the data
     * entry; an entry lying fully inside gives a ratio of 1, and an entry that doubles the volume
     * gives 0.5.
     */
    private boolean shouldDemote1(Scheduler.Task<R> task, int dataEntry, AABB container) {
        final double volume = container.volume(); // volume of the container
        final double volumeAfterInsert = childBoundsVolumeAfterEnlargement1(dataEntry, container); // the container's volume after demotion
        final double ratio = volume / volumeAfterInsert;
        return ratio  >= VOLUME_THRESHOLD_FOR_DEMOTE(task);
    }

    // precondition: this node is locked for writing
    boolean demote(Scheduler.Task<R> task, int entryToDeschedule, R child, AABB aabb, int intoChild, boolean onlyIfScheduled) {
        if (Debug.isDebug())
            task.record(1, "RNode", "demote", "demoting %s, %s from %s, into child %s (%s)", child, aabb, getRef(), intoChild,
                        getChild(task, intoChild));
        assert task.amHoldingX(getRef());
        assert !onlyIfScheduled;
        if (onlyIfScheduled && task.isScheduled(this, intoChild) != LockMode.X) {
            task.record(1, "RNode", "demote", "onlyIfScheduled and child is not lockedX so returning false");
            return false;
        }
        // A non-negative entryToDeschedule makes the task drop pending work for that entry before
        // the Demote is scheduled.
        if (entryToDeschedule >= 0)
            task.deschedule(this, entryToDeschedule, child);
        // The Demote runs under an X lock on the child at global index intoChild and carries this
        // node's ref, the entry and its bounds.
        task.schedule(this, intoChild, LockMode.X, new Demote<>(getRef(), child, aabb));
        return true;
    }

    /**
     * Moves every data entry of the chain into the parent with localOnly true, removing each from
     * its slot as it goes.
     */
    private void promoteAll(Scheduler.Task<R> task, RNode<R, T> parent) {
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int i = 0; i < sibling.getNumChildren1(); i++) {
                sibling.prefetch(i, true, false);
                if (!sibling.isValidChild1(i))
                    continue;
                if (sibling.isData1(i)) {
                    parent.promoteFromBelow(task, getMainRef(), sibling.getChild1(i), sibling.getChildBounds1(i), true);
                    sibling.removeEntry1(task, i);
                }
            }
        }
    }

    /////////// Promotion ///////////////
    /**
     * @return number of children to promote. If the initial count is 1, {@code t_aabb} is set to the bounds of all children except the one
     * whose removal shrinks the node's volume the most.
     */
    int selectChildrenForPromotion(Scheduler.Task<R> task, int numChildren, double[] vals, int[] indexes, AABB t_aabb) {
        // The candidate count is p times the number of whole M() blocks: with 12 children, M() of
        // 10 and p of 2 it is 2, and with 9 children it is 0.
        int childrenToPromote = (numChildren / M()) * p(task);
        if (childrenToPromote == 0)
            return 0;

        // For a single candidate, promoteOne picks the data entry whose removal shrinks the box
        // most, and that entry is moved to the last position of indexes, where promote reads it.
        if (childrenToPromote == 1) {
            final int i = promoteOne(task, t_aabb);
            if (i >= 0) {
                indexes[indexOf(i, indexes, 0)] = indexes[indexes.length - 1];
                indexes[indexes.length - 1] = i;
                vals[vals.length - 1] = 0.0;
            } else
                childrenToPromote = 0;
        } else {
            // With several candidates, the best-scoring data entries are placed at the tail of
            // indexes, and t_aabb becomes the bounds of everything else.
            childrenToPromote = selectPromotionCandidates(task, numChildren, childrenToPromote, indexes, vals, t_aabb);
            boundsWithoutFarthest(task, numChildren, childrenToPromote, indexes, t_aabb);
        }

        final double origTmpVolume = t_aabb.volume();
        final double totalVolume = getAABB().volume();

        // Promotion is not worth it when removing the candidates keeps at least the threshold
        // fraction of the node's volume.
        if ((origTmpVolume / totalVolume) >= VOLUME_THRESHOLD_FOR_PROMOTE(task))
            return 0;

        int i;
        // Adds candidates back one by one; the first whose return shrinks the ratio below the
        // threshold, and all after it, are promoted. With a threshold of 0.8 and an initial volume
        // of 50, growth to 55 gives 0.91 and the loop continues, while growth to 70 gives 0.71 and
        // it stops there.
        for (i = numChildren - childrenToPromote; i < numChildren; i++) {
            final int index = indexes[i];
            RNode<R, T> sibling = getSibling(task, sibling(index));
            sibling.childBoundsEnlargeAABB1(child(index), t_aabb);

            if (((origTmpVolume / t_aabb.volume()) < VOLUME_THRESHOLD_FOR_PROMOTE(task)))
                break;
        }

        // Counts from the stopping position to the end; a loop that never breaks returns 0.
        return numChildren - i;
    }

    private void promote(Scheduler.Task<R> task, RNode<R, T> parent, final int[] indexes, final int totalChildren, final int childrenToPromote, boolean localOnly) {
        // Promotes the children at the last childrenToPromote positions of indexes and removes
        // each from its sibling.
        for (int i = totalChildren - childrenToPromote; i < totalChildren; i++) {
            final int index = indexes[i];
            final RNode<R, T> promotedSibling = getSibling(task, sibling(index));
            int promotedChild = child(index);
            task.record(1, "RNode", "promote", "Promoting %s from %s to %s", promotedSibling.getChild1(promotedChild), getRef(),
                        parent.getRef());
            parent.promoteFromBelow(task, getMainRef(), promotedSibling.getChild1(promotedChild),
                                    promotedSibling.getChildBounds1(promotedChild), localOnly);
            promotedSibling.removeEntry1(task, promotedChild);
        }
    }

    /**
     * Returns how many of the p_count selected positions at the tail hold data entries.
     */
    protected int selectPromotionCandidates(Scheduler.Task<R> task, int numChildren, int p_count, int[] indexes, double[] vals, AABB tmp) {
        // calculate a score for each child
        fillPromotionScore(task, numChildren, vals, tmp);

        // select those with the p greatest scores
        Sort.selectGreatest(vals, indexes, 0, numChildren, p_count);

        // non-data children have a negative score and are not counted
        int count = 0;
        // Counting stops at the first negative score from the end, since node children score -1.0.
        for (int i = numChildren - 1; i >= numChildren - p_count; i--) {
            if (vals[i] < 0.0)
                break;
            count++;
        }
        return count;
    }

    /**
     * Writes into vals one position per slot scanned in each sibling: data entries get their
     * promotion score, node entries -1.0.
     */
    protected void fillPromotionScore(Scheduler.Task<R> task, int numChildren, double[] vals, AABB tmp) {
        calculateCenterOfMassOfCenters(task, numChildren, tmp);

        int j = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            int i = 0;
            for (; i < sibling.getNumChildren1(); i++, j++) {
                sibling.prefetch(i, true, false);
                if (sibling.isValidChild1(i)) {
                    if (sibling.isData1(i))
                        vals[j] = sibling.promotionScore1(i, tmp);
                    else
                        vals[j] = -1.0;
                }
            }
        }
    }

    /**
     * Returns the global index of the valid data entry whose removal shrinks the node's volume
     * most, and leaves tmp holding the bounds without it, or -1.
     */
    int promoteOne(Scheduler.Task<R> task, AABB tmp) {
        final double volume = getAABB().volume();
        double maxGain = Double.NEGATIVE_INFINITY;
        int maxIndex = -1;

        int j = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int i = 0; i < sibling.getNumChildren1(); i++, j++) {
                sibling.prefetch(i, true, false);
                if (sibling.isValidChild1(i) && sibling.isData1(i)) {
                    // Only entries whose removal changes the box are compared; removing any other
                    // entry gains nothing.
                    if (boundsWithout(task, j, tmp)) {
                        final double gain = volume - tmp.volume();
                        if (gain > maxGain) {
                            maxGain = gain;
                            maxIndex = j;
                        }
                    }
                }
            }
            // Advances j to the next sibling's M() block so maxIndex is a global index.
            j += M() - sibling.getNumChildren1();
        }

        // tmp is rebuilt for the winner because the loop left it holding the bounds of the last
        // entry tried.
        if (maxIndex >= 0)
            boundsWithout(task, maxIndex, tmp);

        return maxIndex;
    }

    /**
     * Moves every data entry of the chain into demoteTo, widening demoteTo's entry bounds first
     * for each; demoteTo's own entry is skipped, and every other entry must be data.
     */
    void demoteAll(Scheduler.Task<R> task, RNode<R, T> demoteTo, int indexOfDemoteToInParent) {
        task.record(1, "RNode", "demoteAll", "");
        final RNode<R, T> demoteToSibling = getSibling(task, sibling(indexOfDemoteToInParent));
        final int demoteToChildInSibling = child(indexOfDemoteToInParent);
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int i = 0; i < sibling.getNumChildren1(); i++) {
                sibling.prefetch(i, true, false);
                if (!sibling.isValidChild1(i))
                    continue;
                if (sibling.getChild1(i).equals(demoteTo.getRef()))
                    continue;

                assert sibling.isData1(i);
                demoteToSibling.enlargeChildBounds1(demoteToChildInSibling, sibling, i);
                demoteTo.insertFromAbove(task, sibling.getChild1(i), sibling.getChildBounds1(i), false, getRef());
                sibling.removeEntry1(task, i);
            }
        }
    }

    void split(Scheduler.Task<R> task, int totalChildren, final double[] vals, final int[] indexes, final int length, AABB t_aabb1, AABB t_aabb2) {
        final int M = M();
        final int m = m(task);
        // Reorders indexes along the best axis, so contiguous runs of it form the groups.
        chooseSplitAxis(task, vals, indexes, length, t_aabb1, t_aabb2);

        int first = 0;
        int remaining = length;
        int i = 0;
        for (RNode<R, T> sibling = this; sibling != null && remaining > 0; i++, sibling = sibling.getRightNode(task)) {
            int splitIndex;
            // While more than M() entries remain, a split point is chosen for the current sibling;
            // the last group takes everything left and must have at least m entries.
            if (remaining > M)
                splitIndex = chooseSplitIndex(task, indexes, first, remaining, t_aabb1, t_aabb2);
            else {
                assert remaining >= m;
                splitIndex = length;
            }

            if (Debug.isDebug())
                task.record(1, "RNode", "split", "Distributing: sibling %s, # children: %s", sibling.getRef(), splitIndex - first);
            distributeChildren(task, sibling, i, indexes, first, splitIndex - first, t_aabb1);
            first = splitIndex;
            remaining = length - first;

            // A further sibling is created only if entries remain and the chain has no node to
            // receive them.
            if (remaining > 0 && sibling.getRightLink() == null)
                sibling.quickSplit(task);

        }

        // Under assertions, checks that no sibling that holds only data is left with fewer than m
        // entries.
        if (Debug.isAssertionsEnabled()) {
            for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
                int numChildren = 0;
                for (int j = 0; j < M; j++)
                    if (sibling.getChild1(j) != null)
                        numChildren++;
                final boolean isDataOnly = sibling.isDataOnly1();
                if (Debug.isDebug())
                    task.record(1, "RNode", "split", "sibling %s, # children: %s, isDataOnly: %s", sibling.getRef(), numChildren,
                                isDataOnly);
                assert !isDataOnly || numChildren >= m : "ref: " + sibling.getRef();
            }
        }
    }

    /**
     * Each child's parent is moved from oldParent to this node's ref by compare-and-set, so a
     * child whose parent is no longer oldParent is left unchanged.
     */
    private void setChildrensParent(Scheduler.Task<R> task, R oldParent) {
        for (int i = 0; i < getNumChildren1(); i++)
            if (getChild1(i) != null) {
                task.record(1, "RNode", "setChildrensParent", "setting parent of %s to %s", getChild1(i), getRef());
                task.casParent(getChild1(i), oldParent, getRef());
            }
    }

    // goodness-value is the sum of the margins of the distributions along the axis (lower is better)
    // indexes is left sorted along the best axis
    private int chooseSplitAxis(Scheduler.Task<R> task, double[] vals, int[] indexes, int length, AABB t_aabb1, AABB t_aabb2) {
        // Each dimension is tried twice, sorted by minimum and by maximum coordinate; the ordering
        // with the lowest sum of margins is kept in indexes, and ties keep the earlier one.
        double bestGoodness = Double.POSITIVE_INFINITY;
        int bestAxis = 0;
        final int numDims = getAABB().dims();

        final int[] sort = new int[length];
        for (int dim = 0; dim < numDims; dim++) {
            // sort is rebuilt from indexes for each attempt, and vals is rewritten with that
            // attempt's keys before sorting.
            System.arraycopy(indexes, 0, sort, 0, length);
            fillMinBoundsForSplit(task, dim, vals, sort, length);
            Sort.sort(vals, sort, 0, length);
            double goodness = axisSplitGoodness(task, sort, 0, length, t_aabb1, t_aabb2);
            if (goodness < bestGoodness) {
                bestGoodness = goodness;
                bestAxis = dim;
                System.arraycopy(sort, 0, indexes, 0, length);
            }

            System.arraycopy(indexes, 0, sort, 0, length);
            fillMaxBoundsForSplit(task, dim, vals, sort, length);
            Sort.sort(vals, sort, 0, length);
            goodness = axisSplitGoodness(task, sort, 0, length, t_aabb1, t_aabb2);
            if (goodness < bestGoodness) {
                bestGoodness = goodness;
                bestAxis = dim;
                System.arraycopy(sort, 0, indexes, 0, length);
            }
        }
        return bestAxis;
    }

    /**
     * Puts the minimum coordinate in dim of each listed child into vals, in the order of indexes.
     */
    protected void fillMinBoundsForSplit(Scheduler.Task<R> task, int dim, double[] vals, int[] indexes, int length) {
        for (int i = 0; i < length; i++) {
            final int index = indexes[i];
            vals[i] = getSibling(task, sibling(index)).getChildBoundsMin1(child(index), dim);
        }
    }

    protected void fillMaxBoundsForSplit(Scheduler.Task<R> task, int dim, double[] vals, int[] indexes, int length) {
        for (int i = 0; i < length; i++) {
            final int index = indexes[i];
            vals[i] = getSibling(task, sibling(index)).getChildBoundsMax1(child(index), dim);
        }
    }

    /**
     * Returns a position in indexes, relative to the whole array, where the current sibling's
     * group ends.
     */
    private int chooseSplitIndex(Scheduler.Task<R> task, final int[] sort, final int first, final int remaining, AABB t_bb1,
                                 AABB t_bb2) {
        final int M = M();

        double minOverlap = Double.POSITIVE_INFINITY;
        double minVolume = Double.POSITIVE_INFINITY;
        int bestDistribution = -1;

        final int m = m(task);
        int n = M;

        // leave at least m entries for the remainder
        if (remaining < M + m)
            n = remaining - m;
        assert n >= m;
        // With M() of 10, m of 4 and 12 remaining, n becomes 8, so groups of 4 to 8 are tried and
        // the rest keep at least 4.
        for (int k = m; k <= n; k++) {
            getDistributionAABBs(task, sort, first, remaining, k, t_bb1, t_bb2);
            final double overlap = t_bb1.overlap(t_bb2);
            final double volume = t_bb1.volume() + t_bb2.volume();
            // The lowest overlap wins, and ties go to the smaller total volume; the <= makes a
            // later equal choice replace an earlier one.
            if (overlap < minOverlap || (overlap == minOverlap && volume <= minVolume)) {
                minOverlap = overlap;
                minVolume = volume;
                bestDistribution = k;
            }
        }

        return bestDistribution + first;
    }

    /**
     * Computes into bb1 the bounds of the first k entries of the run starting at offset, and into
     * bb2 those of the remaining length - k.
     */
    protected void getDistributionAABBs(Scheduler.Task<R> task, int[] indexes, int offset, int length,
                                        int k, AABB bb1, AABB bb2) {
        bb1.clear();
        bb2.clear();

        final int numInFirst = k;
        final int numInSecond = length - k;

        boundsOfIndexes(task, indexes, offset, numInFirst, bb1);
        boundsOfIndexes(task, indexes, offset + numInFirst, numInSecond, bb2);
    }

    // moves the children listed in indexes[first, first + numInFirst) into node, swapping out whatever occupies their target slots
    void distributeChildren(Scheduler.Task<R> task, RNode<R, T> node, int nodeIndex, int[] indexes, int first, int numInFirst, AABB tmpAABB) {
        // Sorting by global index makes entries arrive in sibling order, which lets the lookup
        // below move forward along the chain from the previous sibling.
        Arrays.sort(indexes, first, first + numInFirst);
        int currentNodeIndex = -1;
        RNode<R, T> currentNode = null;
        for (int i = 0; i < numInFirst; i++) { // i is index into the node we're filling
            // myIndex is the global index of target slot i in node, with nodeIndex as the sibling
            // number.
            final int myIndex = globalIndex(nodeIndex, i);
            final int currentIndex = first + i;
            final int index = indexes[currentIndex];

            final int newNodeIndex = sibling(index);
            // The source sibling is cached; moving forward continues from the last sibling found,
            // while moving back restarts the lookup from the chain's start.
            if (newNodeIndex != currentNodeIndex) {
                if (newNodeIndex == nodeIndex)
                    currentNode = node;
                else if (currentNode != null && (newNodeIndex >= currentNodeIndex))
                    currentNode = getSibling(task, newNodeIndex, currentNode, currentNodeIndex);
                else
                    currentNode = getSibling(task, newNodeIndex);
                currentNodeIndex = newNodeIndex;
            }
            int currentChild = child(index);

            // already in place
            if (nodeIndex == currentNodeIndex && currentChild == i) {
                if (Debug.isDebug())
                    task.record(2, "RNode", "distributeChildren", "same: currentIndex: %s index: %s ref: %s", currentIndex, index,
                                currentNode.getChild1(currentChild));
                assert currentNode.getChild1(currentChild) != null;
                continue;
            }

            final R ref = currentNode.getChild1(currentChild);
            assert ref != null;
            if (Debug.isDebug())
                task.record(2, "RNode", "distributeChildren", "currentIndex: %s index: %s ref: %s", currentIndex, index, ref);

            // A slot below the count may be empty from an earlier removal; if so the source entry
            // simply moves in.
            boolean nullChild = node.getChild1(i) == null;
            if (i < node.getNumChildren1()) {
                // then we switch it with the element we have saved
                R temp = null;
                boolean tempIsData = false;
                // The current occupant is saved, with its bounds held in tmpAABB, before being
                // overwritten, so it can be swapped into the source slot.
                if (!nullChild) {
                    temp = node.getChild1(i);
                    node.childBoundsCopyTo1(i, tmpAABB);
                    tempIsData = node.isData1(i);
                }

                task.record(1, "RNode", "distributeChildren", "moving %s from %s to %s", ref, currentNode.getRef(), node.getRef());
                node.setChild1(task, i, ref);
                node.setChildBoundInSplit1(i, currentNode, currentChild);
                node.setData1(i, currentNode.isData1(currentChild));

                if (!nullChild) {
                    // After the swap the occupant lives at the source's global index, so the
                    // position holding myIndex in indexes is pointed there, keeping later lookups
                    // correct.
                    currentNode.setChild1(task, currentChild, temp);
                    currentNode.setChildBound1(currentChild, tmpAABB);
                    currentNode.setData1(currentChild, tempIsData);

                    // the swapped-out child now lives where ref used to be
                    indexes[indexOf(myIndex, indexes, first)] = index;
                } else {
                    currentNode.removeEntry1(task, currentChild);
                }
            } else {
                task.record(1, "RNode", "distributeChildren", "moving %s from %s to %s", ref, currentNode.getRef(), node.getRef());
                // Past the current count the entry is appended to node and removed from its source
                // slot.
                node.insertEntry1(task, ref, currentNode.getChildBounds1(currentChild), currentNode.isData1(currentChild));
                currentNode.removeEntry1(task, currentChild);
            }

            indexes[currentIndex] = myIndex; // mark list entry as fixed
        }
    }

    // pushes the children of data-only split siblings down into new lower-level nodes, so that the siblings can be merged
    RNode<R, T> demoteSplitDataOnlys(Scheduler.Task<R> task) {
        // Returns the node that now leads this level. A sibling holding only data is either
        // absorbed one level down as a child of its left neighbour or made the parent of a new
        // lower node, so that no sibling of this level holds only data.
        condenseChildren1();
        RNode<R, T> firstDataNode = null;

        final R parentRef = getMainRef();
        // A node with node children absorbs following data-only siblings while it has room, each
        // becoming its child one level lower.
        if (!isDataOnly1()) {
            R last = getRightLink();
            // Stops at the first right sibling that is not data-only or when this node is full;
            // last then points past the absorbed siblings.
            while (getNumChildren1() < M() && last != null) {
                final RNode<R, T> n = (RNode<R, T>)task.get(last);
                last = n.getRightLink();

                n.condenseChildren1();
                if (!n.isDataOnly1())
                    break;

                task.record(1, "RNode", "demoteSplitDataOnlys", "demoting node %s into %s", n.getRef(), getRef());
                n.condenseChildren1();
                n.adjustNode1();
                insertEntry1(task, n.getRef(), n.getAABB(), false);
                n.setParent(task, getRef());
                n.setFlag(SPLIT, false);
                n.setRightLink(null);
                // The absorbed sibling drops one level and stops being a split sibling; its
                // children are reparented from the chain's main ref to it.
                n.setLevel(n.getLevel() - 1);
                n.setChildrensParent(task, parentRef);
                assert !n.isDataOnly1() || n.getNumChildren1() >= m(task) : "ref: " + n.getRef() + " numChildren: "
                        + n.getNumChildren1();
                // The absorbed sibling is unlocked at once, as it is no longer part of the chain
                // being split.
                task.unlockNodeX(n.getRef());

                // The right link skips past the absorbed sibling.
                setRightLink(last);
            }
        } else {
            // A data-only node first processes the rest of the chain; if the node now leading the
            // rest has room, this node becomes its child and that node is returned as the new
            // leader.
            final RNode<R, T> sibling = getRightNode(task);
            if (sibling != null) {
                firstDataNode = sibling.demoteSplitDataOnlys(task);
                if (firstDataNode.getNumChildren1() < M()) { // merge into the node on the right
                    // The main ref is taken before the node changes, because the main ref stays
                    // locked for the caller while other siblings are unlocked here.
                    final boolean isMain = getRef().equals(getMainRef());

                    task.record(1, "RNode", "demoteSplitDataOnlys", "demoting node %s into %s", getRef(), firstDataNode.getRef());

                    condenseChildren1();
                    adjustNode1();
                    firstDataNode.insertEntry1(task, getRef(), getAABB(), false);
                    setParent(task, firstDataNode.getRef());
                    setRightLink(null);
                    setFlag(SPLIT, false);
                    setFlag(NEEDS_PROPAGATE, false);
                    setLevel(getLevel() - 1);
                    setChildrensParent(task, parentRef);
                    assert !isDataOnly1() || getNumChildren1() >= m(task) : "ref: " + getRef() + " numChildren: "
                            + getNumChildren1();
                    if (!isMain)
                        task.unlockNodeX(getRef());

                    return firstDataNode;
                }
            }
            // When this node cannot be absorbed, all its entries move into a new node one level
            // down, and that new node becomes this node's only child.
            final RNode<R, T> newNode = (RNode<R, T>)task.createNode();
            newNode.init(getAABB(), getLevel() - 1);

            if (Debug.isDebug())
                task.record(1, "RNode", "demoteSplitDataOnlys", "created new node %s at level %s and demoting all of node %s "
                        + "'s children into it, while inserting the node in their stead", newNode.getRef(), getLevel() - 1, getRef());
            for (int i = 0; i < getNumChildren1(); i++)
                if (isValidChild1(i)) {
                    R child = getChild1(i);
                    newNode.insertEntry1(task, child, getChildBounds1(i), isData1(i));
                    removeEntry1(task, i);
                }
            newNode.adjustNode1();

            condenseChildren1();
            insertEntry1(task, newNode.getRef(), newNode.getAABB(), false);
            newNode.setParent(task, getRef());
            newNode.setChildrensParent(task, parentRef);

            assert !newNode.isDataOnly1() || newNode.getNumChildren1() >= m(task) : "ref: " + newNode.getRef()
                    + " numChildren: " + newNode.getNumChildren1();
            task.unlockNodeX(newNode.getRef()); // release at once
        }

        // Nodes that were not data-only still have to process the rest of the chain.
        if (firstDataNode == null) {
            final RNode<R, T> sibling = getRightNode(task);
            if (sibling != null)
                firstDataNode = sibling.demoteSplitDataOnlys(task);
        }

        setRightLink(firstDataNode == null ? null : firstDataNode.getRef()); // null means this is now the rightmost node
        return this;
    }

    void fillIndexArray(Scheduler.Task<R> task, int[] indexes) {
        // Writes the global index of each valid child into indexes compactly; with M() of 10, ten
        // children in the first sibling and three in the second, the result is 0 to 9 then 10 to
        // 12.
        int M = M();
        int j = 0;
        int index = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int i = 0; i < sibling.getNumChildren1(); i++, index++) {
                if (sibling.isValidChild1(i)) {
                    indexes[j] = index;
                    j++;
                }
            }
            index += M - sibling.getNumChildren1();
        }
    }

    int chooseSubtreeForInsert(Scheduler.Task<R> task, AABB aabb) {
        // The node child needing least growth to cover aabb; -1 only when the chain is empty or
        // holds only data, as the assert states.
        final int i = findLeastEnlargement(task, aabb);
        assert i >= 0 || countChildren(task) == 0 || isDataOnly(task);
        return i;
    }

    /**
     * Calculates the statistical center (center of mass) of all the centers of all the children in the node.
     */
    protected void calculateCenterOfMassOfCenters(Scheduler.Task<R> task, int numChildren, AABB center) {
        final int numDims = dims();
        double cx = 0;
        double cy = 0;
        double cz = 0;
        // Dimensions beyond the third are not summed, and a two-dimensional node gets only the x
        // and y centers.
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int i = 0; i < sibling.getNumChildren1(); i++) {
                sibling.prefetch(i, true, false);
                if (sibling.isValidChild1(i)) {
                    cx += (sibling.getChildBoundsMin1(i, 0) + sibling.getChildBoundsMax1(i, 0));
                    cy += (sibling.getChildBoundsMin1(i, 1) + sibling.getChildBoundsMax1(i, 1));
                    if (numDims > 2)
                        cz += (sibling.getChildBoundsMin1(i, 2) + sibling.getChildBoundsMax1(i, 2));
                }
            }
        }
        // Each child adds min + max per dimension, twice its center, so the sum is divided by 2 *
        // numChildren: centers at x = 1 and x = 3 sum to 8, and 8 / 4 gives 2.
        final double div = 2.0 * numChildren;
        cx /= div;
        center.min(0, cx);
        center.max(0, cx);
        cy /= div;
        center.min(1, cy);
        center.max(1, cy);
        if (numDims > 2) {
            cz /= div;
            center.min(2, cz);
            center.max(2, cz);
        }
    }

    protected double promotionScore1(int i, AABB center) {
        // score is (2 * distance)^D + volume, accounting both for the distance from the center and for the volume
        double distance = 0;
        final int numDims = dims();
        for (int dim = 0; dim < numDims; dim++) {
            final double delta = center.min(dim) - (getChildBoundsMin1(i, dim) + getChildBoundsMax1(i, dim)) / 2.0;
            distance += delta * delta;
        }
        distance = MathUtil.fastSqrt(distance);
        distance *= 2;
        // In two dimensions, with the center at the origin and a child whose midpoint is (2, 0),
        // the distance is 2, doubled to 4, raised to 16, and then the child's volume is added.
        double score = 1.0;
        for (int dim = 0; dim < numDims; dim++)
            score *= distance;
        final double volume = childBoundsVolume1(i);
        score += volume;
        return score;
    }

    /**
     * Sums the margins of the two groups for each split position k from m to length - m, over the
     * given ordering; a lower sum is better.
     */
    private double axisSplitGoodness(Scheduler.Task<R> task, int[] sort, int first, int length, AABB t_bb1, AABB t_bb2) {
        final int m = m(task);
        double goodness = 0;
        // t_bb1 holds the entries before k and grows by one entry per step instead of being
        // rebuilt; t_bb2 holds the entries from k on and is rebuilt each time.
        t_bb1.clear();
        boundsOfIndexes(task, sort, first, m, t_bb1); // bounds of the first m entries
        // With length 10 and m of 4, k takes 4, 5 and 6; at k = m the added entry is already in
        // t_bb1, so the box is unchanged.
        for (int k = m; k <= length - m; k++) {
            final int index = sort[first + k - 1];
            RNode<R, T> sibling = getSibling(task, sibling(index));
            sibling.childBoundsEnlargeAABB1(child(index), t_bb1);
            t_bb2.clear();
            boundsOfIndexes(task, sort, first + k, length - k, t_bb2);
            final double margin = t_bb1.margin() + t_bb2.margin();
            goodness += margin;
        }

        return goodness;
    }

    // returns true iff minimal bounding box has changed
    protected boolean boundsWithout(Scheduler.Task<R> task, int child, AABB aabb) {
        boolean changed = false;
        // Starts from the node's own box; a side moves only when the child touches it and no other
        // child reaches it.
        aabb.copy(getAABB());

        final RNode<R, T> childNode = getSibling(task, sibling(child));
        for (int dim = 0; dim < dims(); dim++) {
            double childMin = childNode.getChildBoundsMin1(child(child), dim);
            double totalMin = getAABB().min(dim);
            // A child not on the minimum side cannot define it, so the min stays as copied.
            if (childMin <= totalMin) {
                final double min = boundsWithoutMin(task, child, dim, totalMin);
                if (min > totalMin) {
                    aabb.min(dim, min);
                    changed = true;
                }
            } else
                aabb.min(dim, getAABB().min(dim));
            double childMax = childNode.getChildBoundsMax1(child(child), dim);
            double totalMax = getAABB().max(dim);
            // A child not on the maximum side cannot define it, so the max stays as copied.
            if (childMax >= getAABB().max(dim)) {
                final double max = boundsWithoutMax(task, child, dim, totalMax);
                if (max < totalMax) {
                    aabb.max(dim, max);
                    changed = true;
                }
            } else
                aabb.max(dim, getAABB().max(dim));
        }
        return changed;
    }

    /**
     * Returns the lowest minimum in dim among valid children other than the given global index,
     * returning early once another child reaches totalMin, since the side cannot move then.
     */
    private double boundsWithoutMin(Scheduler.Task<R> task, int child, int dim, double totalMin) {
        double min = Double.POSITIVE_INFINITY;
        int index = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int j = 0; j < sibling.getNumChildren1(); j++, index++) {
                sibling.prefetch(j, true, false);
                if (!sibling.isValidChild1(j))
                    continue;
                if (index == child)
                    continue;

                final double m = sibling.getChildBoundsMin1(j, dim);
                if (m <= totalMin)
                    return m;
                if (m < min)
                    min = m;
            }
            index += M() - sibling.getNumChildren1();
        }
        return min;
    }

    /**
     * Mirror of boundsWithoutMin for the maximum side, returning early once another child reaches
     * totalMax.
     */
    private double boundsWithoutMax(Scheduler.Task<R> task, int child, int dim, double totalMax) {
        double max = Double.NEGATIVE_INFINITY;
        int index = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int j = 0; j < sibling.getNumChildren1(); j++, index++) {
                sibling.prefetch(j, true, false);
                if (!sibling.isValidChild1(j))
                    continue;
                if (index == child)
                    continue;
                final double m = sibling.getChildBoundsMax1(j, dim);
                if (m >= totalMax)
                    return m;
                if (m > max)
                    max = m;
            }
            index += M() - sibling.getNumChildren1();
        }
        return max;
    }

    /////////// Bounding box util methods ///////////////
    protected void boundsWithoutFarthest(final Scheduler.Task<R> task, int numChildren, int numFarthest, int[] indexes, AABB aabb) {
        // bounds of all children except the numFarthest ones at the end of indexes
        final int numIncluded = numChildren - numFarthest;
        boundsOfIndexes(task, indexes, 0, numIncluded, aabb);
    }

    // bounds of the children at indexes[offset, offset + length)
    protected void boundsOfIndexes(Scheduler.Task<R> task, int[] indexes, int offset, int length, AABB aabb) {
        // The running min or max stops early once it reaches this node's own bound in that
        // dimension; children within the node's box cannot go further.
        aabb.clear();
        for (int dim = 0; dim < dims(); dim++) {
            double min = Double.POSITIVE_INFINITY;
            for (int i = 0; i < length; i++) {
                final int index = indexes[offset + i];
                final RNode<R, T> sibling = getSibling(task, sibling(index));
                final double m = sibling.getChildBoundsMin1(child(index), dim);
                if (m < min) {
                    min = m;
                }
                if (min <= getAABB().min(dim))
                    break;
            }
            aabb.min(dim, min);

            double max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < length; i++) {
                final int index = indexes[offset + i];
                final RNode<R, T> sibling = getSibling(task, sibling(index));
                final double m = sibling.getChildBoundsMax1(child(index), dim);
                if (m > max) {
                    max = m;
                }
                if (max >= getAABB().max(dim))
                    break;

            }
            aabb.max(dim, max);
        }
    }

    /**
     * Reports whether index appears among the last numFarthest of the first numChildren positions
     * of indexes.
     */
    protected boolean isAmongFarthest(int index, int[] indexes, int numChildren, int numFarthest) {
        for (int i = numChildren - numFarthest; i < numChildren; i++) {
            if (indexes[i] == index)
                return true;
        }
        return false;
    }

    /////////// Querying ///////////////
    int findLeastEnlargement(Scheduler.Task<R> task, AABB aabb) {
        // A node child that already contains aabb is preferred, the smallest of them; otherwise
        // the least volume growth is chosen, with ties going to the smaller current volume.
        int minContainmentIndex = findMinimalContainment(task, aabb);
        if (minContainmentIndex >= 0) {
            return minContainmentIndex;
        }

        double minVolumeEnlargement = Double.POSITIVE_INFINITY;
        double minVolume = Double.POSITIVE_INFINITY;
        int index = -1;
        int j  = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            int i = 0;
            for (; i < sibling.getNumChildren1(); i++, j++) {
                sibling.prefetch(i, true, false);
                if (sibling.isValidChild1(i) && !sibling.isData1(i)) {
                    final double volume = sibling.childBoundsVolume1(i); // volume
                    final double volEnlargement = sibling.childBoundsVolumeAfterEnlargement1(i, aabb) - volume;
                    // Data entries are never chosen; with no valid node child the result is -1.
                    if (volEnlargement < minVolumeEnlargement || (volEnlargement <= minVolumeEnlargement && volume < minVolume)) {
                        minVolumeEnlargement = volEnlargement;
                        minVolume = volume;
                        index = j;
                    }
                }
            }
            // j skips to the next sibling's M() block so the result is a global index.
            j += M() - i;
        }
        return index;
    }

    /**
     * Returns the global index of the smallest valid node child whose bounds contain aabb, or -1;
     * among equal volumes the first one found is kept.
     */
    int findMinimalContainment(final Scheduler.Task<R> task, final AABB aabb) {
        int minContainment = -1;
        double minVolume = Double.POSITIVE_INFINITY;

        int j = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            for (int i = 0; i < sibling.getNumChildren1(); i++, j++) {
                sibling.prefetch(i, true, false);
                if (sibling.isValidChild1(i) && !sibling.isData1(i) && sibling.childBoundsContain1(i, aabb)) {
                    final double volume = sibling.childBoundsVolume1(i);
                    if (volume < minVolume || minContainment == -1) {
                        minVolume = volume;
                        minContainment = j;
                    }
                }
            }
            j += M() - sibling.getNumChildren1();
        }
        return minContainment;
    }

    /**
     * Returns a child only when it is the single entry meeting aabb, is a node and contains aabb.
     * A second intersecting entry, a data entry or partial containment gives -1, as does aabb
     * outside this node's box.
     */
    int findSingleContainerWithNoOverlaps(Scheduler.Task<R> task, AABB aabb) {
        int foundIndex = -1;
        if (!getAABB().contains(aabb))
            return -1;

        int j = 0;
        for (RNode<R, T> sibling = this; sibling != null; sibling = sibling.getRightNode(task)) {
            int i = 0;
            for (; i < sibling.getNumChildren1(); i++, j++) {
                sibling.prefetch(i, true, false);
                if (sibling.isValidChild1(i)) {
                    if (sibling.childBoundsIntersect1(i, aabb)) {
                        if (foundIndex >= 0)
                            return -1;
                        if (sibling.isData1(i))
                            return -1;
                        if (!sibling.childBoundsContain1(i, aabb))
                            return -1;
                        foundIndex = j;
                    }
                }
            }
            j += M() - i;
        }
        return foundIndex;
    }

    // helper methods
    private static void inverse1(int[] indexes, int[] inverse) {
        // Fills inverse so that inverse[indexes[i]] == i, which needs indexes to be a permutation
        // of 0 to inverse.length - 1.
        for (int i = 0; i < indexes.length; i++)
            inverse[indexes[i]] = i;
    }

    private static int inverse1(int index, int[] inverse) {
        return inverse[index];
    }

    /**
     * Searches indexes from position first onward and throws an AssertionError when val is absent.
     */
    private static int indexOf(int val, int[] indexes, int first) {
        for (int i = first; i < indexes.length; i++) {
            if (indexes[i] == val)
                return i;
        }
        throw new AssertionError("inverse not found");
    }

    ///////// overrides to support javadoc and make protected or public ///////
    /**
     * {@inheritDoc }
     */
    @Override
    protected int findEntry1(R data) {
        return super.findEntry1(data);
    }

    @Override
    protected abstract R getRightLink();

    @Override
    protected abstract void setRightLink(R ref);

    @Override
    protected abstract R getParent() throws IKnowWhatImDoing;

    /**
     * Slot capacity of each physical node; global indexes reserve M() positions per sibling.
     */
    @Override
    protected abstract int M();

    @Override
    protected abstract int getNumChildren1();

    /**
     * The loops here test it for each slot below getNumChildren1 and skip the slots where it is
     * false.
     */
    @Override
    protected abstract boolean isValidChild1(int i);

    /**
     * Exposes Node's iterator to this package's classes through RNode.
     */
    protected static <R, T> Node.Iterator<R, T> iterator(Scheduler.Task<R> task, Node<R, T> node0, int startIndex) {
        return Node.iterator(task, node0, startIndex);
    }

    @Override
    protected abstract void setParent(R ref);

    @Override
    protected abstract void removeEntry1(int i);

    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean isDataOnly1() {
        return super.isDataOnly1();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean isDataOnly(Scheduler.Task<R> task) {
        return super.isDataOnly(task);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected boolean isDataOnlyExcept(Scheduler.Task<R> task, R ignoreRef) {
        return super.isDataOnlyExcept(task, ignoreRef);
    }

    @Override
    protected abstract void setData1(int i, boolean set);

    /**
     * Called by propagateOverflow and demoteSplitDataOnlys after entries were removed and before a
     * node's slots are counted, moved or adjusted.
     */
    @Override
    protected abstract int condenseChildren1();
}
