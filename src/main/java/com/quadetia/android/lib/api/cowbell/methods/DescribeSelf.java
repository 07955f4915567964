/*
 * Calls the remote describeSelf method with no arguments and returns the client's JSON reply
 * unchanged; FaultCode, JSONException and IOException from the client pass straight through to the
 * caller.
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
 * Class for the DescribeSelf API method.
 *
 */
public class DescribeSelf implements APIMethod<JSONObject> {

    @Override
    public JSONObject execute(Context context, QuadetiaClient client)
        throws FaultCode, JSONException, IOException {
        JSONObject response = client.callRemoteMethod("describeSelf", null, false);
        return response;
    }
}
