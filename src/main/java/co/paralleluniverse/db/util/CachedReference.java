/*
 * Holds a lazily loaded value behind a soft reference. It calls the subclass's load() whenever no
 * value is cached or the garbage collector has cleared it.
 */
package co.paralleluniverse.db.util;

import java.io.Serializable;
import java.lang.ref.SoftReference;

public abstract class CachedReference<T> implements Serializable {
    /**
     * Transient, so a deserialized instance starts with no cache and loads again on its first
     * get().
     */
    private transient SoftReference<T> ref;

    T get() {
        T obj = ref != null ? ref.get() : null;
        if (obj == null) {
            obj = load();
            // A null result is wrapped as well, so the next get() calls load() again.
            ref = new SoftReference<>(obj);
        }
        return obj;
    }

    protected abstract T load();

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        @SuppressWarnings("unchecked")
        final CachedReference<T> other = (CachedReference<T>) o;
        // Compares only the values cached right now, so two instances with nothing cached are
        // equal.
        final Object obj = (ref != null) ? ref.get() : null;
        final Object otherObj = (other.ref != null) ? other.ref.get() : null;

        if (obj != otherObj && (obj == null || !obj.equals(otherObj)))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        final Object obj = (ref != null) ? ref.get() : null;
        // The hash follows the cached value: 19 * 5 plus its hash, or 95 when nothing is cached.
        hash = 19 * hash + (obj != null ? obj.hashCode() : 0);
        return hash;
    }
}
