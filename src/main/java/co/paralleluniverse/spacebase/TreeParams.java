/*
 * Lists the keys a tree description needs, and a builder that collects a Number for each key.
 * Integer and double settings are stored as given, and the two flags are stored as 1 or 0. get
 * refuses to return until every constant has a value, so the map it returns is complete. The map
 * returned is the builder's own, so later setter calls on the same builder change it.
 */
package co.paralleluniverse.spacebase;

import java.util.EnumMap;

/**
 * Keys of the parameters that describe a spacebase tree
 */
enum TreeParams {
    DIMENSIONS,
    M,
    m,
    p,
    VOLUME_THRESHOLD_FOR_DEMOTE,
    VOLUME_THRESHOLD_FOR_PROMOTE,
    COMPRESSED,
    DOUBLE;

    public static TreeParamsBuilder build() {
        return new TreeParamsBuilder();
    }

    static class TreeParamsBuilder {
        /**
         * EnumMap keyed by these constants, so its iteration follows declaration order.
         */
        private final EnumMap<TreeParams, Number> params = new EnumMap<TreeParams, Number>(TreeParams.class);

        public TreeParamsBuilder dimensions(int value) {
            params.put(TreeParams.DIMENSIONS, value);
            return this;
        }

        public TreeParamsBuilder M(int value) {
            params.put(TreeParams.M, value);
            return this;
        }

        public TreeParamsBuilder m(int value) {
            params.put(TreeParams.m, value);
            return this;
        }

        public TreeParamsBuilder p(int value) {
            params.put(TreeParams.p, value);
            return this;
        }

        public TreeParamsBuilder volumeThresholdForDemote(double value) {
            params.put(TreeParams.VOLUME_THRESHOLD_FOR_DEMOTE, value);
            return this;
        }

        public TreeParamsBuilder volumeThresholdForPromote(double value) {
            params.put(TreeParams.VOLUME_THRESHOLD_FOR_PROMOTE, value);
            return this;
        }

        public TreeParamsBuilder isCompressed(boolean value) {
            // Flags are kept as numbers to fit the Number-valued map: true becomes 1, false
            // becomes 0.
            params.put(TreeParams.COMPRESSED, value ? 1 : 0);
            return this;
        }

        public TreeParamsBuilder isDouble(boolean value) {
            params.put(TreeParams.DOUBLE, value ? 1 : 0);
            return this;
        }

        public EnumMap<TreeParams, Number> get() {
            // Checks every constant, so a builder missing any one value, for example COMPRESSED,
            // fails with IllegalArgumentException naming that key.
            for (TreeParams v : TreeParams.values()) {
                if (params.get(v) == null)
                    throw new IllegalArgumentException("Tree params missing a value for " + v);
            }
            return params;
        }
    }
}
