package com.galdazo.openingmanager.sync.changes;

import com.galdazo.openingmanager.sync.SyncItem;

/**
 * Opening changed on the server, refetched by its server id.
 */
public class ServerUpdate implements SyncItem {

    public String openingId;

    public ServerUpdate(String openingId) {
        this.openingId = openingId;
    }

}
