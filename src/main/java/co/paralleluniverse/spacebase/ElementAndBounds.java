/*
 * Pairs an element with its box as an immutable value whose equality and hash depend on both
 * fields, with either one allowed to be null.
 */
package co.paralleluniverse.spacebase;

public final class ElementAndBounds<T> {
    private final T element;
    private final AABB bounds;

    public ElementAndBounds(T element, AABB bounds) {
        this.element = element;
        this.bounds = bounds;
    }

    public T getElement() {
        return element;
    }

    public AABB getBounds() {
        return bounds;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ElementAndBounds<T> other = (ElementAndBounds<T>) obj;
        // Passes when both references are the same, including both null; otherwise element must be
        // non-null and equal, and bounds is compared the same way below.
        if (this.element != other.element && (this.element == null || !this.element.equals(other.element)))
            return false;
        if (this.bounds != other.bounds && (this.bounds == null || !this.bounds.equals(other.bounds)))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Seed 3 and multiplier 83 mix the two hashes, with a null field counting as 0.
        int hash = 3;
        hash = 83 * hash + (this.element != null ? this.element.hashCode() : 0);
        hash = 83 * hash + (this.bounds != null ? this.bounds.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "E&B{aabb: " + bounds + " element: " + element + '}';
    }
}
