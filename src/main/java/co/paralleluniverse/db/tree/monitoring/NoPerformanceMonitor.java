/*
 * A PerformanceMonitor whose event methods all have empty bodies. Callers can report events
 * without checking whether monitoring is on, and nothing is counted, registered or kept.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.LockMode;

/**
 * Records nothing. nanoTime still returns System.nanoTime(), since the scheduler times real work with it.
 */
public class NoPerformanceMonitor implements PerformanceMonitor {
    @Override
    public long nanoTime() {
        return System.nanoTime();
    }

    /**
     * Pending jobs are not tracked, so add and remove calls need not balance here.
     */
    @Override
    public void addPendingJob(boolean user) {
    }

    @Override
    public void removePendingJob(boolean user) {
    }

    @Override
    public void addInsert() {
    }

    @Override
    public void addDelete() {
    }

    @Override
    public void addUpdate(boolean user) {
    }

    @Override
    public void addTransaction() {
    }

    @Override
    public void addQuery() {
    }

    @Override
    public void addQueryResults(int resultCount) {
    }

    @Override
    public void addJoin() {
    }

    @Override
    public void addAsyncPropagate(long time) {
    }

    @Override
    public void addPropagate(long time) {
    }

    @Override
    public void addDescend(long time) {
    }

    @Override
    public void addDescendXBifurcationLevel(int level, LockMode lockMode) {
    }

    @Override
    public void addNodeTouch() {
    }

    @Override
    public void addOptimisticLockingNode() {
    }

    @Override
    public void addOptimisticLockingRetry() {
    }

    @Override
    public void addOptimisticLockingTransaction() {
    }

    /**
     * Both the mode and the wait time are discarded.
     */
    @Override
    public void addCollision(LockMode mode, long time) {
    }

    @Override
    public void addClimbAttempt() {
    }

    @Override
    public void addClimbLevels(int levels) {
    }

    @Override
    public void addSuccessfulClimb(long time) {
    }

    /**
     * The level and time are dropped like every other event.
     */
    @Override
    public void addUnsuccessfulClimb(int level, long time) {
    }
}
