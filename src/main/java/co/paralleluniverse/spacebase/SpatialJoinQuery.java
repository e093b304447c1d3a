package co.paralleluniverse.spacebase;

/**
 * A query that joins the elements of one spatial tree with the elements of another.
 * <p/>
 * Pairs of nodes for which {@code join} returns {@code false} are pruned.
 *
 * @param <T1> The outer elements class
 * @param <T2> The inner elements class
 */
public interface SpatialJoinQuery<T1, T2> {    
    /**
     * Called on pairs of nodes to determine whether to prune them or not.
     * This method provides the broad-phase test.
     *
     * @param outerNodeAABB the outer node's joint AABB
     * @param otherNodeAABB the aabb of the node in the tree to join with
     * @return {@code true} if the two nodes should be joined
     */
    public boolean join(AABB outerNodeAABB, AABB otherNodeAABB);

    /**
     * Called for each pair of outer and inner elements that may match the query.
     *
     * @param outerElementAABB the outer element's AABB
     * @param outerElement the outer element
     * @param otherElementAABB the inner element's AABB
     * @param otherElement the inner element
     * @return {@code true} if the two elements should be joined
     */
    public boolean joinElements(AABB outerElementAABB, T1 outerElement, AABB otherElementAABB, T2 otherElement);
}
