/*
 * Looks up one playlist by its id: execute sends getPlaylistByID with playlistID as its only
 * argument and returns the reply.
 */
package com.quadetia.android.lib.api.cowbell.methods;

import android.content.Context;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the getPlaylistByID API method.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 * @see com.quadetia.android.lib.api.cowbell.methods.InitiateSession
 *
 */
public class GetPlaylistByID implements APIMethod<JSONObject> {

    private final long playlistId;

    public GetPlaylistByID(long playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("playlistID", playlistId);
        // Unlike the song-listing methods there is no page argument; the call goes over plain HTTP
        // and the Context is unused.
        JSONObject response = client.callRemoteMethod("getPlaylistByID", args, false);
        return response;
    }
}
