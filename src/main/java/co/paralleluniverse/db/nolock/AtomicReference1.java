/*
 * Provides the same load-linked/store-conditional emulation, but keeps reference and stamp in an
 * AtomicStampedReference. Stamp 0 means unlinked, and a nonzero stamp is the id of the thread that
 * last called loadLinked.
 */
package co.paralleluniverse.db.nolock;

import java.util.concurrent.atomic.AtomicStampedReference;

public class AtomicReference1<V> {
    private final AtomicStampedReference<V> ref;

    public AtomicReference1(V initialRef) {
        this.ref = new AtomicStampedReference<V>(initialRef, 0);
    }

    private V get(final int stamp) {
        V val;

        for (;;) {
            val = ref.getReference();
            // attemptStamp succeeds only if the reference is still val, so the loop retries until
            // it stamps an unchanged value.
            if (ref.attemptStamp(val, stamp))
                return val;
        }
    }

    public V read() {
        return get(0);
    }

    public V loadLinked() {
        return get(myId());
    }

    public boolean storeConditional(V newVal) {
        final V oldVal = ref.getReference();
        // Succeeds only if the stamp still carries the caller's id, and clears the stamp to 0
        // while writing.
        return ref.compareAndSet(oldVal, newVal, myId(), 0);
    }

    public boolean compareAndSet(V expectedReference, V newReference) {
        return ref.compareAndSet(expectedReference, newReference, 0, 0);
    }

    public boolean doubleCompareSingleSet(V expectedReference, V newReference,
            AtomicReference1<V> b, V expectedReferenceB) {
        V oldVal;
        for (;;) {
            oldVal = loadLinked();
            V oldValB = b.read();
            if (oldVal != expectedReference || oldValB != expectedReferenceB)
                break;
            if (storeConditional(newReference))
                return true;
        }
        storeConditional(oldVal);
        return false;
    }

    public boolean doubleCompareSingleSet1(V expectedReference, V newReference,
            AtomicReference1<V> b,
            V expectedReferenceB) {
        final int myId = myId();
        if (!ref.attemptStamp(expectedReference, myId))
            return false;
        // Reaches b's stamped reference directly, resetting its stamp to 0 and so breaking any
        // link another thread holds on b.
        if (!b.ref.attemptStamp(expectedReferenceB, 0))
            return false;

        return ref.compareAndSet(expectedReference, newReference, myId, 0);
    }

    private int myId() {
        return (int) Thread.currentThread().getId();
    }
}
