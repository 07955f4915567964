/*
 * Deletes a backed-up station by its id through "removeBackedUpStation" and returns the success
 * flag. Unlike the song reporting calls, a missing "success" field throws JSONException instead of
 * giving false.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveBackedUpStation implements APIMethod<Boolean> {

    private final String backupId;

    public RemoveBackedUpStation(String backupId) {
        this.backupId = backupId;
    }

    @Override
    public Boolean execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject argsObj = new JSONObject();
        argsObj.put("backupID", backupId);
        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        JSONObject quadetiaResult = quadetiaClient.callRemoteMethod("removeBackedUpStation", sessionId, argsObj, false);
        return quadetiaResult.getJSONObject("result").getBoolean("success");
    }

}
