package com.galdazo.openingmanager.Training;

public class OpeningRating {
    public long timestamp;
    public double score;

    /**
     * Leaves timestamp at 0 and score at 0.0 until the fields are set.
     */
    public OpeningRating() {

    }

    public OpeningRating(long timestamp, double score) {
        this.timestamp = timestamp;
        this.score = score;
    }
}
