/*
 * Reports a finished song by sending the song id, stream key and stream server id to
 * "songMarkComplete" under the given session. It returns the success flag from the response's
 * result object; mobileId is not sent.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkSongComplete implements APIMethod<Boolean> {

    private final long songId;
    private final String streamKey;
    private final int streamServerId;

    public MarkSongComplete(long songId, String streamKey, int streamServerId) {
        this.songId = songId;
        this.streamKey = streamKey;
        this.streamServerId = streamServerId;
    }
    
    public Boolean execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        final JSONObject argsObj = new JSONObject();
        argsObj.put("songID", songId);
        argsObj.put("streamKey", streamKey);
        argsObj.put("streamServerID", streamServerId);
        
        final QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        final QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        final JSONObject quadetiaResult = quadetiaClient.callRemoteMethod("songMarkComplete", sessionId, argsObj, false);
        
        // A response without "result" throws JSONException, while a missing "success" inside it
        // gives false.
        return quadetiaResult.getJSONObject("result").optBoolean("success");
    }
}
