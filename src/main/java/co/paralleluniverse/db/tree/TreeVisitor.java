package co.paralleluniverse.db.tree;

/**
 * An object visiting a tree.
 * 
 */
public interface TreeVisitor<T> {
    /**
     * Called by a job executed by the scheduler visiting the tree while visiting an index node.
     * 
     * @param info An object returned by {@link Node#getInfoForVerification(co.paralleluniverse.db.tree.Scheduler.Task) }, uniquely identifying the element.
     * @param level The index node's level
     */
    void visitNode(Object info, int level);

    /**
     * Called by a job executed by the scheduler visiting the tree for each child of an index node.
     * 
     * @param info An object returned by {@link Node#getChildInfoForVerification1 }, uniquely identifying the element.
     * @param level The level of the index node holding the child
     */
    void visitChild(Object info, int level);

    /**
     * Called by a job executed by the scheduler visiting the tree while given a data element
     * 
     * @param info An object returned by {@link Data#getInfoForVerification(co.paralleluniverse.db.tree.Scheduler.Task) }, uniquely identifying the element.
     * @param level The level of the index node holding the element, minus one.
     * @param element A pointer to the element object
     */
    void visitElement(Object info, int level, T element);
}
