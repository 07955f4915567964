/*
 * Calls playlistAddSong with a playlist ID and a song ID and returns the result object from the
 * response.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a single song to the user's playlist.
 */
public class AppendSongToPlaylist implements APIMethod<JSONObject> {
    private final long playlistId;
    private final long songId;
    
    public AppendSongToPlaylist(final long playlistId, final long songId) {
        this.playlistId = playlistId;
        this.songId = songId;
    }
    
    @Override
    public JSONObject execute(Context ctx, long mobileId, String sessionId) throws FaultCode,
            JSONException, IOException {
        final JSONObject args = new JSONObject();
        args.put("playlistID", playlistId);
        args.put("songID", songId);
        // Position is always sent as 0, because the constructor takes no position to pass.
        args.put("position", 0);
        
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // getJSONObject throws JSONException when the response has no result object, so the caller
        // never gets null back.
        return gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("playlistAddSong", sessionId, args, false).getJSONObject("result");
    }
}
