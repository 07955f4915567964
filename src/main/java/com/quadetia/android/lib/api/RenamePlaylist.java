/*
 * Renames a playlist through "playlist.rename" and returns the server's playlistsModifiedTime as
 * an int; a response lacking that field throws JSONException.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RenamePlaylist implements APIMethod<Integer> {

    private final long playlistId;
    private final String name;

    public RenamePlaylist(long playlistId, String name) {
        this.playlistId = playlistId;
        this.name = name;
    }

    public Integer execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject argsObj = new JSONObject();
        argsObj.put("playlistID", playlistId);
        argsObj.put("name", name);

        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        JSONObject quadetiaResult = quadetiaClient.callRemoteMethod("playlist.rename", sessionId, argsObj, false);
        return quadetiaResult.getJSONObject("result").getInt("playlistsModifiedTime");
    }
}
