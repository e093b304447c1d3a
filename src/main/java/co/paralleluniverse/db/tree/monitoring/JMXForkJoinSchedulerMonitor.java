/*
 * Registers a fork-join pool monitor with the platform MBean server as soon as it is constructed.
 * It wraps itself in a StandardMBean, so only the ForkJoinSchedulerMXBean interface is exposed.
 * The pool figures come from ForkJoinPoolMonitor, and this class adds a snapshot of the
 * high-contention lock map. The registered flag ties construction to unregister, which has to run
 * before another monitor with the same name can be built.
 */
package co.paralleluniverse.db.tree.monitoring;

import co.paralleluniverse.common.monitoring.ForkJoinPoolMonitor;
import co.paralleluniverse.concurrent.forkjoin.ForkJoinReadWriteLock;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import jsr166e.ForkJoinPool;

/**
 * Exposes a fork-join scheduler's pool through JMX as
 * {@code co.paralleluniverse:type=ForkJoinScheduler,name=<name>}; registered on construction.
 */
public class JMXForkJoinSchedulerMonitor extends ForkJoinPoolMonitor implements ForkJoinSchedulerMXBean {
    /**
     * Held by reference, not copied, so each getter call sees the map's current contents.
     */
    private final Map<ForkJoinReadWriteLock, Integer> highContentionLocks;
    private final ObjectName objectName;
    private boolean registered;

    /**
     * highContentionLocks may be null, when the scheduler does not track contention.
     */
    public JMXForkJoinSchedulerMonitor(String name, ForkJoinPool pool, Map<ForkJoinReadWriteLock, Integer> highContentionLocks) {
        super(name, pool);
        this.highContentionLocks = highContentionLocks;
        this.objectName = objectName(name);
        try {
            // The true argument makes this an MXBean, so the Map<String, Integer> getter is mapped
            // to open types.
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(this, ForkJoinSchedulerMXBean.class, true), objectName);
            registered = true;
        } catch (InstanceAlreadyExistsException ex) {
            throw new RuntimeException(ex);
        } catch (MBeanRegistrationException ex) {
            // A failure in the registration hooks is only printed; registered stays false, so
            // unregister will not touch the server.
            ex.printStackTrace();
        } catch (NotCompliantMBeanException ex) {
            throw new AssertionError(ex);
        }
    }

    private static ObjectName objectName(String name) {
        try {
            return new ObjectName("co.paralleluniverse:type=ForkJoinScheduler,name=" + name);
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    public void unregister() {
        try {
            if (registered)
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
            // Cleared after a successful removal, or when nothing was registered, so a repeated
            // call skips the server.
            registered = false;
        } catch (InstanceNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each tracked lock's string form, with the queue length recorded for it.
     */
    @Override
    public Map<String, Integer> getHighContentionLocks() {
        // A fresh map on every call, with keys turned into strings by String.valueOf; a null
        // source yields an empty map.
        final Map<String, Integer> map = new HashMap<String, Integer>();
        if (highContentionLocks != null) {
            for (Map.Entry<ForkJoinReadWriteLock, Integer> e : highContentionLocks.entrySet())
                map.put(String.valueOf(e.getKey()), e.getValue());
        }
        return map;
    }
}
