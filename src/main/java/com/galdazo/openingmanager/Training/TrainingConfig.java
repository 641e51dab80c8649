package com.galdazo.openingmanager.Training;

import java.io.Serializable;

/**
 * Class containing all configurations of a training.
 */
public class TrainingConfig implements Serializable {
    public long[] openingIds;
    public boolean infinityMode;
    public boolean includeTranspositions;
    public TraversalType traversalType;

    /**
     * Defines the different training orders.
     */
    public enum TraversalType {
        /**
         * Ordinals are saved in preferences, so reordering or removing constants changes restored
         * settings.
         */
        RANDOM,
        SEQUENTIAL,
        WEAKEST_FIRST
    }
}
