package co.paralleluniverse.spacebase;

/**
 * AABounded entities have AABBs.
 */
public interface AABounded {
    /**
     * The box bounding this entity.
     */
    AABB getAABB();
}
