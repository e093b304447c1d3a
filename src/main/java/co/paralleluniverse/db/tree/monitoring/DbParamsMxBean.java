/*
 * A read-only management view of the tree database's configuration. Every member is a getter, so
 * parameters can be observed but not changed through it.
 */
package co.paralleluniverse.db.tree.monitoring;

public interface DbParamsMxBean {
    boolean isParallel();

    String getExecutor();

    boolean isOptimisticLocking();

    int getOptimisticLockingHeight();

    int getOptimisticLockingRetryLimit();

    boolean isDeferredLocking();

    boolean isPropagateDuringDescend();

    boolean isClimb();

    int getNodeWidth();

    boolean isWideLocks();

    int get_m();
}
