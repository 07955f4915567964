/*
 * Subscribes to a playlist by ID through the remote playlistSubscribeUser method using the given
 * session. It returns the server's success flag.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeToPlaylist implements APIMethod<Boolean> {
    private final long playlistId;

    public SubscribeToPlaylist(long playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public Boolean execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException,
            IOException {
        JSONObject args = new JSONObject();
        args.put("playlistID", playlistId);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        JSONObject response = factory.getQuadetiaClient(context).callRemoteMethod("playlistSubscribeUser",
                sessionId, args, false).getJSONObject("result");

        // A missing success key counts as false, but a missing result object still throws
        // JSONException.
        return response.optBoolean("success", false);
    }

}
