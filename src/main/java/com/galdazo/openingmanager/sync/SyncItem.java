/*
 * Marker type for the change items that a version diff yields during a pull.
 */
package com.galdazo.openingmanager.sync;

public interface SyncItem {
}
