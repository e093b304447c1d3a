package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.DbBuilder.MonitorType;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import java.lang.management.ManagementFactory;
import java.util.Random;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Monitoring of a SpaceBase instance as a user reads it back: the performance, structure and
 * parameter MBeans on the platform MBean server, the meters of the shared metrics registry, the
 * fork-join scheduler monitor in parallel mode, turning monitoring off, and the removal of every
 * MBean of an instance by shutdown.
 */
public class MonitoringTest {
    /**
     * Every bean is looked up on the platform MBean server.
     */
    private static final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final Random rnd = new Random(5);

    private static ObjectName spaceBaseBean(String name, String monitor) throws Exception {
        return new ObjectName("co.paralleluniverse:type=SpaceBase,name=" + name + ",monitor=" + monitor);
    }

    private static ObjectName forkJoinBean(String name) throws Exception {
        return new ObjectName("co.paralleluniverse:type=ForkJoinScheduler,name=" + name);
    }

    /**
     * Matches every bean whose name key is this instance, of any type, so SpaceBase and fork-join
     * beans are both counted.
     */
    private static Set<ObjectName> beansOf(String name) throws Exception {
        return server.queryNames(new ObjectName("co.paralleluniverse:name=" + name + ",*"), null);
    }

    private static int intAttribute(ObjectName bean, String attribute) throws Exception {
        return ((Number) server.getAttribute(bean, attribute)).intValue();
    }

    /**
     * Polls the attribute every 5 ms for up to 3 s and returns whether it reached the value.
     */
    private static boolean awaitAttribute(ObjectName bean, String attribute, int value) throws Exception {
        // 3 s deadline on nanoTime, which wall-clock changes do not move.
        final long deadline = System.nanoTime() + 3000000000L;
        while (System.nanoTime() < deadline) {
            if (intAttribute(bean, attribute) == value)
                return true;
            Thread.sleep(5);
        }
        return false;
    }

    /**
     * Fills boxes with fresh 2-dimensional boxes and inserts element i with box i, waiting for
     * each insert.
     */
    private SpatialToken[] insert(SpaceBaseImpl<?, Integer> sb, AABB[] boxes) throws InterruptedException {
        final SpatialToken[] tokens = new SpatialToken[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = Spaces.box(rnd, 2, 5);
            tokens[i] = sb.insert(i, boxes[i]);
            sb.joinAllPendingOperations();
        }
        sb.joinAllPendingOperations();
        return tokens;
    }

    /**
     * 100 inserts, 10 updates, 5 deletes, 2 queries with a volume and 1 without; returns the
     * average volume of the two.
     */
    private double operate(SpaceBaseImpl<?, Integer> sb) throws InterruptedException {
        final AABB[] boxes = new AABB[100];
        final SpatialToken[] tokens = insert(sb, boxes);
        for (int i = 0; i < 10; i++)
            sb.update(tokens[i], Spaces.box(rnd, 2, 5)).join();
        for (int i = 10; i < 15; i++)
            sb.delete(tokens[i]).join();
        final AABB all = AABB.create(-10, 200, -10, 200);
        // The first query spans -10..200 on both axes and must return every live element, so it
        // counts as a query with volume.
        assertEquals(sb.size(), Spaces.query(sb, SpatialQueries.contained(all)).size());
        Spaces.query(sb, SpatialQueries.contained(boxes[20]));
        Spaces.query(sb, SpatialQueries.intersect(boxes[30]));
        // The two contained queries carry volume; the first is 210 × 210 = 44100. The intersect
        // query counts as one without volume.
        return (all.volume() + boxes[20].volume()) / 2;
    }

    @Test
    public void jmxPerformanceBeanReportsTheLastIntervalsOperations() throws Exception {
        final String name = Spaces.name();
        final SpaceBaseImpl<?, Integer> sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(false, 2).setNodeWidth(8).<Integer>build(name);
        try {
            final ObjectName perf = spaceBaseBean(name, "performance");
            assertTrue(server.isRegistered(perf));

            // one insert marks a collection; the operations then fall within the next interval
            sb.insert(-1, AABB.create(0, 1, 0, 1));
            assertTrue(awaitAttribute(perf, "Inserts", 1));
            final double avgVolume = operate(sb);
            // Polling for 100 waits for the interval holding all of operate's inserts. The other
            // counters are then read from that same interval.
            assertTrue("inserts collected: " + intAttribute(perf, "Inserts"), awaitAttribute(perf, "Inserts", 100));
            assertEquals(10, intAttribute(perf, "Updates"));
            assertEquals(5, intAttribute(perf, "Deletes"));
            assertEquals(3, intAttribute(perf, "Queries"));
            assertEquals(2, intAttribute(perf, "QueriesWithVolume"));
            assertEquals(1, intAttribute(perf, "QueriesWithoutVolume"));
            // Tolerance is one millionth of the expected average.
            assertEquals(avgVolume, ((Number) server.getAttribute(perf, "AvgQueryVolume")).doubleValue(), avgVolume * 1e-6);

            // the next interval without operations reads 0 again
            assertTrue(awaitAttribute(perf, "Inserts", 0));
            assertEquals(0, intAttribute(perf, "Queries"));
        } finally {
            sb.shutdown();
        }
    }

    @Test
    public void metricsCountTheOperations() throws Exception {
        final String name = Spaces.name();
        final SpaceBaseImpl<?, Integer> sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(false, 2)
                .setMonitoringType(MonitorType.METRICS).setNodeWidth(8).<Integer>build(name);
        try {
            operate(sb);
            // Meters sit in the shared registry co.paralleluniverse, named
            // co.paralleluniverse.SpaceBase.<instance>.<meter>.
            final MetricRegistry registry = SharedMetricRegistries.getOrCreate("co.paralleluniverse");
            final String prefix = "co.paralleluniverse.SpaceBase." + name + ".";
            assertEquals(100, registry.meter(prefix + "inserts").getCount());
            assertEquals(10, registry.meter(prefix + "updates").getCount());
            assertEquals(5, registry.meter(prefix + "deletes").getCount());
            assertEquals(3, registry.meter(prefix + "queries").getCount());
            assertEquals(2, registry.meter(prefix + "queriesWithVolume").getCount());
            assertEquals(1, registry.meter(prefix + "queriesWithoutVolume").getCount());
            // queryVolume records only the 2 queries with volume, and queryResults records all 3.
            assertEquals(2, registry.histogram(prefix + "queryVolume").getCount());
            assertEquals(3, registry.histogram(prefix + "queryResults").getCount());
            // Metrics monitoring takes the place of the performance bean.
            assertFalse(server.isRegistered(spaceBaseBean(name, "performance")));
        } finally {
            sb.shutdown();
        }
    }

    @Test
    public void withoutMonitoringTheTreeWorksAndHasNoPerformanceBean() throws Exception {
        final String name = Spaces.name();
        final SpaceBaseImpl<?, Integer> sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(false, 2)
                .setMonitoringType(null).setNodeWidth(8).<Integer>build(name);
        try {
            final AABB[] boxes = new AABB[100];
            insert(sb, boxes);
            assertEquals(100, sb.size());
            final AABB q = AABB.create(20, 70, 20, 70);
            assertEquals(Spaces.bruteForce(boxes, new Spaces.Predicate() {
                @Override
                public boolean test(AABB aabb) {
                    return q.contains(aabb);
                }
            }), Spaces.query(sb, SpatialQueries.contained(q)));
            // With monitoring off there is no performance bean, yet the structure bean stays
            // registered.
            assertFalse(server.isRegistered(spaceBaseBean(name, "performance")));
            assertTrue(server.isRegistered(spaceBaseBean(name, "structure")));
        } finally {
            sb.shutdown();
        }
    }

    @Test
    public void structureAndParameterBeansGiveTheTreesFigures() throws Exception {
        final String name = Spaces.name();
        final SpaceBaseImpl<?, Integer> sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(false, 2).setNodeWidth(8)
                .setOptimisticLocking(2, 3).<Integer>build(name);
        try {
            final AABB[] boxes = new AABB[200];
            insert(sb, boxes);
            final ObjectName structure = spaceBaseBean(name, "structure");
            // StructuralInfo is read only after refresh, so it reflects all 200 inserts.
            server.invoke(structure, "refresh", null, null);
            final CompositeData info = (CompositeData) server.getAttribute(structure, "StructuralInfo");
            assertEquals(200, info.get("size"));
            assertEquals(sb.height(), info.get("height"));
            assertTrue(sb.height() > 1);
            final int nodes = (Integer) info.get("nodes");
            // 200 elements in nodes of width 8 need more than 200 / 8 = 25 nodes, a root above the
            // leaves included.
            assertTrue("nodes: " + nodes, nodes > 200 / 8);
            // every node but the root is an entry of its parent, every element an entry of a leaf
            assertEquals(200 + nodes - 1, info.get("children"));
            final ObjectName params = spaceBaseBean(name, "DbParams");
            assertEquals(2, server.getAttribute(params, "Dimensions"));
            assertEquals(8, server.getAttribute(params, "NodeWidth"));
            assertEquals(false, server.getAttribute(params, "Parallel"));
            // Reports the first argument of setOptimisticLocking(2, 3).
            assertEquals(2, server.getAttribute(params, "OptimisticLockingHeight"));

            // the spatial attribute: the root's bounds, min and max per dimension
            final AABB bounds = AABB.union(boxes);
            // A delta of 0.0 means the bounds must equal the union exactly.
            assertArrayEquals(new double[]{bounds.min(0), bounds.max(0), bounds.min(1), bounds.max(1)},
                    (double[]) server.getAttribute(structure, "Bounds"), 0.0);
        } finally {
            sb.shutdown();
        }
    }

    @Test
    public void parallelModeMonitorsTheForkJoinScheduler() throws Exception {
        final String jmxName = Spaces.name();
        // Both instances run in parallel mode, one with default JMX monitoring and one with
        // metrics, to see where the fork-join monitor goes.
        final SpaceBaseImpl<?, Integer> jmx = (SpaceBaseImpl<?, Integer>) Spaces.builder(true, 2).<Integer>build(jmxName);
        final String metricsName = Spaces.name();
        final SpaceBaseImpl<?, Integer> metrics = (SpaceBaseImpl<?, Integer>) Spaces.builder(true, 2)
                .setMonitoringType(MonitorType.METRICS).<Integer>build(metricsName);
        try {
            jmx.insert(1, AABB.create(0, 1, 0, 1));
            jmx.joinAllPendingOperations();
            assertEquals(2, intAttribute(forkJoinBean(jmxName), "Parallelism"));
            assertEquals(true, server.getAttribute(spaceBaseBean(jmxName, "DbParams"), "Parallel"));

            // Under metrics monitoring the scheduler gets gauges in the shared registry rather
            // than a bean.
            assertFalse(server.isRegistered(forkJoinBean(metricsName)));
            final MetricRegistry registry = SharedMetricRegistries.getOrCreate("co.paralleluniverse");
            final String prefix = "co.paralleluniverse.ForkJoinScheduler." + metricsName + ".";
            final Gauge<?> parallelism = registry.getGauges().get(prefix + "parallelism");
            assertNotNull(parallelism);
            assertEquals(2, parallelism.getValue());
            for (String gauge : new String[]{"poolSize", "activeThreads", "runningThreads", "queuedSubmissions", "queuedTasks", "steals", "highContentionLocks"})
                assertNotNull(gauge, registry.getGauges().get(prefix + gauge));
        } finally {
            jmx.shutdown();
            metrics.shutdown();
        }
    }

    @Test
    public void shutdownUnregistersEveryBeanSoTheNameCanBeReused() throws Exception {
        for (boolean parallel : new boolean[]{false, true}) {
            final String name = Spaces.name();
            SpaceBaseImpl<?, Integer> sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(parallel, 2).<Integer>build(name);
            // Parallel mode adds the fork-join scheduler bean to the performance, structure and
            // DbParams beans.
            final int expected = parallel ? 4 : 3;
            assertEquals("parallel=" + parallel + ": " + beansOf(name), expected, beansOf(name).size());
            sb.shutdown();
            assertTrue("parallel=" + parallel + ", left registered: " + beansOf(name), beansOf(name).isEmpty());

            // Rebuilding under the same name works only if every bean of the first instance is
            // gone.
            sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(parallel, 2).<Integer>build(name);
            sb.insert(1, AABB.create(0, 1, 0, 1));
            sb.joinAllPendingOperations();
            assertEquals(1, sb.size());
            assertEquals(expected, beansOf(name).size());
            sb.shutdown();
            assertTrue(beansOf(name).isEmpty());
        }
    }
}
