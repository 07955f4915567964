/*
 * Requests one page of an artist's songs by sending artistGetSongs with the artist id and page
 * through the given client, and hands back its reply as is.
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
 * Class for the artistGetSongs API method: one page of an artist's songs.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 * @see com.quadetia.android.lib.api.cowbell.methods.InitiateSession
 *
 */
public class ArtistGetSongs implements APIMethod<JSONObject> {

    private final long artistId;
    private final int page;

    public ArtistGetSongs(long artistId, int page) {
        this.artistId = artistId;
        this.page = page;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("artistID", artistId);
        args.put("page", page);
        // No paging logic here: the caller picks the page, and a fault raised by the client, such
        // as FaultCode, passes straight through.
        JSONObject response = client.callRemoteMethod("artistGetSongs", args, false);
        return response;
    }
}
