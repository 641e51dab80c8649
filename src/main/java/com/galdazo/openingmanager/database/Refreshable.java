/*
 * Declares a single no-argument refresh method for implementers to supply.
 */
package com.galdazo.openingmanager.database;

public interface Refreshable {
    void refresh();
}
