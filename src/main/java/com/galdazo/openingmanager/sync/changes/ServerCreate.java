package com.galdazo.openingmanager.sync.changes;

import com.galdazo.openingmanager.sync.SyncItem;

/**
 * Opening added on the server, fetched by its server id and stored as new.
 */
public class ServerCreate implements SyncItem {

    public String openingId;

    public ServerCreate(String openingId) {
        this.openingId = openingId;
    }

}
