/*
 * Handle for waiting on a scheduled database operation. DONE is a shared instance for work that is
 * already complete, and its joins return immediately with success.
 */
package co.paralleluniverse.db.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

import java.util.concurrent.TimeUnit;

public interface Sync {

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
    };

    public void join() throws InterruptedException, SuspendExecution;

    public boolean join(long timeout, TimeUnit unit) throws InterruptedException, SuspendExecution;

    public boolean isDone();
}
