package com.galdazo.openingmanager.Training;

import android.util.Pair;

import com.galdazo.openingmanager.editor.MoveNode;

import java.util.Set;

/**
 * Interface for traversal-type-specific configuration methods.
 */
public interface TrainingStrategy {

    /**
     * Initializes data structures.
     *
     * @param selectedOpeningIds IDs of openings to include.
     * @param infinityMode       True if infinity mode is enabled.
     */
    void initialize(long[] selectedOpeningIds, boolean infinityMode, boolean includeTranspositions);

    /**
     * Get the position that is currently trained.
     *
     * @return Returns the current training position.
     */
    Pair<MoveNode, String> getCurrentPosition();

    /**
     * Check if still training positions are remaining.
     *
     * @return Returns true if training is not finished.
     */
    boolean hasPositions();

    /**
     * Get count of all positions of the session, or -1 in infinity mode.
     *
     * @return Total count.
     */
    int getPositionCount();

    /**
     * Get all openings.
     *
     * @return All openings.
     */
    Set<MoveNode> getOpenings();

    /**
     * Get count of positions served so far.
     *
     * @return Served count.
     */
    int getServedCount();

    /**
     * Get ids of selected openings.
     *
     * @return Opening ids.
     */
    Set<Long> getSelectedIds();
}
