package com.galdazo.openingmanager.editor;

/**
 * One opening as the lists show it. Null lastTrained and null score both mean the opening has no
 * training results. Equality uses id alone, so selection sets hold each opening once.
 */
public class OpeningRecord {
    public long id;
    public String name;
    public Long lastTrained;
    public Double score;

    public OpeningRecord(long id, String name, Long lastTrained, Double score) {
        this.id = id;
        this.name = name;
        this.lastTrained = lastTrained;
        this.score = score;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof OpeningRecord)) return false;
        return this.id == ((OpeningRecord) other).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
