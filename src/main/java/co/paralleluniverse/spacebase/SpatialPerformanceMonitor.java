package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.PerformanceMonitor;

/**
 * Performance monitor that also records spatial query statistics.
 */
public interface SpatialPerformanceMonitor extends PerformanceMonitor {
    /**
     * Queries with a volume and queries without one are recorded through separate methods.
     */
    void addQueryWithVolume(double volume);
    void addQueryWithoutVolume();
}
