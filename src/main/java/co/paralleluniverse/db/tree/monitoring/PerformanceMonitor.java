/*
 * Defines the callbacks a monitor receives as tree operations run. They cover counts of pending
 * jobs, writes, transactions, queries and joins, and timings for propagation, descent, collisions
 * and climbs. They also count optimistic-locking events, with the lock mode and level passed where
 * relevant. The boolean user flag separates two kinds of pending jobs and updates.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.db.tree.LockMode;

public interface PerformanceMonitor {
  public long nanoTime();

  public void addPendingJob(boolean user);

  public void removePendingJob(boolean user);

  public void addInsert();

  public void addDelete();

  public void addUpdate(boolean user);

  public void addTransaction();

  public void addQuery();

  public void addQueryResults(int resultCount);

  public void addJoin();

  public void addAsyncPropagate(long time);

  public void addPropagate(long time);

  public void addDescend(long time);

  public void addDescendXBifurcationLevel(int level, LockMode lockMode);

  public void addNodeTouch();

  public void addOptimisticLockingNode();

  public void addOptimisticLockingRetry();

  public void addOptimisticLockingTransaction();

  public void addCollision(LockMode mode, long time);

  public void addClimbAttempt();

  public void addClimbLevels(int levels);

  public void addSuccessfulClimb(long time);

  public void addUnsuccessfulClimb(int level, long time);
}
