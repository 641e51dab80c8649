package com.galdazo.openingmanager.Training;

public class OpeningRating {
    public long openingId;
    public double score;

    /**
     * Leaves openingId at 0 and score at 0.0 until the fields are set.
     */
    public OpeningRating() {

    }

    public OpeningRating(long openingId, double score) {
        this.openingId = openingId;
        this.score = score;
    }
}
