/*
 * Sends seed data for a station, named by a backup ID, to putBackedUpStationSeeds and returns the
 * success flag read from the response's result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupStationSeeds implements APIMethod<Boolean> {

    private final String backupId;
    private final JSONArray seeds;
    
    public BackupStationSeeds(final String backupId, final JSONArray seeds) {
        this.backupId = backupId;
        this.seeds = seeds;
    }
    
    @Override
    public Boolean execute(Context ctx, long mobileId, String sessionId) throws JSONException,
            IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("backupID", backupId);
        args.put("seeds", seeds);
        
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // If result or success is missing, getJSONObject or getBoolean throws JSONException, so a
        // false return only means the server sent false.
        final boolean success = gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("putBackedUpStationSeeds", sessionId, args, false)
            .getJSONObject("result").getBoolean("success");

        return success;
    }
}
