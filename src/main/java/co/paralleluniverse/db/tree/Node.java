/*
 * Abstract tree node whose children live in fixed-capacity pieces of M() entries. When a node
 * grows, further pieces are chained through right links; a piece flagged SPLIT keeps the main
 * node's ref in its parent field. Methods ending in 1 act on one piece, while the others walk the
 * chain using global indexes of the form pieceIndex * M() + childIndex. After an exclusive write,
 * beforeUnlockX condenses the chain, squeezes it back into one piece when possible, and flags and
 * schedules propagation. rearrangeUp later settles root changes, deletion, overflow and parent
 * adjustment until NEEDS_PROPAGATE stays clear. Subclasses supply storage, flags and the
 * propagation policies.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.common.util.Objects;

import java.util.NoSuchElementException;

public abstract class Node<R, T> extends AbstractReferencedObject<R> {
    /**
     * Return codes of postLockChild; it can also return the SPLIT flag value (2) when the call
     * gave this node a right link.
     */
    public static final int NO_CHANGE = 0;
    public static final int SHRINK = -1;
    public static final int OTHER = -2;

    /**
     * Bit flags for isFlag and setFlag; they are distinct powers of two, so they can coexist in
     * one byte.
     */
    public static final byte NEEDS_PROPAGATE = 1;
    public static final byte SPLIT = 2;
    public static final byte SCHEDULED_PROPAGATE = 4;
    public static final byte CONSIDER_DEMOTION = 8;

    /**
     * Capacity of one piece and the stride of the global indexes.
     */
    protected abstract int M();

    /**
     * Tree-wide lower bound; beforeUnlockX asks needsDelete only when the child count falls below
     * it.
     */
    protected int m(Scheduler.Task<R> task) {
        return task.getTree().m();
    }

    public abstract boolean isValid();

    public abstract int getLevel();

    public abstract void setLevel(int level);

    protected abstract R getParent() throws IKnowWhatImDoing;

    protected abstract void setParent(R parent);

    public abstract boolean isFlag(byte flag);

    public abstract void setFlag(byte flag, boolean value);

    public abstract boolean isLeaf();

    protected abstract R getRightLink();

    protected abstract void setRightLink(R ref);

    protected abstract int getNumChildren1();

    protected abstract boolean isValidChild1(int index);

    public abstract R getChild1(int index);

    protected abstract void setChild1(int index, R ref);

    public abstract boolean isData1(int index);

    protected abstract void setData1(int index, boolean value);

    public boolean isRoot() throws IKnowWhatImDoing {
        // A SPLIT piece never counts as the root, even when it has no parent.
        return getParent() == null && !isFlag(SPLIT);
    }

    protected abstract void removeEntry1(int index);

    protected abstract int condenseChildren1();

    /**
     * Scans this piece only and returns a local index, or -1 if ref is absent.
     */
    protected int findEntry1(R ref) {
        for (int i = 0; i < getNumChildren1(); i++) {
            prefetch(i, false, true);
            if (Objects.equal(getChild1(i), ref))
                return i;
        }
        return -1;
    }

    protected void removeEntry1(Scheduler.Task<R> task, int entry) {
        if (Debug.isDebug())
            task.record(2, "Node", "removeEntry1", "removing %s from %s (mainRef: %s)", getChild1(entry), getRef(), getMainRef());
        removeEntry1(entry);
    }

    public void setChild1(Scheduler.Task<R> task, int i, R ref) {
        if (Debug.isDebug())
            task.record(2, "Node", "setChild1", "setting %s into %s (mainRef: %s)", ref, getRef(), getMainRef());
        setChild1(i, ref);
    }

    protected void setParent(Scheduler.Task<R> task, R parent) {
        if (Debug.isDebug())
            task.record(2, "Node", "setParent", "setting parent of %s to %s", getRef(), parent);
        setParent(parent);
    }

    /**
     * For a SPLIT piece this is the node that heads its chain; otherwise it is this node's own
     * ref.
     */
    protected R getMainRef() {
        try {
            return isFlag(SPLIT) ? getParent() : getRef();
        } catch (IKnowWhatImDoing e) {
            throw new AssertionError();
        }
    }

    protected Node<R, T> getRightNode(Scheduler.Task<R> task) {
        R right = getRightLink();
        if (right != null)
            return (Node<R, T>) task.get(right);
        return null;
    }

    //////////////// indexing helpers ////////////////
    protected int globalIndex(int nodeIndex, int childIndex) {
        // Example with M() = 8: piece 2, child 3 gives 19, and sibling(19) = 2 and child(19) = 3
        // map it back.
        return nodeIndex * M() + childIndex;
    }

    protected int sibling(int index) {
        return index / M();
    }

    protected int child(int index) {
        return index % M();
    }

    protected Node<R, T> getSibling(Scheduler.Task<R> task, int sibling) {
        return getSibling(task, sibling, this, 0);
    }

    /**
     * startFromNode must be the piece at startFromNodeIndex; the walk then follows sibling -
     * startFromNodeIndex right links, which lets the iterator resume partway along the chain. The
     * method must be called on a main node, not on a SPLIT piece.
     */
    protected Node<R, T> getSibling(Scheduler.Task<R> task, int sibling, Node<R, T> startFromNode, int startFromNodeIndex) {
        assert !isFlag(SPLIT) : "Sibling " + getRef() + " isSplit: " + isFlag(SPLIT);

        assert sibling >= startFromNodeIndex;
        int relSibling = sibling - startFromNodeIndex;
        if (relSibling == 0)
            return startFromNode;
        
        if (relSibling == 1)
            return startFromNode.getRightNode(task);

        Node<R, T> n = startFromNode;
        for (int i = 0; i < relSibling; i++)
            n = n.getRightNode(task);
        assert n != null;
        return n;
    }
    
    /**
     * Empty hook called before an entry is read; subclasses may override it.
     */
    protected void prefetch(int line, boolean bounds, boolean refs) {
    }

    //////////////// tree helpers ////////////////
    public int getNumSiblings(Scheduler.Task<R> task) {
        // Counts this node plus every piece reachable through right links.
        int count = 0;

        for (Node<R, T> node = this; node != null; node = node.getRightNode(task))
            count++;

        return count;
    }

    public R getChild(Scheduler.Task<R> task, int i) {
        // Resolves the global index to its piece and then to the local slot.
        return getSibling(task, sibling(i)).getChild1(child(i));
    }

    public int getNumChildren(Scheduler.Task<R> task) {
        // Recursively sums the entries of every piece in the chain.
        if (getRightLink() == null)
            return getNumChildren1();
        else
            return getNumChildren1() + getRightNode(task).getNumChildren(task);
    }

    public boolean isData(Scheduler.Task<R> task, int i) {
        return getSibling(task, sibling(i)).isData1(child(i));
    }

    public void condenseChildren(Scheduler.Task<R> task) {
        for (Node<R, T> node = this; node != null; node = node.getRightNode(task))
            node.condenseChildren1();
    }

    protected boolean isDataOnly1() {
        // An empty piece is not data-only; otherwise at least one valid entry is required, and
        // every valid entry must be data.
        if (getNumChildren1() == 0)
            return false;

        boolean atLeastOneData = false;
        for (int i = 0; i < getNumChildren1(); i++) {
            if (isValidChild1(i)) {
                if (!isData1(i))
                    return false;
                atLeastOneData = true;
            }
        }
        return atLeastOneData;
    }

    protected boolean isDataOnly(Scheduler.Task<R> task) {
        // Chain-wide form of isDataOnly1; it returns false when no piece holds a valid entry.
        boolean atLeastOneData = false;
        for (Node<R, T> node = this; node != null; node = node.getRightNode(task)) {
            for (int i = 0; i < node.getNumChildren1(); i++) {
                if (node.isValidChild1(i)) {
                    if (node.getNumChildren1() == 0)
                        break;
                    if (!node.isData1(i))
                        return false;
                    atLeastOneData = true;
                }
            }
        }
        return atLeastOneData;
    }

    protected boolean isDataOnlyExcept(Scheduler.Task<R> task, R ref) {
        // Like isDataOnly, but ignores the entry equal to ref; for example, a node holding ref
        // plus one data entry yields true.
        boolean atLeastOneData = false;
        for (Node<R, T> node = this; node != null; node = node.getRightNode(task)) {
            for (int i = 0; i < node.getNumChildren1(); i++) {
                node.prefetch(i, false, true);
                if (node.isValidChild1(i)) {
                    if (node.getNumChildren1() == 0)
                        break;
                    if (!Objects.equal(node.getChild1(i), ref)) {
                        if (!node.isData1(i))
                            return false;
                        atLeastOneData = true;
                    }
                }
            }
        }
        return atLeastOneData;
    }

    /**
     * Returns a global index: a hit at local slot 2 in the second piece with M() = 8 gives 10.
     */
    public int findEntry(Scheduler.Task<R> task, R ref) {
        Node<R, T> node = this;
        int startIndex = 0;

        while (node != null) {
            final int index1 = node.findEntry1(ref);
            if (index1 >= 0)
                return index1 + startIndex;

            node = node.getRightNode(task);
            startIndex += M();
        }
        return -1;
    }

    protected abstract int insert(Scheduler.Task<R> task, Node<R, T> child);

    protected abstract int insertEntry1(Scheduler.Task<R> task, Node<R, T> child, int i);

    public int postLockChild(Scheduler.Task<R> task, R child, boolean localOnly) {
        return postLockChild(task, child, localOnly, true);
    }

    /**
     * Locates the child and lets it act: a Node child rearranges itself into this parent, and a
     * Data child is handled by the piece holding it. adjust and localOnly then decide which
     * follow-up write step runs.
     */
    protected int postLockChild(Scheduler.Task<R> task, R child, boolean localOnly, boolean adjust) {
        final int index = findEntry(task, child);
        assert index >= 0;
        final AbstractReferencedObject<R> c = task.get(child);

        // The right link is sampled before and after so that the caller learns whether this call
        // started a chain.
        boolean splitBefore = getRightLink() != null;

        boolean changed;
        if (c instanceof Node) {
            Node<R, T> node = (Node<R, T>) c;
            changed = node.rearrangeUp(task, this, index, localOnly);
        } else {
            final Data<R, T> data = (Data<R, T>) c;
            changed = getSibling(task, sibling(index)).postLockDataChild1(data, child(index));
        }

        boolean splitAfter = getRightLink() != null;

        if (Debug.isDebug())
            task.record(1, "Node", "postLockChild", "%s - changed: %s adjust: %s", getRef(), changed, adjust);

        if (adjust && changed) {
            // localOnly runs only the per-piece actions; otherwise the subclass's full postWrite
            // runs.
            if (localOnly)
                postWriteActions(task);
            else
                postWrite(task);
        }

        // SPLIT takes precedence over OTHER.
        if (splitAfter && !splitBefore)
            return SPLIT;
        
        return changed ? OTHER : NO_CHANGE;
    }

    protected abstract boolean postLockDataChild1(Data<R, T> data, int entry);

    protected void postWriteActions(Scheduler.Task<R> task) {
        task.record(1, "Node", "postWriteActions", "ref %s", getRef());
        for (Node<R, T> node = this; node != null; node = node.getRightNode(task))
            node.postWriteActions1(task);
    }

    protected abstract void postWriteActions1(Scheduler.Task<R> task);

    /**
     * Pushes pending structural changes from this node into its parent, or into the tree itself
     * when this node is the root. The return value tells the caller whether the parent or the root
     * changed.
     */
    public boolean rearrangeUp(Scheduler.Task<R> task, Node<R, T> parent, int childInParent, boolean localOnly) {
        try {

            task.record(1, "Node", "rearrangeUp", "%s setting SCHEDULED_PROPAGATE to false", getRef());
            // Cleared first so that a later beforeUnlockX can schedule propagation again.
            setFlag(SCHEDULED_PROPAGATE, false);

            task.record(1, "Node", "rearrangeUp", "%s -> %s, localOnly:%s", getRef(), parent != null ? parent.getRef() : null, localOnly);

            // Nothing to do unless propagation was flagged or the node now qualifies for deletion.
            if (!isFlag(NEEDS_PROPAGATE) && !needsDelete(task)) {
                task.record(0, "Node", "rearrangeUp", "%s NEEDS_PROPAGATE and needsDelete are false. Aborting.", getRef());
                return false;
            }
            task.record(1, "Node", "rearrangeUp", "%s setting NEEDS_PROPAGATE to false", getRef());
            // Cleared before the loop; the branch methods may set it again, and the loop repeats
            // while it stays set, with an assert capping it at 10 rounds.
            setFlag(NEEDS_PROPAGATE, false);

            assert parent == null || childInParent >= 0;
            // Unless running a unit test, a node must be empty exactly when it is invalid.
            assert Debug.isUnitTest() || (getNumChildren(task) == 0) ^ isValid() : getRef() + " numChildren: " + getNumChildren(task) + " info: " + getInfoForVerification(task);

            boolean changedParent = false;
            boolean changedRoot = false;
            int counter = 0;
            do {
                if (Debug.isDebug())
                    task.record(1, "Node", "rearrangeUp", "%s, round %s", getRef(), counter);

                assert counter < 10;
                // The order matters: root handling first, then deletion, then overflow while a
                // right link exists, and finally a plain adjustment of the parent, which happens
                // only when there is a parent.
                if (isRoot()) {
                    changedRoot |= rearrangeRootUp(task);
                } else if (needsDelete(task)) {
                    propagateDelete(task, parent, childInParent, localOnly);
                    changedParent = true;
                } else if (getRightLink() != null)
                    changedParent |= propagateOverflow(task, parent, childInParent, localOnly);
                else {
                    if (parent != null) {
                        propagateAdjust(task, parent, childInParent);
                        changedParent = true;
                    }
                }
                counter++;
            } while (isFlag(NEEDS_PROPAGATE));

            // On exit the chain must have been squeezed or split out.
            assert getRightLink() == null : getRef() + " rightLink: " + getRightLink();

            task.record(1, "Node", "rearrangeUp", "%s - done. changedParent: %s", getRef(), changedParent);

            // Uses a non-short-circuit or; both values were already computed.
            return changedParent | changedRoot;
        } catch (IKnowWhatImDoing e) {
            throw new AssertionError();
        }
    }

    /**
     * If all children fit in one piece, they are squeezed into it first. A single index child
     * shortens the tree, a single data child changes nothing, a chain that remains heightens the
     * tree, and any other case just clears NEEDS_PROPAGATE. The child count is taken before the
     * squeeze, which moves entries without changing their number.
     */
    private boolean rearrangeRootUp(Scheduler.Task<R> task) {
        task.record(0, "Node", "rearrangeRootUp", "root: %s", getRef());
        boolean changedParent = true;
        final int numChildren = getNumChildren(task);
        if (numChildren <= M())
            squeezeIntoFirst(task);
        if (numChildren == 1 && getLevel() > 0) { // LeafNodes start at level 0
            // if child is an index node -> shorten tree
            if (!isData1(0))
                task.<T>getTree().shortenTree(task, this);
            else {
                changedParent = false;
            }
        } else if (getRightLink() != null)
            task.<T>getTree().heightenTree(task, this);
        else {
            setFlag(NEEDS_PROPAGATE, false);
            changedParent = false;
        }
        return changedParent;
    }

    protected abstract boolean needsDelete(Scheduler.Task<R> task);

    // return value means changedParent
    protected abstract boolean propagateOverflow(Scheduler.Task<R> task, Node<R, T> parent, int childInParent, boolean localOnly);

    protected abstract void propagateDelete(Scheduler.Task<R> task, Node<R, T> parent, int childInParent, boolean localOnly);

    protected abstract void propagateAdjust(Scheduler.Task<R> task, Node<R, T> parent, int childInParent);

    protected void squeezeIntoFirst(Scheduler.Task<R> task) {
        task.record(1, "Node", "squeezeIntoFirst", "squeeze into first sibling %s", getRef());
        // This piece is condensed first so that its count is the starting point and insertEntry1
        // has room.
        condenseChildren1();

        int counter = getNumChildren1();

        Node<R, T> next;
        for (Node<R, T> node = getRightNode(task); node != null; node = next) {
            // The next piece is captured before this piece's right link is cleared below.
            next = node.getRightNode(task);
            for (int i = 0; i < node.getNumChildren1(); i++) {
                if (node.getChild1(i) != null) {
                    counter++;
                    // Precondition: all the chain's entries fit in M(); otherwise the squeeze
                    // would overflow the first piece.
                    assert counter <= M();

                    // copy child to first node
                    insertEntry1(task, node, i);
                    node.removeEntry1(task, i);
                }
            }
            node.condenseChildren1();
            assert node.getNumChildren1() == 0;

            node.setRightLink(null);
            R ref = node.getRef();
            // The emptied piece is dropped from the store and its X lock is released.
            task.removeFromStore(ref);
            task.unlockNodeX(ref);
        }
        // This piece now forms the whole node.
        setRightLink(null);
    }

    protected abstract void postWrite(Scheduler.Task<R> task);

    /**
     * Runs before an exclusive lock is released: it tidies the chain and decides whether
     * propagation must be scheduled. Deleted nodes are skipped.
     */
    public void beforeUnlockX(Scheduler.Task<R> task) {
        if (isDeleted())
            return;

        assert !isFlag(SPLIT);

        task.record(1, "Node", "beforeUnlockX", "%s.", getRef());

        condenseChildren(task);

        final int numChildren = getNumChildren(task);

        task.record(1, "Node", "beforeUnlockX", "%s - numChildren:%s", getRef(), numChildren);

        // Example with M() = 8: pieces holding 5 and 2 entries give 7, which is at most 8, so they
        // are merged back into one piece.
        if (getRightLink() != null && numChildren <= M()) {
            squeezeIntoFirst(task);
            postWriteActions(task);
        }
        boolean isRoot;
        try {
            isRoot = isRoot();
        } catch (IKnowWhatImDoing ex) {
            throw new AssertionError();
        }
        // A root with no children, or with only data children, drops to level 0, which is the leaf
        // level.
        if (isRoot && (numChildren == 0 || isDataOnly(task))) {
            task.record(1, "Node", "beforeUnlockX", "%s - root and data only - setting level to 0", getRef());
            setLevel(0);
        }

        assert Debug.isUnitTest() || isDeleted() || (numChildren == 0) ^ isValid();

        // Deletion is considered only for an unchained node, and needsDelete is consulted only
        // when the child count is below m.
        if (getRightLink() == null) {
            boolean propagate = false;
            if (numChildren < m(task))
                propagate |= needsDelete(task);
            if (propagate) {
                task.record(0, "Node", "beforeUnlockX", "Setting NEEDS_PROPAGATE on %s.", getRef());
                setFlag(NEEDS_PROPAGATE, true);
            }
        }

        // Schedules at most once: SCHEDULED_PROPAGATE stays set until rearrangeUp clears it, and
        // SPLIT pieces never schedule.
        if (isFlag(NEEDS_PROPAGATE) & !isFlag(SCHEDULED_PROPAGATE) & !isFlag(SPLIT)) {
            task.record(0, "Node", "beforeUnlockX", "Scheduling propagate on %s.", getRef());
            task.schedulePropagate(this);
            setFlag(SCHEDULED_PROPAGATE, true);
        } else if (isFlag(SCHEDULED_PROPAGATE)) {
            task.record(0, "Node", "beforeUnlockX", "Propagate on %s has already been scheduled.", getRef());
        }
    }

    protected void verifyInvariants(Scheduler.Task<R> task, R parent, Object nodeInParent, boolean postWrite) {
    }

    /**
     * Resolves the global index to its piece, then asks that piece's per-slot hook, which returns
     * null by default.
     */
    protected Object getChildInfoForVerification(Scheduler.Task<R> task, int i) {
        return getSibling(task, sibling(i)).getChildInfoForVerification1(child(i));
    }

    protected Object getChildInfoForVerification1(int i) {
        return null;
    }

    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return null;
    }

    /**
     * Cursor over the valid entries of a whole chain. node is the current piece and index is the
     * global index of the last entry returned, so a new cursor starts at startIndex - 1.
     */
    public static class Iterator<R, T> {
        private final Scheduler.Task<R> task;
        private int index;
        private Node<R, T> node;

        Iterator(Scheduler.Task<R> task, Node<R, T> node, int startIndex) {
            this.task = task;
            reset(node, startIndex);
        }
        
        public final void reset(Node<R, T> node, int startIndex) {
            // The cursor is placed on the piece holding startIndex - 1 so that child() + 1 yields
            // the next slot; with startIndex 0, index is -1 and the scan starts at slot 0.
            this.node = startIndex == 0 ? node : node.getSibling(task, node.sibling(startIndex - 1));
            this.index = startIndex - 1;
        }

        public boolean hasNext() {
            return hasNext(false);
        }

        /**
         * Looks ahead without moving the cursor; with ref set it tests for a non-null reference
         * instead of validity.
         */
        public boolean hasNext(boolean ref) {
            Node<R, T> current = node;
            int i = child() + 1;
            while (current != null) {
                for (; i < current.getNumChildren1(); i++) {
                    current.prefetch(i, true, false);
                    if (ref ? (current.getChild1(i)!=null) : current.isValidChild1(i))
                        return true;
                }
                current = current.getRightNode(task);
                i = 0;
            }
            return false;
        }

        /**
         * Advances to the next valid entry and returns its global index, or throws
         * NoSuchElementException at the end of the chain.
         */
        public int next() {
            int i = child() + 1;
            index++;
            while (node != null) {
                while (i < node.getNumChildren1()) {
                    if (node.isValidChild1(i)) {
                        return index;
                    }
                    i++;
                    index++;
                }
                node = node.getRightNode(task);
                if (node == null)
                    break;
                // index - i is the global index of the current piece's slot 0, so adding M() moves
                // to the next piece; with M() = 8 and a first piece of 5 entries, index goes 5 - 5
                // + 8 = 8.
                index = (index - i) + node.M();
                i = 0;
            }
            throw new NoSuchElementException();
        }

        public int index() {
            return index;
        }

        public Node<R, T> node() {
            return node;
        }

        public int child() {
            // The cursor's slot within the current piece.
            return index % node.M();
        }
    }

    protected Iterator<R, T> iterator(Scheduler.Task<R> task, int startIndex) {
        return new Iterator<R, T>(task, this, startIndex);
    }

    protected static <R, T> Iterator<R, T> iterator(Scheduler.Task<R> task, Node<R, T> node, int startIndex) {
        return new Iterator<R, T>(task, node, startIndex);
    }
}
