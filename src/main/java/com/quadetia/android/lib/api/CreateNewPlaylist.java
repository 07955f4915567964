/*
 * Creates a playlist through playlistCreateUnique from a name and a list of song IDs, and returns
 * the result object from the response.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a new, uniquely named playlist with the specified songs in the user's account.
 */
public class CreateNewPlaylist implements APIMethod<JSONObject> {
    private final String name;
    private final List<Long> songs;
    
    public CreateNewPlaylist(String name, List<Long> songs) {
        this.name = name;
        this.songs = songs;
    }
    
    @Override
    public JSONObject execute(Context ctx, long mobileId, String sessionId) throws FaultCode,
            JSONException, IOException {
        final JSONObject args = new JSONObject();
        args.put("name", name);
        final JSONArray songIds = new JSONArray();
        // Each Long is unboxed here, so a null element throws NullPointerException, while an empty
        // list sends an empty songIDs array.
        for (long songId: songs)
            songIds.put(songId);
        args.put("songIDs", songIds);
        
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // optJSONObject returns null instead of throwing when result is missing or not an object,
        // so callers of this method must handle a null return.
        return gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("playlistCreateUnique", sessionId, args, false)
            .optJSONObject("result");
    }

}
