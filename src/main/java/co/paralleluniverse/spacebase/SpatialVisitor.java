/*
 * Callback contract: a per-element visit that takes a SpatialToken, plus a no-argument done.
 */
package co.paralleluniverse.spacebase;

public interface SpatialVisitor<T> {
    public void visit(T data, SpatialToken stoken);

    public void done();
}
