package co.paralleluniverse.spacebase;

/**
 * Called once per joined pair, with each element's token passed alongside it.
 */
public interface SpatialJoinVisitor<T1, T2> {    
    /**
     * Called for each pair of joined elements.
     *
     * @param outerElement the outer element
     * @param outerElementToken the outer element's token
     * @param innerElement the inner element
     * @param innerElementToken the inner element's token
     */
    public void visit(T1 outerElement, SpatialToken outerElementToken, T2 innerElement, SpatialToken innerElementToken);

}
