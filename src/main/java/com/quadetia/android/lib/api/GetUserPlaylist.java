/*
 * Fetches a user's playlists through userGetPlaylistsEx. It returns the playlists array together
 * with the integer modified stamp in a Result, so callers can compare the stamp with a cached
 * copy.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch user playlists
 */
public class GetUserPlaylist implements APIMethod<GetUserPlaylist.Result> {

    /**
     * Immutable pair of the playlist array and its modified stamp. The package-private constructor
     * means only this package builds it.
     */
    public static class Result {
        public final JSONArray playlists;
        public final int modifiedTime;

        Result(JSONArray playlists, int modifiedTime) {
            this.playlists = playlists;
            this.modifiedTime = modifiedTime;
        }
    }

    private final long userId;

    public GetUserPlaylist(long userId) {
    	this.userId = userId;
    }

    @Override
    public Result execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
    	JSONObject args = new JSONObject();
    	args.put("userID", userId);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject res = factory
		.getQuadetiaClient(context)
		.callRemoteMethod("userGetPlaylistsEx", sessionId, args, false)
		.getJSONObject("result");
        // Both fields are required: a missing playlists array or modified value throws
        // JSONException and no Result is returned.
        return new Result(res.getJSONArray("playlists"), res.getInt("modified"));
    }
}
