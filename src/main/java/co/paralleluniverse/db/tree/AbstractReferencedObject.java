/*
 * Holds an object's reference and dirty flag, and bases equality and hashing on that reference, so
 * two objects with equal refs count as equal.
 */
package co.paralleluniverse.db.tree;

public abstract class AbstractReferencedObject<R> extends ReferencedObject<R> {
    private R ref;
    private boolean dirty;

    @Override
    public void setRef(R ref) {
        this.ref = ref;
    }

    @Override
    public R getRef() {
        return ref;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    public boolean isDeleted() {
        // A null ref marks the object as deleted.
        return getRef() == null;
    }

    public void clear() {
    }

    public StackTraceElement[] getTrace() {
        return null;
    }

    protected void setDirty() {
        this.dirty = true;
    }

    @Override
    public void clearDirty() {
        dirty = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        // An object whose ref points to itself compares by identity only, which matches the
        // identity hash used in hashCode for that case.
        if (ref == this) { // happens when deleting
            return this == obj;
        }
        if (!(obj instanceof AbstractReferencedObject))
            return false;
        AbstractReferencedObject<R> other = (AbstractReferencedObject) obj;
        // The same ref instance, including both being null, means equal; otherwise a null ref is
        // unequal to any other.
        if (ref == other.ref)
            return true;
        if (ref == null || !ref.equals(other.ref))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        if (ref == null)
            return 0;
        if (ref == this) // happens when deleting
            return System.identityHashCode(this);
        return ref.hashCode();
    }
}
