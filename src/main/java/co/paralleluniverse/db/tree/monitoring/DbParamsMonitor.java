/*
 * Copies a DbBuilder's configuration into private fields once, in the constructor, and exposes
 * them read-only through the DbParamsMxBean getters as a management bean. The values are a
 * snapshot taken at construction: each getter returns its stored field and never asks the builder
 * again, so later builder changes do not show up here. Registration is the last constructor step,
 * after every field has been set.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.SimpleMBean;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.Tree;

public class DbParamsMonitor extends SimpleMBean implements DbParamsMxBean {
    private boolean parallel;
    private String executor;
    private boolean propagateDuringDescend;
    private boolean optimistic;
    private int optimisticLockingHeight;
    private int optimisticRetryLimit;
    private boolean deferredLocking;
    private boolean wideLocks;
    private boolean climb;
    private int nodeWidth;
    private int m;

    public DbParamsMonitor(String product, String name, DbBuilder builder, Tree<?, ?> tree) {
        super(product, name, "DbParams", null);
        parallel = builder.isParallel();
        // The executor is stored as its toString text so the bean exposes a plain string. When the
        // builder has no executor, the field stays null.
        executor = builder.getExecutor() != null ? builder.getExecutor().toString() : null;
        propagateDuringDescend = builder.isPropagateDuringDescend();
        optimistic = builder.isOptimisticLocking();
        optimisticLockingHeight = builder.getOptimisticLockingHeight();
        optimisticRetryLimit = builder.getOptimisticLockingRetryLimit();
        deferredLocking = builder.isDeferredLocking();
        wideLocks = builder.isWideLocks();
        climb = builder.isClimb();
        nodeWidth = builder.getNodeWidth();
        m = builder.get_m();
        // Registration comes after all assignments, so the bean is never visible with unset
        // fields.
        registerMBean();
    }


    @Override
    public boolean isParallel() {
        return parallel;
    }

    @Override
    public String getExecutor() {
        return executor;
    }

    @Override
    public boolean isOptimisticLocking() {
        return optimistic;
    }

    @Override
    public int getOptimisticLockingHeight() {
        return optimisticLockingHeight;
    }

    @Override
    public int getOptimisticLockingRetryLimit() {
        return optimisticRetryLimit;
    }

    @Override
    public boolean isDeferredLocking() {
        return deferredLocking;
    }

    @Override
    public boolean isPropagateDuringDescend() {
        return propagateDuringDescend;
    }

    @Override
    public boolean isClimb() {
        return climb;
    }

    @Override
    public int getNodeWidth() {
        return nodeWidth;
    }

    @Override
    public boolean isWideLocks() {
        return wideLocks;
    }

    @Override
    public int get_m() {
        return m;
    }
}
