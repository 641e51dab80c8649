/*
 * Sync status of a local opening, and the key pushChanges uses to choose it.
 */
package com.galdazo.openingmanager.sync;

public enum SyncState {

    SYNCED,
    ADDED,
    MODIFIED,
    DELETED

}
