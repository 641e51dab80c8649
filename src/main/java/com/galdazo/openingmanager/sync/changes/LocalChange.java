/*
 * Marks a local opening, by local row id, that a pull deletes locally.
 */
package com.galdazo.openingmanager.sync.changes;

import com.galdazo.openingmanager.sync.SyncItem;

public class LocalChange implements SyncItem {

    public long localId;

    public LocalChange(long localId) {
        this.localId = localId;
    }
}
