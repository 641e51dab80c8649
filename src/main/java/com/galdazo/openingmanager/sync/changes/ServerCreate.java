package com.galdazo.openingmanager.sync.changes;

import com.galdazo.openingmanager.sync.SyncItem;

/**
 * Server opening to fetch by id and store with replaceOpening.
 */
public class ServerCreate implements SyncItem {

    public String openingId;

    public ServerCreate(long localId, String openingId) {
        this.openingId = openingId;
    }

}
