/*
 * Stores query responses on disk as JSON, keyed by the position string, through a DiskCache opened
 * in the app's cache directory, and serves them through a lazily created singleton. If the cache
 * fails to open, cache stays null; every lookup then returns null and every store does nothing. An
 * IOException or malformed JSON on a read also returns null, which callers see as a cache miss.
 * Write failures are ignored.
 */
package com.galdazo.openingmanager.AllOpenings.knight;

import com.galdazo.openingmanager.App;
import com.galdazo.openingmanager.lichess.response.PositionQueryResponse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class PositionCache {

    private static Gson gson;
    private static PositionCache instance;
    private DiskCache cache;

    private PositionCache() {
        try {
            cache = DiskCache.open(App.appContext.getCacheDir(), 0, 20_000_000L);
        } catch (IOException e) {
            cache = null;
        }
    }

    private static Gson getGson() {
        if(gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static PositionCache getInstance() {
        if(instance == null) {
            instance = new PositionCache();
        }
        return instance;
    }

    public PositionQueryResponse getCachedResponse(String position) {
        if(cache == null) {
            return null;
        }
        PositionQueryResponse response = null;
        try {
            DiskCache.DiskCacheSnapshot snapshot = cache.get(position);
            // An absent snapshot or string leaves response null, which is the same result as a
            // miss.
            if (snapshot != null && snapshot.getString() != null) {
                response = getGson().fromJson(snapshot.getString(), PositionQueryResponse.class);
            }
        } catch (IOException | JsonSyntaxException e) {
            // Cache not available
        }

        return response;
    }

    public void putCachedResponse(String position, PositionQueryResponse response) {
        if(cache == null) {
            return;
        }
        try {
            // The response is turned into JSON with the same shared Gson that getCachedResponse
            // uses to read it back.
            String json = getGson().toJson(response);
            cache.put(position, json);
        } catch (IOException e) {
            // Cache not available
        }
    }
}
