/*
 * Counts spatial queries with and without a volume, sums their volumes, and publishes snapshots of
 * these figures as JMX attributes. The add methods bump the counters and also call the base
 * addQuery. collect copies the counters into plain fields and derives the average, and the getters
 * read only those fields, so a getter's value changes only after a collect. reset clears the
 * counters but leaves the last snapshot fields as they were.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.Counter;
import co.paralleluniverse.db.tree.monitoring.JMXPerformanceMonitor;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * JMX interface to a spatial tree's performance monitor
 */
class JMXSpatialPerformanceMonitor extends JMXPerformanceMonitor implements SpatialPerformanceMonitor, SpatialPerfMXBean, NotificationListener, NotificationEmitter {
    private final Counter queriesWithVolumeCounter = new Counter();
    private final Counter queriesWithoutVolumeCounter = new Counter();
    private final Counter totalQueryVolumeCounter = new Counter();
    private long queriesWithVolume;
    private long queriesWithoutVolume;
    private long totalQueryVolume;
    private double avgQueryVolume;

    public JMXSpatialPerformanceMonitor(String name) {
        super("SpaceBase", name, SpatialPerfMXBean.class);
    }

    @Override
    protected void collect(long intervalNanos) {
        super.collect(intervalNanos);
        // The counters are copied into fields that the getters read. For example, volumes 1.0 and
        // 3.0 give a total of 4000000 and an average of 4000000 / 1e6 / 2 = 2.0.
        this.queriesWithVolume = queriesWithVolumeCounter.get();
        this.queriesWithoutVolume = queriesWithoutVolumeCounter.get();
        this.totalQueryVolume = totalQueryVolumeCounter.get();

        // Guards against dividing by zero: with no volume-bearing queries the average is 0.0. The
        // millionths added by addQueryWithVolume are turned back into volume units.
        this.avgQueryVolume = queriesWithVolume > 0 ? totalQueryVolume / 1e6 / queriesWithVolume : 0.0;
    }

    @Override
    protected void reset() {
        queriesWithVolumeCounter.reset();
        queriesWithoutVolumeCounter.reset();
        totalQueryVolumeCounter.reset();
    }

    @Override
    public void addQueryWithVolume(double volume) {
        queriesWithVolumeCounter.inc();
        // The volume is stored as a long in millionths, so any part below one millionth is
        // truncated; for example, 2.5 adds 2500000.
        totalQueryVolumeCounter.add((long) (1e6 * volume));
        // Each volume-bearing query is also counted in the base query total.
        super.addQuery();
    }

    @Override
    public void addQueryWithoutVolume() {
        queriesWithoutVolumeCounter.inc();
        super.addQuery();
    }

    @Override
    public float getAvgQueryVolume() {
        return (float) avgQueryVolume;
    }

    @Override
    public int getQueriesWithVolume() {
        // The long snapshot is narrowed to int, so a count beyond int range does not keep its
        // value.
        return (int) queriesWithVolume;
    }

    @Override
    public int getQueriesWithoutVolume() {
        return (int) queriesWithoutVolume;
    }
}
