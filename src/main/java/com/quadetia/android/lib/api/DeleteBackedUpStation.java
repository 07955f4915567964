/*
 * Asks removeBackedUpStation to remove the backup with the given backup ID and returns the success
 * flag from the response's result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteBackedUpStation implements APIMethod<Boolean> {

    private final String backupId;
    
    public DeleteBackedUpStation(final String backupId) {
        this.backupId = backupId;
    }
    
    @Override
    public Boolean execute(Context ctx, long mobileId, String sessionId) throws JSONException,
            IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("backupID", backupId);
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // A missing result or success key throws JSONException instead of giving false.
        boolean success = gcf.getQuadetiaClient(ctx).callRemoteMethod("removeBackedUpStation",
                sessionId, args, false).getJSONObject("result").getBoolean("success");

        return success;
    }

}
