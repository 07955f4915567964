/*
 * Retrieves one page of a playlist's songs through playlistGetSongs, passing the playlist id and
 * page and returning the client's reply without reading it.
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
 * Class for the playlistGetSongs API method: one page of a playlist's songs.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 * @see com.quadetia.android.lib.api.cowbell.methods.InitiateSession
 *
 */
public class PlaylistGetSongs implements APIMethod<JSONObject> {

    private final long playlistId;
    private final int page;

    public PlaylistGetSongs(long playlistId, int page) {
        this.playlistId = playlistId;
        this.page = page;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("playlistID", playlistId);
        args.put("page", page);
        // The long id goes into the JSON as a number; the call is plain HTTP and uses the session
        // and token the client already holds.
        JSONObject response = client.callRemoteMethod("playlistGetSongs", args, false);
        return response;
    }
}
