/*
 * Box array whose min and max can be written as floats, one entry, dimension and value at a time.
 */
package co.paralleluniverse.spacebase;

interface FloatAABBArray extends AABBArray {
    void min(int index, int dim, float value);

    void max(int index, int dim, float value);
}
