/*
 * Sends one song ID to the songFavorite remote method and returns null, because the call yields no
 * value for the caller; it uses the execute form that takes a mobile ID and a session ID.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks the given song as the user's favorite.
 */
public class AddFavoriteSong implements APIMethod<Void> {

    private final long songId;
    
    public AddFavoriteSong(long songId) {
        this.songId = songId;
    }
    
    @Override
    public Void execute(Context ctx, long mobileId, String sessionId) throws JSONException,
            IOException, FaultCode {
        final JSONObject args = new JSONObject();
        args.put("songID", songId);
        
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // The response is ignored, so only an exception thrown out of execute tells the caller the
        // request failed.
        gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("songFavorite", sessionId, args, false);

        return null;
    }

}
