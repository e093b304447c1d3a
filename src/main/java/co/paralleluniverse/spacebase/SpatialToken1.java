/*
 * Holds either a finished data reference or a RefFuture that will yield one, and exposes it as a
 * Sync handle. Waiting methods resolve the future once and overwrite the field with its result, so
 * later calls skip the future. Cancellation is not supported, and get returns null after waiting.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.RefFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class SpatialToken1<R, T> implements SpatialToken {
    /**
     * Either an R or a RefFuture of R; volatile so a resolved value written by one thread is seen
     * by others.
     */
    private volatile Object dataRefOrFuture;

    SpatialToken1(R dataRef) {
        this.dataRefOrFuture = dataRef;
    }

    SpatialToken1(RefFuture<R> future) {
        this.dataRefOrFuture = future;
    }

    /**
     * Blocks on the future if one is still held, then caches its result in place of the future.
     */
    R getDataRef() {
        Object drof = dataRefOrFuture;
        if (drof instanceof RefFuture) {
            drof = ((RefFuture<R>) drof).get();
            dataRefOrFuture = drof;
        }
        return (R) drof;
    }

    void clearRef() {
        this.dataRefOrFuture = null;
    }

    void setDataRef(R dataRef) {
        this.dataRefOrFuture = dataRef;
    }

    /**
     * A plain reference counts as done; only a pending future can report false.
     */
    @Override
    public boolean isDone() {
        final Object drof = dataRefOrFuture;
        if (drof instanceof RefFuture) {
            return ((RefFuture) drof).isDone();
        } else {
            return true;
        }
    }

    @Override
    public void join() throws InterruptedException {
        final Object drof = dataRefOrFuture;
        if (drof instanceof RefFuture) {
            dataRefOrFuture = ((RefFuture) drof).get();
        }
    }

    /**
     * Returns false without touching the field if the future does not finish within the timeout.
     */
    @Override
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException {
        final Object drof = dataRefOrFuture;
        if (drof instanceof RefFuture) {
            if (!((RefFuture) drof).join(timeout, unit))
                return false;
            dataRefOrFuture = ((RefFuture) drof).get();
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SpatialToken1<R, T> other = (SpatialToken1<R, T>) obj;

        final Object drof = dataRefOrFuture;
        final Object odrof = other.dataRefOrFuture;
        // Equal when both hold null or hold objects that are equal, checking identity first.
        if (drof != odrof && (drof == null || !drof.equals(odrof)))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        final Object drof = dataRefOrFuture;
        int hash = 7;
        hash = 71 * hash + (drof != null ? drof.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "SpatialToken{" + "dataRefOrFuture=" + dataRefOrFuture + '}';
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        join();
        return null;
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Turns a timed-out join into a TimeoutException, as Future.get requires.
        if (!join(timeout, unit))
            throw new TimeoutException();
        return null;
    }
}
