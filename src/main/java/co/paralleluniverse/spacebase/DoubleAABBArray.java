/*
 * Adds setters for a child's min or max in one dimension as a double.
 */
package co.paralleluniverse.spacebase;

interface DoubleAABBArray extends AABBArray {

    void min(int i, int dim, double value);

    void max(int i, int dim, double value);
}
