/*
 * Spatial performance monitor whose two recording methods have empty bodies, so calls to them
 * record nothing.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.NoPerformanceMonitor;

/**
 * A {@link SpatialPerformanceMonitor} that collects no data.
 */
class NoSpatialPerformanceMonitor extends NoPerformanceMonitor implements SpatialPerformanceMonitor {

    @Override
    public void addQueryWithVolume(double volume) {

    }

    @Override
    public void addQueryWithoutVolume() {

    }
}
