/*
 * Holds one snapshot of repertoire statistics, returned by OpeningDao.loadAccountStats and read
 * field by field by TrainingFragment. Counts and scores are public fields set once in the
 * constructor, and the lists are stored as given. OpeningSummary extends an opening record with
 * the side it is played for, which OpeningAdapter turns into a white or black card.
 */
package com.galdazo.openingmanager.AllOpenings.training;

import com.galdazo.openingmanager.Training.OpeningRating;
import com.galdazo.openingmanager.editor.OpeningRecord;

import java.util.List;

public class TrainingStats {
    public TrainingStats(int untrainedOpeningCount, int trainedOpeningCount, int positionCount,
                         double averageScore, List<OpeningRating> scoreHistory, double freshnessScore,
                         List<OpeningSummary> weakestOpenings, List<OpeningSummary> leastRecentlyTrained) {
        this.untrainedOpeningCount = untrainedOpeningCount;
        this.trainedOpeningCount = trainedOpeningCount;
        this.positionCount = positionCount;
        this.averageScore = averageScore;
        this.scoreHistory = scoreHistory;
        this.freshnessScore = freshnessScore;
        this.weakestOpenings = weakestOpenings;
        this.leastRecentlyTrained = leastRecentlyTrained;
    }

    /**
     * Adds only the isWhite flag to the base record; OpeningAdapter uses it as the view type.
     */
    public static class OpeningSummary extends OpeningRecord {
        public boolean isWhite;

        public OpeningSummary(long id, String name, Long lastTrained, Double score, boolean isWhite) {
            super(id, name, lastTrained, score);
            this.isWhite = isWhite;
        }
    }

    public int untrainedOpeningCount;
    public int trainedOpeningCount;
    public int positionCount;
    public double averageScore;
    public List<OpeningRating> scoreHistory;
    /**
     * Shown by TrainingFragment as the percentage of the repertoire trained within the last month.
     */
    public double freshnessScore;
    public List<OpeningSummary> weakestOpenings;
    public List<OpeningSummary> leastRecentlyTrained;
}
