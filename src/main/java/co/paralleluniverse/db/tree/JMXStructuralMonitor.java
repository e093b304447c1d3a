/*
 * Publishes a tree's shape as a JMX MXBean that also emits attribute-change notifications. The
 * constructor registers the bean on the platform MBean server and subscribes to a structural
 * timer. Each "structTimer" notification runs refresh, which walks the tree under LockMode.S,
 * rebuilds lastInfo and sends the new value as an AttributeChangeNotification. The tree is held
 * weakly: once it has been collected, the next read unregisters the bean and yields null. lastInfo
 * is the state shared between the walk and the attribute getter.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.Counter;
import co.paralleluniverse.common.monitoring.MonitoringServices;
import co.paralleluniverse.common.util.Objects;
import co.paralleluniverse.db.tree.monitoring.StructuralInfo;
import co.paralleluniverse.db.tree.monitoring.StructuralMonitor;
import co.paralleluniverse.db.tree.monitoring.TreeStructureMXBean;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.AttributeChangeNotification;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardEmitterMBean;

/**
 * Monitoring and bean control
 */
public class JMXStructuralMonitor extends StandardEmitterMBean implements StructuralMonitor, TreeStructureMXBean, NotificationListener {
    /**
     * True only after both the server registration and the listener subscription succeed, and
     * until unregisterMBean runs; while false, reads yield null and lastInfo is cleared.
     */
    private boolean registered;
    private final String name;
    /**
     * Incremented once for each notification refresh sends.
     */
    private int notificationSequenceNumber;
    /**
     * Weak, so the monitor does not keep the tree alive; the referent is rechecked on every read.
     */
    private final WeakReference<Tree<?, ?>> tree;
    /**
     * Result of the last completed walk; null after a failed walk, after unregistration, or once
     * the tree is gone.
     */
    private StructuralInfo lastInfo;

    public JMXStructuralMonitor(Tree<?, ?> tree) {
        this(tree, TreeStructureMXBean.class);
    }

    protected JMXStructuralMonitor(Tree<?, ?> tree, Class<? extends TreeStructureMXBean> mbeanInterface) {
        // The true flag gives MXBean semantics, so attribute values pass through open-type
        // mapping; the NotificationBroadcasterSupport delivers what sendNotification emits.
        super(mbeanInterface, true, new NotificationBroadcasterSupport());
        this.tree = new WeakReference<Tree<?, ?>>(tree);
        // The object name embeds the tree name, so a second monitor for a same-named tree makes
        // registerMBean throw a RuntimeException wrapping InstanceAlreadyExistsException.
        this.name = "co.paralleluniverse:type=SpaceBase,name=" + tree.getName() + ",monitor=structure";
        // Registration happens inside the constructor, so the bean is already visible on the
        // server when construction returns.
        registerMBean();
    }

    private void registerMBean() {
        try {
            final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            final ObjectName mxbeanName = new ObjectName(name);
            mbs.registerMBean(this, mxbeanName);
            // name travels with the listener; handleNotification expects it back as the handback.
            MonitoringServices.getInstance().addStructuralNotificationListener(this, name);
            // If MBeanRegistrationException is thrown the flag stays false, and the getters then
            // return null.
            registered = true;
        } catch (InstanceAlreadyExistsException ex) {
            throw new RuntimeException(ex);
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (NotCompliantMBeanException ex) {
            throw new AssertionError(ex);
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    void unregisterMBean() {
        try {
            // Guards against unregistering twice; the flag is cleared even when nothing was
            // registered.
            if (registered) {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(name));
                MonitoringServices.getInstance().removeStructuralNotificationListener(this);
            }

            registered = false;
        } catch (InstanceNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanRegistrationException ex) {
            ex.printStackTrace();
        } catch (MalformedObjectNameException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        String[] types = new String[]{AttributeChangeNotification.ATTRIBUTE_CHANGE};

        String name = AttributeChangeNotification.class.getName();
        String description = "An attribute of this MBean has changed";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
        return new MBeanNotificationInfo[]{info};
    }

    @Override
    public void handleNotification(Notification notification, Object handback) {
        // Notifications of other types are ignored.
        if ("structTimer".equals(notification.getType())) {
            assert Objects.equal(handback, name);
            refresh();
        }
    }

    @Override
    public void refresh() {
        try {
            collectStructuralInfo();

            // getAttribute goes through the MXBean layer into getStructuralInfo, which walks the
            // tree again, so the value sent is the mapped open-type form of the latest walk.
            Object newValue = getAttribute("StructuralInfo"); // retrieve attribute
            if (newValue == null) // the tree was collected and the bean unregistered
                return;
            // The old value is passed as null; the sequence number is post-incremented, so the
            // first notification carries 0.
            Notification n = new AttributeChangeNotification(this,
                    notificationSequenceNumber++,
                    System.currentTimeMillis(),
                    "StructuralInfo changed",
                    "StructuralInfo", newValue.getClass().getName(),
                    null,
                    newValue);
            sendNotification(n);
        } catch (AttributeNotFoundException ex) {
            ex.printStackTrace();
        } catch (MBeanException ex) {
            ex.printStackTrace();
        } catch (ReflectionException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public StructuralInfo getStructuralInfo() {
        if (!registered)
            return null;
        // A collected tree is detected lazily here, and the bean is removed at that point.
        if (tree.get() == null) {
            unregisterMBean();
            return null;
        }
        collectStructuralInfo();
        return lastInfo;
    }

    public void collectStructuralInfo() {
        if (!registered) {
            lastInfo = null;
            return;
        }

        final Tree<?, ?> tree = this.tree.get();
        if (tree == null) {
            unregisterMBean();
            lastInfo = null;
            return;
        }

        try {
            final CollectStructure op = makeOp();
            // join blocks until the whole scheduled traversal has finished, so the counters are
            // complete before update reads them.
            tree.descend(LockMode.S, op).join();
            update(op);
        } catch (Exception e) {
            lastInfo = null;
            // Only unchecked exceptions can reach here, so the rethrow needs no throws clause;
            // lastInfo is cleared first so a stale result is not served after a failed walk.
            throw e;
        }
    }

    /**
     * Hook paired with update: a subclass can return a CollectStructure subtype and read its extra
     * counters in its own update.
     */
    protected CollectStructure makeOp() {
        return new CollectStructure();
    }

    protected void update(CollectStructure op) {
        // The counters are narrowed to int; height stays -1 if the walk never reached a node.
        lastInfo = new StructuralInfo(op.height.get(), (int) op.size.get(), (int) op.nodes.get(), (int) op.splits.get(), (int) op.children.get());
    }

    /**
     * Tree-walk operation that schedules itself on every valid entry of each node it visits, so it
     * reaches the whole tree; Data entries reach the second run overload. All visits share one set
     * of counters.
     */
    public static class CollectStructure extends Scheduler.Operation {
        final AtomicInteger height = new AtomicInteger(-1);
        final Counter nodes = new Counter();
        final Counter splits = new Counter();
        final Counter children = new Counter();
        final Counter size = new Counter();
        /**
         * The first node visited is taken to be the root, and its level becomes the height.
         */
        protected boolean seenRoot = false;

        protected CollectStructure() {
        }

        @Override
        public void run(Scheduler.Task task, Node node) {
            if (!seenRoot) {
                try {
                    // The assert sits inside a try only because isRoot declares IKnowWhatImDoing.
                    assert node.isRoot();
                } catch (IKnowWhatImDoing ex) {
                }
                height.set(node.getLevel());
                seenRoot = true;
            }
            Node n = null;
            int count = 0;
            int childrenCount = 0;
            // Walks the valid entries across the node and its right-linked pieces. count is the
            // number of distinct pieces that hold at least one entry, and splits is count - 1; for
            // example, entries in a node plus one right piece give nodes 2 and splits 1.
            Node.Iterator it = task.nodeIterator();
            while (it.hasNext()) {
                int i = it.next();
                childrenCount++;
                if (it.node() != n) {
                    count++;
                    n = it.node();
                }
                // The same op object is scheduled on each child under LockMode.S, which is why the
                // counters accumulate across the whole tree.
                task.schedule(node, i, LockMode.S, this);
            }
            nodes.add(count);
            if (count > 0)
                splits.add(count - 1);
            children.add(childrenCount);
        }

        @Override
        public final void run(Scheduler.Task task, Data data) {
            // Each Data entry reached adds one to the size.
            size.inc();
        }
    }
}
