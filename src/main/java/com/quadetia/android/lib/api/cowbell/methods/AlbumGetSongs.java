/*
 * Fetches one page of an album's songs: execute packs the album id and page number into the
 * arguments of albumGetSongs and returns whatever the client returns, unchanged.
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
 * Class for the albumGetSongs API method: one page of an album's songs.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 * @see com.quadetia.android.lib.api.cowbell.methods.InitiateSession
 *
 */
public class AlbumGetSongs implements APIMethod<JSONObject> {

    private final long albumId;
    private final int page;

    public AlbumGetSongs(long albumId, int page) {
        this.albumId = albumId;
        this.page = page;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("albumID", albumId);
        args.put("page", page);
        // Sent over plain HTTP. The Context is not used, and the session and token come from the
        // client itself, not from this class.
        JSONObject response = client.callRemoteMethod("albumGetSongs", args, false);
        return response;
    }
}
