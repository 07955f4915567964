/*
 * Replaces a playlist's contents with the given song ids, in list order, through
 * "playlistReplace", and returns the server's playlistsModifiedTime. The list is kept by reference
 * and read only when execute runs.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacePlaylist implements APIMethod<Integer> {

    private final long playlistId;
    private final List<Long> songIds;

    public ReplacePlaylist(long playlistId, List<Long> songIds) {
        this.playlistId = playlistId;
        this.songIds = songIds;
    }

    public Integer execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject argsObj = new JSONObject();
        argsObj.put("playlistID", playlistId);
        JSONArray songIdsJsonArr = new JSONArray();
        // Each element is unboxed, so a null entry throws NullPointerException; an empty list
        // sends an empty array.
        for (long songId : songIds) {
            songIdsJsonArr.put(songId);
        }
        argsObj.put("songIDs", songIdsJsonArr);

        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        JSONObject quadetiaResult = quadetiaClient.callRemoteMethod("playlistReplace", sessionId, argsObj, false);
        // A response without playlistsModifiedTime throws JSONException.
        return quadetiaResult.getJSONObject("result").getInt("playlistsModifiedTime");
    }
}
