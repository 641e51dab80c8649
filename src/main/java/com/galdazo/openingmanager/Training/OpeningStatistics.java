/*
 * Holds one training summary as three parallel arrays whose shared length is fixed at
 * construction; index i of each array belongs to the same opening and is filled by setEntry.
 */
package com.galdazo.openingmanager.Training;

import java.io.Serializable;

public class OpeningStatistics implements Serializable {
    public String[] names;
    public double[] baseRatios;
    public double[] currentRatios;

    public OpeningStatistics(int entries) {
        names = new String[entries];
        baseRatios = new double[entries];
        currentRatios = new double[entries];
    }

    public void setEntry(int i, String name, double baseRatio, double currentRatio) {
        names[i] = name;
        baseRatios[i] = baseRatio;
        currentRatios[i] = currentRatio;
    }
}
