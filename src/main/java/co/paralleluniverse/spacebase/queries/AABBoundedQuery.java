/*
 * Base for queries bounded by one box. The constructor rejects a null or invalid box with
 * IllegalArgumentException and keeps AABB.dup of it. Both getBounds and getAABB return that stored
 * box.
 */
package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;

public abstract class AABBoundedQuery<T> implements BoundedSpatialQuery<T> {
    protected final AABB aabb;

    protected AABBoundedQuery(AABB aabb) {
        // Tested before isValid so that isValid is never called on null.
        if (aabb == null)
            throw new IllegalArgumentException("aabb is null.");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid.");
        this.aabb = AABB.dup(aabb);
    }

    @Override
    public AABB getBounds() {
        return aabb;
    }

    public final AABB getAABB() {
        return aabb;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(getClass().getSimpleName()).append("{").
                append("aabb: ").append(aabb)
                .append('}').toString();
    }
}
