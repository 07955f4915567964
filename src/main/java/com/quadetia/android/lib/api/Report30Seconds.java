/*
 * Tells the server that a stream played past 30 seconds by calling
 * "songMarkStreamKeyOver30Seconds". It sends the song id, stream key and stream server id, plus
 * the mobile id, which the complete and downloaded reports don't send. The response is discarded
 * and null is returned.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Report30Seconds implements APIMethod<Void> {

    private final long songId;
    private final String streamKey;
    private final int streamServerId;

    public Report30Seconds(long songId, String streamKey, int streamServerId) {
        this.songId = songId;
        this.streamKey = streamKey;
        this.streamServerId = streamServerId;
    }
    
    public Void execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject argsObj = new JSONObject();
        argsObj.put("songID", songId);
        argsObj.put("streamKey", streamKey);
        argsObj.put("streamServerID", streamServerId);
        argsObj.put("mobileID", mobileId);

        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        quadetiaClient.callRemoteMethod("songMarkStreamKeyOver30Seconds", sessionId, argsObj, false);
        return null;
    }
}
