package co.paralleluniverse.db.tree;

/**
 * Exception that indicates that an operation failed since there was not enough capacity available for it.
 */
public class CapacityExceededException extends RuntimeException {
	/**
	 * Unchecked; DbStore.createData throws it once the element limit is used up.
	 */
	public CapacityExceededException() {
		super();
	}

	/**
     * Constructs a new CapacityExceededException with the specified detail message.
     * @param msg the detail message
     */
    public CapacityExceededException(String msg) {
        super(msg);
    }
}
