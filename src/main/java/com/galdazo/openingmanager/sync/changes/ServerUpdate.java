/*
 * Marks an opening changed on the server, to be fetched by server id and replaced locally.
 */
package com.galdazo.openingmanager.sync.changes;

import com.galdazo.openingmanager.sync.SyncItem;

public class ServerUpdate implements SyncItem {

    public String openingId;

    public ServerUpdate(long localId, String openingId) {
        this.openingId = openingId;
    }

}
