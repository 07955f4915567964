/*
 * Sends the uuid given at construction to the remote initiateSession method and returns the
 * client's JSON reply unchanged.
 */
package com.quadetia.android.lib.api.cowbell.methods;

import android.content.Context;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the initiateSession API method.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 *
 */
public class InitiateSession implements APIMethod<JSONObject> {

    private final String uuid;

    public InitiateSession(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        // A null uuid makes JSONObject.put remove the key, so the request then carries no uuid
        // argument at all.
        args.put("uuid", uuid);
        JSONObject response = client.callRemoteMethod("initiateSession", args, false);
        return response;
    }
}
