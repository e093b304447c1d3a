/*
 * Sync is a Future<Void> that adds join methods. DONE is an already-finished instance: join
 * returns at once, timed join reports true, get yields null, and cancel always fails. Callers with
 * nothing to wait for can hand it out.
 */
package co.paralleluniverse.db.api;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface Sync extends Future<Void> {

    public static final Sync DONE = new Sync() {
        @Override
        public void join() {
        }

        @Override
        public boolean join(long timeout, TimeUnit unit) {
            return true;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Void get() {
            return null;
        }

        @Override
        public Void get(long timeout, TimeUnit unit) {
            return null;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    public void join() throws InterruptedException;

    /**
     * Returns whether completion came within the timeout; DONE always answers true.
     */
    public boolean join(long timeout, TimeUnit unit) throws InterruptedException;
}
