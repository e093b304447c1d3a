package co.paralleluniverse.spacebase;

/**
 * A visitor of joined element pairs that may modify the outer element.
 *
 * @param <T> The outer elements class
 * @param <T2> The inner elements class
 */
interface SpatialJoinModifyingVisitor<T, T2> {    
    /**
     * Called for each outer element joined with an inner element.
     *
     * @param outerElement an updater for the outer element
     * @param innerElement the joined inner element
     */
    public void visit(ElementUpdater<T> outerElement, T2 innerElement);

}
