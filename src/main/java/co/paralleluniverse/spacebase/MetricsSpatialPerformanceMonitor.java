/*
 * Records spatial query statistics in Metrics registry objects named through metric(...). There is
 * one meter for queries with a volume, one for queries without, and a histogram of volumes. Each
 * call also reaches the base addQuery.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.Metrics;
import co.paralleluniverse.db.tree.monitoring.MetricsPerformanceMonitor;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;

/**
 * {@link com.codahale.metrics Metrics}-based spatial tree performance monitor
 */
class MetricsSpatialPerformanceMonitor extends MetricsPerformanceMonitor implements SpatialPerformanceMonitor {
    private final Meter queriesWithVolume = Metrics.meter(metric("queriesWithVolume"));
    private final Meter queriesWithoutVolume = Metrics.meter(metric("queriesWithoutVolume"));
    private final Histogram queryVolume = Metrics.histogram(metric("queryVolume"));

    public MetricsSpatialPerformanceMonitor(String name) {
        super("SpaceBase", name);
    }

    @Override
    public void addQueryWithVolume(double volume) {
        queriesWithVolume.mark();
        // The histogram takes longs, so the volume is stored in millionths and truncated; for
        // example, 0.25 becomes 250000.
        queryVolume.update((long) (1e6 * volume));
        super.addQuery();
    }

    @Override
    public void addQueryWithoutVolume() {
        queriesWithoutVolume.mark();
        super.addQuery();
    }
}
