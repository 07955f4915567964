/*
 * Deletes a playlist by ID through playlistDelete and returns the playlistsModifiedTime value read
 * from the response's result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeletePlaylist implements APIMethod<Integer> {
    
    private final long playlistId;
    
    public DeletePlaylist(final long playlistId) {
        this.playlistId = playlistId;
    }
    
    @Override
    public Integer execute(Context ctx, long mobileId, String sessionId) throws FaultCode,
            JSONException, IOException {
        final JSONObject args = new JSONObject();
        args.put("playlistID", playlistId);
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // getInt throws JSONException if result or playlistsModifiedTime is missing or not
        // numeric.
        return gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("playlistDelete", sessionId, args, false).getJSONObject("result")
            .getInt("playlistsModifiedTime");
    }
}
