/*
 * One training result: a score with its time stamp.
 */
package com.galdazo.openingmanager.client.model;

public class TrainingPerformance {
    public double score; public long timeStamp;
}
