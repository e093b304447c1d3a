// Replacement for the outside library class co.paralleluniverse.common.monitoring.SimpleMBean: registers a subclass with the platform MBean server.
package co.paralleluniverse.common.monitoring;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The bean is named {@code co.paralleluniverse:type=<product>,name=<name>,monitor=<type>[,subtype=<subtype>]}
 * and exposed as an MXBean through the most specific interface of the subclass whose name ends in
 * "MXBean" (in any case).
 */
public class SimpleMBean {
    private final ObjectName objectName;
    private boolean registered;

    public SimpleMBean(String product, String name, String type, String subtype) {
        try {
            this.objectName = new ObjectName("co.paralleluniverse:type=" + product + ",name=" + name + ",monitor=" + type
                    + (subtype != null ? ",subtype=" + subtype : ""));
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected void registerMBean() {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(this, (Class) mxbeanInterface(), true), objectName);
            registered = true;
        } catch (InstanceAlreadyExistsException e) {
            throw new RuntimeException(e);
        } catch (MBeanRegistrationException e) {
            e.printStackTrace();
        } catch (NotCompliantMBeanException e) {
            throw new AssertionError(e);
        }
    }

    public void unregisterMBean() {
        try {
            if (registered)
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
            registered = false;
        } catch (InstanceNotFoundException e) {
            e.printStackTrace();
        } catch (MBeanRegistrationException e) {
            e.printStackTrace();
        }
    }

    private Class<?> mxbeanInterface() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (i.getSimpleName().toLowerCase().endsWith("mxbean"))
                    return i;
            }
        }
        throw new AssertionError("No MXBean interface implemented by " + getClass().getName());
    }
}
