/*
 * Sends a whole array of stations to backupAllStations along with the mobile ID and returns the
 * stations array found under result in the response.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupAllStations implements APIMethod<JSONArray>{

    private final JSONArray stations;
    
    public BackupAllStations(final JSONArray stations) {
        this.stations = stations;
    }
    
    @Override
    public JSONArray execute(Context ctx, long mobileId, String sessionId) throws FaultCode,
            JSONException, IOException {
        final JSONObject args = new JSONObject();
        // mobileId is the value passed into execute, not a field of this object.
        args.put("mobileID", mobileId);
        args.put("stations", stations);

        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        // A response missing result or its stations array throws JSONException.
        final JSONArray allStations = gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("backupAllStations", sessionId, args, false).getJSONObject("result")
            .getJSONArray("stations");

        return allStations;
    }
}
