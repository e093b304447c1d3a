/*
 * An AABB whose mutating operations are public members of this type. The min/max setters stay
 * abstract for concrete storage, and the clear, copy, read and enlarge overrides each delegate
 * straight to AABB.
 */
package co.paralleluniverse.spacebase;

/**
 * A mutable {@link AABB}.
 */
public abstract class MutableAABB extends AABB {
    @Override
    public abstract void min(int dim, double val);

    @Override
    public abstract void max(int dim, double val);

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void copy(AABB aabb) {
        super.copy(aabb);
    }

    @Override
    public void read(double[] vals, int offset) {
        super.read(vals, offset);
    }

    @Override
    public void read(float[] vals, int offset) {
        super.read(vals, offset);
    }

    @Override
    public void enlarge(AABB aabb) {
        super.enlarge(aabb);
    }
}
