package co.paralleluniverse.db.tree;

/**
 * Purely a marker class.
 */
public final class IKnowWhatImDoing extends Exception {
}
