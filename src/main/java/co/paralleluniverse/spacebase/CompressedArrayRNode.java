/*
 * Keeps an R-tree node's children bounds in a byte-compressed AABBArray and does the node's
 * geometric work directly on the raw quantized coordinates: choosing insert targets, demoting data
 * into index children, computing bounds without one child, and scoring promotions. Raw coordinates
 * run from 0 at the node's lower edge to CompressedAABBArrays.MAX_QUANT at its upper edge. Raw
 * values from two nodes can therefore be mixed only when the nodes share an AABB, which the
 * methods assert. Most queries walk this node and then each node reached through getRightNode,
 * numbering slot i of the k-th node in that chain as k*M() + i.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.util.MathUtil;

/**
 * An array implementation of a {@link RNode} with byte-compressed children bounds.
 */
class CompressedArrayRNode<R, T> extends ArrayRNode<R, T> {

    public CompressedArrayRNode(int dims, int M, boolean isDouble) {
        // Picks the compressed array from the dimension count and precision, then hands it to the
        // protected constructor.
        this(createBounds(dims, M, isDouble));
    }

    private static AABBArray createBounds(int dims, int M, boolean isDouble) {
        // Only 2 and 3 dimensions have compressed arrays; any other count throws AssertionError.
        switch (dims) {
            case 2:
                return isDouble ? new DoubleByteCompressedAABBArray2(M) : new FloatByteCompressedAABBArray2(M);
            case 3:
                return isDouble ? new DoubleByteCompressedAABBArray3(M) : new FloatByteCompressedAABBArray3(M);
            default:
                throw new AssertionError();
        }
    }

    protected CompressedArrayRNode(AABBArray bounds) {
        super(bounds);
    }

    @Override
    CompressedAABBArray getChildrenBounds1() {
        // Narrows the inherited array to the compressed type; the cast throws ClassCastException
        // if the protected constructor was given a non-compressed array.
        return (CompressedAABBArray) super.getChildrenBounds1();
    }

    @Override
    protected CompressedArrayRNode<R, T> getRightNode(Scheduler.Task task) {
        return (CompressedArrayRNode<R, T>) super.getRightNode(task);
    }

    @Override
    protected CompressedArrayRNode<R, T> getSibling(Scheduler.Task task, int sibling) {
        return (CompressedArrayRNode<R, T>) super.getSibling(task, sibling);
    }

    @Override
    void setChildBoundInSplit1(int i, RNode<R, T> other, int otherI) {
        // Copies the compressed entry across without decompressing it; other must also be a
        // CompressedArrayRNode, and the copied raw values are then read against this node's AABB.
        getChildrenBounds1().copyRaw(i, ((CompressedArrayRNode<R, T>) other).getChildrenBounds1(), otherI);
    }

    @Override
    void enlargeAABB1(AABB aabb) {
        getChildrenBounds1().enlargeBounds(aabb);
        setDirty();
    }

    @Override
    void setAABB1(AABB aabb) {
        // An invalid AABB clears the array's overall bounds and then every child slot, leaving an
        // empty box.
        if (aabb.isValid()) {
            getChildrenBounds1().setBounds(aabb);
        } else {
            // clear
            getChildrenBounds1().clear();
            for (int i = 0; i < getNumChildren1(); i++)
                getChildrenBounds1().clear(i);
        }

        setDirty();
    }

    @Override
    boolean adjustNode1() {
        // tightFit reports whether it changed anything, so the node is marked dirty only on a real
        // change.
        boolean adjusted = getChildrenBounds1().tightFit();
        if (adjusted)
            setDirty();
        return adjusted;
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, AABB aabb) {
        final CompressedAABBArray bounds = getChildrenBounds1();
        // The box is converted once into this node's raw frame, so the volume is computed on
        // compressed values.
        final long rawAABB = bounds.getRawAABB(aabb);
        return CompressedAABBArrays.volumeAfterEnlarge(bounds, i, rawAABB);
    }

    @Override
    public double childBoundsVolumeAfterEnlargement1(int i, RNode<R, T> other, int otherI) {
        // other's raw entry is used without conversion, which gives correct numbers only when both
        // nodes share the same AABB; hence the assertion.
        assert getAABB().equals(other.getAABB());
        final long rawAABB = ((CompressedArrayRNode<R, T>) other).getChildrenBounds1().getRawAABB(otherI);
        return CompressedAABBArrays.volumeAfterEnlarge(getChildrenBounds1(), i, rawAABB);
    }

    @Override
    void enlargeChildBounds1(int i, RNode<R, T> other, int otherI) {
        assert getAABB().equals(other.getAABB());
        final long rawAABB = ((CompressedArrayRNode<R, T>) other).getChildrenBounds1().getRawAABB(otherI);
        CompressedAABBArrays.enlarge(getChildrenBounds1(), i, rawAABB);
        setDirty();
    }

    @Override
    void considerAllDemotionsAndDemote(Scheduler.Task<R> task) {
        // Pairs every valid index child i in the chain with every valid data child j; when j fits
        // well into i, i's bounds grow to cover j, j is demoted into i with both chain indexes,
        // and j is removed from this level.
        CompressedArrayRNode<R, T> node1 = this;
        int index = 0;
        while (node1 != null) {
            int i = 0;
            for (; i < node1.getNumChildren1(); i++, index++) {
                if (node1.isValidChild1(i) && !node1.isData1(i)) {
                    // Captured before the inner walk, so every data entry is judged against i's
                    // bounds as they were, not as already grown by earlier demotions in this pass.
                    final long boundsBeforeDemotion = node1.getChildrenBounds1().getRawAABB(i);

                    CompressedArrayRNode<R, T> node2 = this;
                    int index2 = 0;
                    while (node2 != null) {
                        int j = 0;
                        for (; j < node2.getNumChildren1(); j++, index2++) {
                            node2.prefetch(j, true, false);

                            if (node2.isValidChild1(j) && node2.isData1(j) && node2.shouldDemote1(task, j, boundsBeforeDemotion)) {
                                node1.enlargeChildBounds1(i, node2, j);
                                demote(task, index2, node2.getChild1(j), node2.getChildBounds1(j), index, false);
                                node2.removeEntry1(task, j);
                            }
                        }
                        node2 = node2.getRightNode(task);
                        // Rewinds by the j slots just walked and advances by M(), keeping index2
                        // in the k*M() + j numbering that demote receives.
                        index2 = index2 - j + M();
                    }
                }
            }
            node1 = node1.getRightNode(task);
            index = index - i + M();
        }
    }

    private boolean shouldDemote1(Scheduler.Task<R> task, int dataEntry, long container) {
        final double volume = CompressedAABBArrays.volume(getChildrenBounds1(), container);
        final double volumeAfterInsert = CompressedAABBArrays.volumeAfterEnlarge(getChildrenBounds1(), dataEntry, container);
        // The ratio is the container's volume over the volume of the container joined with the
        // data entry; for example volumes 80 and 100 give 0.8, so the entry is demoted when the
        // threshold is 0.8 or lower, and an entry lying wholly inside the container gives 1.
        final double ratio = volume / volumeAfterInsert;
        return ratio >= VOLUME_THRESHOLD_FOR_DEMOTE(task);
    }

    @Override
    protected boolean boundsWithout(Scheduler.Task<R> task, int child, AABB aabb) {
        boolean changed = false;
        // Starts from the node's own box, so any edge that is not shrunk below keeps the node's
        // value.
        aabb.copy(getAABB());
        final CompressedArrayRNode<R, T> childNode = getSibling(task, sibling(child));
        assert this.getAABB().equals(childNode.getAABB());
        for (int d = 0; d < dims(); d++) {

            int childMin = childNode.getChildrenBounds1().minRaw(child(child), d);
            // A raw min of 0 means the child touches the node's lower edge; only then can removing
            // it shrink the box, to the smallest min of the other children, e.g. other mins 3 and
            // 7 give raw 3, which is decompressed as the new min.
            if (childMin == 0) {
                int rawMin = boundsWithoutMin(task, child, d);
                // A result of 0 means another child also touches the lower edge, so the edge stays
                // put.
                if (rawMin > 0) {
                    aabb.min(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMin));
                    changed = true;
                }
            } else
                aabb.min(d, getAABB().min(d));


            int childMax = childNode.getChildrenBounds1().maxRaw(child(child), d);
            // Mirrors the min case: only a child reaching MAX_QUANT can pull the upper edge back
            // when removed.
            if (childMax == CompressedAABBArrays.MAX_QUANT) {
                int rawMax = boundsWithoutMax(task, child, d);
                if (rawMax < CompressedAABBArrays.MAX_QUANT) {
                    aabb.max(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMax));
                    changed = true;
                }
            } else
                aabb.max(d, getAABB().max(d));
        }
        return changed;
    }

    /**
     * Returns the minimum of the mins of all children other than {@code child}.
     */
    private int boundsWithoutMin(Scheduler.Task<R> task, int child, int d) {
        int min = Integer.MAX_VALUE;

        CompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            assert this.getAABB().equals(node.getAABB());
            int i = 0;
            for (; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);

                // child is compared in the chain-wide numbering, so the removed child is skipped
                // wherever it sits in the chain.
                if (node.isValidChild1(i) && index != child) {
                    int m = node.getChildrenBounds1().minRaw(i, d);
                    // No raw min can lie below the node's lower edge, so the scan stops as soon as
                    // one child touches it.
                    if (m == 0)
                        return 0;
                    if (m < min)
                        min = m;
                }
            }
            node = node.getRightNode(task);
            index = index - i + M();
        }
        return min;
    }

    /**
     * Returns the maximum of the maxs of all children other than {@code child}.
     */
    private int boundsWithoutMax(Scheduler.Task<R> task, int child, int d) {
        int max = Integer.MIN_VALUE;

        CompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            assert this.getAABB().equals(node.getAABB());
            int i = 0;
            for (; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);

                if (node.isValidChild1(i) && index != child) {
                    int m = node.getChildrenBounds1().maxRaw(i, d);
                    // MAX_QUANT is the node's upper edge, so no larger max is possible.
                    if (m == CompressedAABBArrays.MAX_QUANT)
                        return CompressedAABBArrays.MAX_QUANT;
                    if (m > max)
                        max = m;
                }
            }
            node = node.getRightNode(task);
            index = index - i + M();
        }
        return max;
    }

    @Override
    protected void boundsOfIndexes(Scheduler.Task<R> task, int[] indexes, int offset, int length, AABB aabb) {
        // Each dimension is reduced separately over the listed children; decompressing with this
        // node's array is valid because every chain node shares this AABB, as asserted.
        aabb.clear();

        for (int d = 0; d < dims(); d++) {
            int rm;
            int rawMin = Integer.MAX_VALUE;
            for (int i = 0; i < length; i++) {
                int index = indexes[offset + i];
                // The chain-wide index is mapped to a node in the chain through sibling and to a
                // slot in that node through child.
                CompressedArrayRNode<R, T> node = getSibling(task, sibling(index));
                int child = child(index);
                CompressedAABBArray bounds = node.getChildrenBounds1();
                assert this.getAABB().equals(node.getAABB());
                rm = bounds.minRaw(child, d);
                if (rm < rawMin)
                    rawMin = rm;
                // Nothing can be lower than raw 0, so the remaining children need not be read.
                if (rawMin == 0)
                    break;
            }
            aabb.min(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMin));

            int rM;
            int rawMax = Integer.MIN_VALUE;
            for (int i = 0; i < length; i++) {
                int index = indexes[offset + i];
                CompressedArrayRNode<R, T> node = getSibling(task, sibling(index));
                int child = child(index);
                CompressedAABBArray bounds = node.getChildrenBounds1();
                rM = bounds.maxRaw(child, d);
                if (rM > rawMax)
                    rawMax = rM;
                // Likewise, nothing can exceed MAX_QUANT, the node's upper edge.
                if (rawMax == CompressedAABBArrays.MAX_QUANT)
                    break;
            }
            aabb.max(d, CompressedAABBArrays.decompress(getChildrenBounds1(), d, rawMax));
        }
    }

    @Override
    protected void fillMinBoundsForSplit(Scheduler.Task<R> task, int dim, double[] vals, int[] indexes, int length) {
        for (int i = 0; i < length; i++) {
            int index = indexes[i];
            // Stores raw quantized values, not decompressed coordinates.
            vals[i] = getSibling(task, sibling(index)).getChildrenBounds1().minRaw(child(index), dim);
        }
    }

    @Override
    protected void fillMaxBoundsForSplit(Scheduler.Task<R> task, int dim, double[] vals, int[] indexes, int length) {
        for (int i = 0; i < length; i++) {
            int index = indexes[i];
            vals[i] = getSibling(task, sibling(index)).getChildrenBounds1().maxRaw(child(index), dim);
        }
    }

    @Override
    protected void fillPromotionScore(Scheduler.Task<R> task, int numChildren, double[] vals, AABB tmp) {
        // The center is computed once as a single raw point and every data child is scored against
        // it.
        final long center = calculateCenterOfMassOfCenters(task, numChildren);

        int j = 0;
        CompressedArrayRNode<R, T> node = this;
        while (node != null) {
            // vals is filled in walk order, with j counting every slot walked; invalid slots are
            // left unchanged.
            for (int i = 0; i < node.getNumChildren1(); i++, j++) {
                node.prefetch(i, true, false);

                if (node.isValidChild1(i)) {
                    if (node.isData1(i))
                        vals[j] = node.promotionScore1(i, center);
                    else
                        vals[j] = -1.0;
                }
            }
            node = node.getRightNode(task);
        }
    }

    protected long calculateCenterOfMassOfCenters(Scheduler.Task<R> task, int numChildren) {
        final int dims = dims();
        long cx = 0, cy = 0, cz = 0;
        CompressedArrayRNode<R, T> node = this;
        while (node != null) {
            final CompressedAABBArray bounds = node.getChildrenBounds1();
            for (int i = 0; i < node.getNumChildren1(); i++) {
                node.prefetch(i, true, false);

                if (node.isValidChild1(i)) {
                    // Each sum adds min plus max, twice the center, so dividing by 2*numChildren
                    // gives the mean center; e.g. x ranges [0,10] and [20,40] give 10+60 = 70, and
                    // 70/4 = 17 with integer division.
                    cx += bounds.minRaw(i, 0) + bounds.maxRaw(i, 0);
                    cy += bounds.minRaw(i, 1) + bounds.maxRaw(i, 1);
                    // With 2 dimensions cz stays 0, so its assertion and packed value are
                    // trivially in range.
                    if (dims > 2)
                        cz += bounds.minRaw(i, 2) + bounds.maxRaw(i, 2);
                }
            }
            node = node.getRightNode(task);
        }
        final long div = 2 * numChildren;
        cx /= div;
        cy /= div;
        cz /= div;
        assert (cx >= 0 && cx <= CompressedAABBArrays.MAX_QUANT);
        assert (cy >= 0 && cy <= CompressedAABBArrays.MAX_QUANT);
        assert (cz >= 0 && cz <= CompressedAABBArrays.MAX_QUANT);
        // Packs the center as a zero-size raw box into one long.
        return CompressedAABBArrays.rawAABB((int) cx, (int) cx, (int) cy, (int) cy, (int) cz, (int) cz);
    }

    private double promotionScore1(int index, long center) {
        final CompressedAABBArray bounds = getChildrenBounds1();
        int distance = 0;
        final int dims = dims();
        for (int d = 0; d < dims; d++) {
            // The center is a point, so its raw min is its coordinate; the child's center is the
            // integer mean of its raw min and max.
            final int delta = CompressedAABBArrays.minRawAABB(center, d) - (bounds.minRaw(index, d) + bounds.maxRaw(index, d)) / 2;
            distance += delta * delta;
        }
        // Example in 2 dimensions: deltas 3 and 4 give 25, whose square root is about 5, so the
        // score is 1*10*10 = 100 plus the child's raw volume; distant and large entries score
        // higher.
        distance = MathUtil.fastSqrt(distance);
        final int distance2 = 2 * distance;
        int score = 1;
        for (int d = 0; d < dims; d++)
            score *= distance2;

        final int volume = CompressedAABBArrays.rawVolume(bounds, index);
        score += volume;

        return score;
    }

    @Override
    int findLeastEnlargement(Scheduler.Task<R> task, AABB aabb) {
        final long rawAABB = CompressedAABBArrays.getRawAABB(getChildrenBounds1(), aabb);
        return findLeastEnlargement(task, rawAABB);
    }

    int findLeastEnlargement(Scheduler.Task<R> task, long rawAABB) {
        // A child that already contains the box needs no enlargement, so the smallest such
        // container wins outright.
        int minIndex = findMinimalContainment(task, rawAABB);
        if (minIndex >= 0)
            return minIndex;

        minIndex = -1;
        int minVolumeEnlargement = Integer.MAX_VALUE;
        int minVolume = Integer.MAX_VALUE;
        CompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            CompressedAABBArray bounds = node.getChildrenBounds1();
            int i = 0;
            for (; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);
                if (node.isValidChild1(i) && !node.isData1(i)) {
                    final int volume = CompressedAABBArrays.rawVolume(bounds, i);
                    final int volEnlargement = CompressedAABBArrays.rawVolumeAfterEnlarge(bounds, i, rawAABB) - volume;
                    // Ties on enlargement go to the smaller child, e.g. enlargements 5 and 5 with
                    // volumes 10 and 8 pick the volume-8 child.
                    if (volEnlargement < minVolumeEnlargement || ((volEnlargement == minVolumeEnlargement) && volume < minVolume)) {
                        minVolumeEnlargement = volEnlargement;
                        minVolume = volume;
                        minIndex = index;
                    }
                }
            }
            node = node.getRightNode(task);
            index = index - i + M();
        }
        // Stays -1 when the chain has no valid index child.
        return minIndex;
    }

    @Override
    int findMinimalContainment(Scheduler.Task<R> task, AABB aabb) {
        final long rawAABB = CompressedAABBArrays.getRawAABB(getChildrenBounds1(), aabb);
        return findMinimalContainment(task, rawAABB);
    }

    int findMinimalContainment(Scheduler.Task<R> task, long rawAABB) {
        int minIndex = -1;
        int minVolume = Integer.MAX_VALUE;
        CompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            CompressedAABBArray bounds = node.getChildrenBounds1();
            int i = 0;
            for (; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);

                if (node.isValidChild1(i) && !node.isData1(i) && CompressedAABBArrays.contains(bounds, i, rawAABB)) {
                    final int volume = CompressedAABBArrays.rawVolume(bounds, i);
                    // The minIndex == -1 test lets the first containing child win even if its
                    // volume equals Integer.MAX_VALUE.
                    if (volume < minVolume || minIndex == -1) {
                        minVolume = volume;
                        minIndex = index;
                    }
                }
            }
            node = node.getRightNode(task);
            index = index - i + M();
        }
        return minIndex;
    }

    @Override
    int findSingleContainerWithNoOverlaps(Scheduler.Task<R> task, AABB aabb) {
        // Raw coordinates only span this node's box, so a box reaching outside it is rejected
        // before conversion.
        if (!getAABB().contains(aabb))
            return -1;

        final long rawAABB = CompressedAABBArrays.getRawAABB(getChildrenBounds1(), aabb);
        return findSingleContainerWithNoOverlaps(task, rawAABB);
    }

    int findSingleContainerWithNoOverlaps(Scheduler.Task<R> task, long rawAABB) {
        int foundIndex = -1;
        CompressedArrayRNode<R, T> node = this;
        int index = 0;
        while (node != null) {
            CompressedAABBArray bounds = node.getChildrenBounds1();
            int i = 0;
            for (; i < node.getNumChildren1(); i++, index++) {
                node.prefetch(i, true, false);

                // Succeeds only when exactly one valid child intersects the box and that child is
                // an index child wholly containing it; a second intersecting child, a data child
                // or a partial overlap returns -1.
                if (node.isValidChild1(i) && CompressedAABBArrays.intersects(bounds, i, rawAABB)) {
                    if (foundIndex >= 0)
                        return -1;
                    if (node.isData1(i))
                        return -1;
                    if (!CompressedAABBArrays.contains(bounds, i, rawAABB))
                        return -1;
                    foundIndex = index;
                }
            }
            node = node.getRightNode(task);
            index = index - i + M();
        }
        return foundIndex;
    }
}
