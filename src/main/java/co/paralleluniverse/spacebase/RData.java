package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.Scheduler;

/**
 * Holds user objects. AABB is taken from the user object if it implements {@link AABounded}, or maintained independently otherwise.
 */
class RData<R, T> extends Data<R, T> implements AABounded {
    protected AABB aabb;

    public RData(T data) {
        super(data);
    }

    public void initAABB(AABB aabb) {
        // initAABB must run before update(AABB), which copies into the existing box and fails
        // while aabb is still null.
        this.aabb = AABB.dup(aabb);
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    public void update() {
        // Valid only when the held object implements AABounded.
        assert data instanceof AABounded;
        update(((AABounded) data).getAABB());
    }

    public void update(AABB aabb) {
        this.aabb.copy(aabb);
    }

    @Override
    protected Object getInfoForVerification(Scheduler.Task<R> task) {
        return getAABB();
    }

    @Override
    public String toString() {
        return super.toString() + " aabb: " + aabb;
    }
}
