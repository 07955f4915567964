/*
 * Sends vote data for a station, named by a backup ID, to putBackedUpStationVotes and returns the
 * success flag read from the response's result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupStationVotes implements APIMethod<Boolean>{

    private final String backupId;
    private final JSONObject votes;
    
    public BackupStationVotes(final String backupId, final JSONObject votes) {
        this.backupId = backupId;
        this.votes = votes;
    }
    
    @Override
    public Boolean execute(Context ctx, long mobileId, String sessionId) throws JSONException,
            IOException, FaultCode {
        final JSONObject args = new JSONObject();
        args.put("backupID", backupId);
        args.put("votes", votes);

        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // If result or success is missing, JSONException is thrown, so a false return only means
        // the server sent false.
        final boolean success = gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("putBackedUpStationVotes", sessionId, args, false)
            .getJSONObject("result").getBoolean("success");

        return success;
    }
}
