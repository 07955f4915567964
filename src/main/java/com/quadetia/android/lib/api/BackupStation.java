/*
 * Backs up one station by sending caller-built arguments plus the mobile ID to backupStation, and
 * returns the backupID string from the result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupStation implements APIMethod<String>{

    private final JSONObject args;
    
    public BackupStation(final JSONObject args) {
        this.args = args;
    }
    
    @Override
    public String execute(Context ctx, long mobileId, String sessionId) throws JSONException,
            IOException, FaultCode {
        // This writes mobileID into the caller's own JSONObject, so the caller sees that key
        // added, and each later execute overwrites it.
        args.put("mobileID", mobileId);
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        final String backupId = gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("backupStation", sessionId, args, false).getJSONObject("result")
            .getString("backupID");

        return backupId;
    }

}
