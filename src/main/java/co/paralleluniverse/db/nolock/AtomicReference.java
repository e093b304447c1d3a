/*
 * Emulates load-linked/store-conditional using compare-and-set on an immutable (reference, stamp)
 * pair. A stamp of 0 means no thread holds a link, and a nonzero stamp is the id of the thread
 * that linked. loadLinked stamps the current value with the caller's id, while read and
 * compareAndSet leave the stamp at 0. storeConditional writes only if the stamp still carries the
 * caller's id, so a read or link by another thread in between makes it fail. The
 * doubleCompareSingleSet variants use this to change this cell only while a second cell still
 * holds an expected value.
 */
package co.paralleluniverse.db.nolock;

public class AtomicReference<V> {
    private final java.util.concurrent.atomic.AtomicReference<ReferenceIntegerPair<V>> ref;

    public AtomicReference(V initialRef, int initialStamp) {
        this.ref = new java.util.concurrent.atomic.AtomicReference<ReferenceIntegerPair<V>>(
                new ReferenceIntegerPair<V>(initialRef, initialStamp));
    }

    /**
     * Immutable pair that the outer ref swaps as one unit, so reference and stamp always change
     * together.
     */
    private static class ReferenceIntegerPair<T> {
        private final T reference;
        private final int integer;

        ReferenceIntegerPair(T r, int i) {
            this.reference = r;
            this.integer = i;
        }
    }

    /**
     * Returns the current reference after making stamp the current stamp. When the stamp already
     * matches, nothing is written; otherwise the CAS is retried until no other thread changed the
     * pair in between.
     */
    private V get(final int stamp) {
        ReferenceIntegerPair<V> current;
        V val;

        for (;;) {
            current = ref.get();
            val = current.reference;
            if (current.integer == stamp)
                return val;
            if (ref.compareAndSet(current, new ReferenceIntegerPair<V>(val, stamp)))
                return val;
        }
    }

    /**
     * Stamping with 0 also breaks any other thread's link, so that thread's next storeConditional
     * fails.
     */
    public V read() {
        return get(0);
    }

    public V loadLinked() {
        return get(myId());
    }

    public boolean storeConditional(V newVal) {
        final ReferenceIntegerPair<V> current = ref.get();
        // The stamp check and the CAS use the same snapshot, so a link broken after the read still
        // makes the CAS fail.
        return myId() == current.integer
                && ref.compareAndSet(current, new ReferenceIntegerPair<V>(newVal, 0));
    }

    public boolean compareAndSet(V expectedReference, V newReference) {
        return compareAndSetBoth(expectedReference, newReference, 0, 0);
    }

    public boolean doubleCompareSingleSet(V expectedReference, V newReference,
            AtomicReference1<V> b, V expectedReferenceB) {
        V oldVal;
        for (;;) {
            // Each pass re-links this cell and reads b, which clears b's stamp. When
            // storeConditional fails because this cell was touched since the link, the loop
            // retries.
            oldVal = loadLinked();
            V oldValB = b.read();
            if (oldVal != expectedReference || oldValB != expectedReferenceB)
                break;
            if (storeConditional(newReference))
                return true;
        }
        // Writes back the value last seen to drop this thread's link; if another thread already
        // changed the cell, this fails and has no effect.
        storeConditional(oldVal);
        return false;
    }

    public boolean doubleCompareSingleSet1(V expectedReference, V newReference,
            AtomicReference<V> b,
            V expectedReferenceB) {
        final int myId = myId();
        // Claims this cell with the caller's id, then resets b's stamp to 0. The final CAS
        // succeeds only if this cell still holds expectedReference with the caller's id, so
        // another thread's loadLinked in between makes the write fail.
        if (!attemptStamp(expectedReference, myId))
            return false;
        if (!b.attemptStamp(expectedReferenceB, 0))
            return false;

        return compareAndSetBoth(expectedReference, newReference, myId, 0);
    }

    private int myId() {
        return (int) Thread.currentThread().getId();
    }

    private boolean compareAndSetBoth(V expectedReference, V newReference,
            int expectedStamp, int newStamp) {
        final ReferenceIntegerPair<V> current = ref.get();
        // Uses identity comparisons; when the requested pair equals the current one, it reports
        // success without a CAS.
        return expectedReference == current.reference
                && expectedStamp == current.integer
                && ((newReference == current.reference
                && newStamp == current.integer)
                || ref.compareAndSet(current,
                                     new ReferenceIntegerPair<V>(newReference, newStamp)));
    }

    private boolean attemptStamp(V expectedReference, int newStamp) {
        final ReferenceIntegerPair<V> current = ref.get();
        return expectedReference == current.reference
                && (newStamp == current.integer
                || ref.compareAndSet(current, new ReferenceIntegerPair<V>(expectedReference, newStamp)));
    }

    private boolean compareAndSetStamp(int expectedStamp, int newStamp) {
        final ReferenceIntegerPair<V> current = ref.get();
        return expectedStamp == current.integer
                && (newStamp == current.integer
                || ref.compareAndSet(current, new ReferenceIntegerPair<V>(current.reference, newStamp)));
    }

    private boolean compareAndSetReference(V expectedReference, V newReference) {
        final ReferenceIntegerPair<V> current = ref.get();
        return expectedReference == current.reference
                && (newReference == current.reference
                || ref.compareAndSet(current, new ReferenceIntegerPair<V>(newReference, current.integer)));
    }

    private void set(V newReference, int newStamp) {
        final ReferenceIntegerPair<V> current = ref.get();
        if (newReference != current.reference || newStamp != current.integer)
            ref.set(new ReferenceIntegerPair<V>(newReference, newStamp));
    }
}
