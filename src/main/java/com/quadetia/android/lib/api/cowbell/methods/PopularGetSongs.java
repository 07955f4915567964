/*
 * Calls the remote popularGetSongs method with no arguments and returns the client's JSON reply
 * unchanged; the class has no fields, so every instance sends an identical request.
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
 * Class for the popularGetSongs API method.
 *
 */
public class PopularGetSongs implements APIMethod<JSONObject> {

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject response = client.callRemoteMethod("popularGetSongs", null, false);
        return response;
    }
}
