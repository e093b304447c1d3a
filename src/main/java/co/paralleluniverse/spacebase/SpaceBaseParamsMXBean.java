/*
 * Management interface exposing a spatial tree's configuration: dimensions, compression and
 * precision flags, demote and promote volume thresholds, and get_p.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.DbParamsMxBean;

public interface SpaceBaseParamsMXBean extends DbParamsMxBean {
    int getDimensions();

    boolean isCompressed();

    boolean isSinglePrecision();

    double getVolumeThresholdForDemote();

    double getVolumeThresholdForPromote();

    int get_p();
}
