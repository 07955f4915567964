/*
 * Fetches a user's subscribed playlists through userGetSubscribedPlaylists and returns
 * result.playlists as a plain JSONArray.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch metadata on subscribed playlists for the specified user
 */
public class GetSubscribedPlaylists implements APIMethod<JSONArray> {

    private final long userId;

    public GetSubscribedPlaylists(long userId) {
        this.userId = userId;
    }

    @Override
    public JSONArray execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        // Only userID is sent. useHttps is false, but the shared client switches to HTTPS whenever
        // sessionId is non-empty, so signed-in calls still go over HTTPS.
        args.put("userID", userId);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        return factory
        .getQuadetiaClient(context)
        .callRemoteMethod("userGetSubscribedPlaylists",
                          sessionId, args, false).getJSONObject("result")
        .getJSONArray("playlists");
    }

}
