package co.paralleluniverse.db.store.memory;

/**
 * Holds the object a store reference points to. Equality is identity.
 */
public class Reference<T> {
    /**
     * Volatile so that a setObj on one thread is seen by getObj on another.
     */
    private volatile T obj;

    public Reference(T obj) {
        this.obj = obj;
    }

    public Reference() {
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }
}
