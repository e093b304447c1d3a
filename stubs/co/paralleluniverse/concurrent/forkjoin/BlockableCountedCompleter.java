// Replacement for the outside library class co.paralleluniverse.concurrent.forkjoin.BlockableCountedCompleter: the counted-completer protocol on a BlockableForkJoinTask.
package co.paralleluniverse.concurrent.forkjoin;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * As java.util.concurrent.CountedCompleter, whose exec cannot be overridden: compute runs once,
 * tryComplete walks the pending counts up the completer chain, and only the root completes as a
 * task. A throwable from compute goes up the chain while onExceptionalCompletion returns true,
 * completing each completer exceptionally, and is then rethrown so this task completes with it.
 */
public abstract class BlockableCountedCompleter<T> extends BlockableForkJoinTask<T> {
    private static final AtomicIntegerFieldUpdater<BlockableCountedCompleter> PENDING = AtomicIntegerFieldUpdater.newUpdater(BlockableCountedCompleter.class, "pending");
    private final BlockableCountedCompleter<?> completer;
    private volatile int pending;

    protected BlockableCountedCompleter() {
        this(null);
    }

    protected BlockableCountedCompleter(BlockableCountedCompleter<?> completer) {
        this.completer = completer;
    }

    public abstract void compute();

    public void onCompletion(BlockableCountedCompleter<?> caller) {
    }

    public boolean onExceptionalCompletion(Throwable ex, BlockableCountedCompleter<?> caller) {
        return true;
    }

    public final void setPendingCount(int count) {
        pending = count;
    }

    public final void tryComplete() {
        BlockableCountedCompleter<?> a = this;
        BlockableCountedCompleter<?> s = a;
        for (int c;;) {
            if ((c = a.pending) == 0) {
                a.onCompletion(s);
                if ((a = (s = a).completer) == null) {
                    s.quietlyComplete();
                    return;
                }
            } else if (PENDING.compareAndSet(a, c, c - 1))
                return;
        }
    }

    @Override
    protected boolean exec() {
        final BlockableForkJoinTask<?> outer = CURRENT.get();
        CURRENT.set(this);
        try {
            compute();
        } catch (Throwable t) {
            BlockableCountedCompleter<?> a = this;
            BlockableCountedCompleter<?> s = a;
            while (a.onExceptionalCompletion(t, s) && (a = (s = a).completer) != null && !a.isDone()) {
                a.completeExceptionally(t);
                if (!a.isCompletedAbnormally())
                    break;
            }
            throw t;
        } finally {
            CURRENT.set(outer);
        }
        return false;
    }

    @Override
    public T getRawResult() {
        return null;
    }

    @Override
    protected void setRawResult(T value) {
    }
}
