/*
 * Holds one opening's id, name, move id and selected flag, all set by the constructor.
 */
package com.galdazo.openingmanager.CreateOpening;

public class OpeningEntry {
    long id;
    long moveId;
    String name;
    boolean selected;

    public OpeningEntry(long id, String name, long moveId, boolean selected) {
        this.id = id;
        this.moveId = moveId;
        this.name = name;
        this.selected = selected;
    }
}
