/*
 * Reports a spatial tree's construction parameters through the management interface. The
 * constructor hands the "SpaceBase" type, the given name, the builder and the tree to the base
 * monitor. It then copies each spatial setting from the builder into private fields, which the
 * getters return unchanged.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.monitoring.DbParamsMonitor;

/**
 * Monitor for R*Tree attributes
 */
class SpaceBaseParamsMonitor extends DbParamsMonitor implements SpaceBaseParamsMXBean {
    private int dims;
    private boolean singlePrecision;
    private boolean compressed;
    private int p;
    private double volumeThresholdForDemote;
    private double volumeThresholdForPromote;

    /**
     * Each value is read from the builder once, here. Because they are primitives, the getters
     * keep these values even if the builder is reconfigured later.
     */
    public SpaceBaseParamsMonitor(String name, AbstractSpaceBaseBuilder builder, RTree<?,?> sb) {
        super("SpaceBase", name, builder, sb);
        this.dims = builder.getDimensions();
        this.singlePrecision = builder.isSinglePrecision();
        this.compressed = builder.isCompressed();
        this.volumeThresholdForDemote = builder.getVolumeThresholdForDemote();
        this.volumeThresholdForPromote = builder.getVolumeThresholdForPromote();
        this.p = builder.get_p();
    }

    @Override
    public int getDimensions() {
        return dims;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public boolean isSinglePrecision() {
        return singlePrecision;
    }

    @Override
    public double getVolumeThresholdForDemote() {
        return volumeThresholdForDemote;
    }

    @Override
    public double getVolumeThresholdForPromote() {
        return volumeThresholdForPromote;
    }
    @Override
    public int get_p() {
        return p;
    }

}
