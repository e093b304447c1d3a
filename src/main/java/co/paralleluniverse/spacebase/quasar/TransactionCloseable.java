/*
 * Ends a transaction block when closed. close clears the base's current block, yields the fiber,
 * and then waits through joinSync for the transaction's job to finish.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.fibers.SuspendExecution;

public class TransactionCloseable implements AutoCloseable {
    private final SpaceBaseImpl<?, ?> base;
    private final Scheduler.Job job;

    TransactionCloseable(SpaceBaseImpl<?, ?> base, Scheduler.Job job) {
        this.base = base;
        this.job = job;
    }

    @Override
    public void close() throws SuspendExecution {
        base.setCurrentBlock(null);
        Fiber.yield();
        base.joinSync(job);
    }
}
