package co.paralleluniverse.db.tree;

/**
 * Thrown by a client to indicate an error in the transaction, eg bad input etc.
 * 
 */
public class UserException extends RuntimeException {
    /**
     * Unchecked, so a client failure passes through operation code without throws clauses.
     */
    public UserException(Throwable cause) {
        super(cause);
    }
}
