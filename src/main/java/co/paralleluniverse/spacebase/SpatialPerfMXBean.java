package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.PerfMXBean;

/**
 * Performance MXBean with spatial query statistics.
 */
public interface SpatialPerfMXBean extends PerfMXBean {
    /**
     * Queries with and without a volume are counted separately.
     */
    int getQueriesWithVolume();
    int getQueriesWithoutVolume();
    float getAvgQueryVolume();
}
