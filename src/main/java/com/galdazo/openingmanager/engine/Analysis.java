/*
 * Holds up to four engine lines, one per MultiPV slot; each slot write is serialized on a private
 * lock.
 */
package com.galdazo.openingmanager.engine;

public class Analysis {
    public enum ScoreType{
        CP, MATE
    }

    private Object lock = new Object();

    public EngineLine[] lines = new EngineLine[4];

    public void setLine(int n, EngineLine newLine) {
        synchronized (lock) {
            lines[n] = newLine;
        }
    }
}
