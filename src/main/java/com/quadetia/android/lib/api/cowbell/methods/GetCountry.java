/*
 * Calls the remote getCurrentCountry method with no arguments and returns the client's JSON reply
 * unchanged, passing false as the client's third flag.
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
 * Class for the getCountry API method.
 *
 */
public class GetCountry implements APIMethod<JSONObject> {

    /* (non-Javadoc)
     * @see com.quadetia.android.lib.api.APIMethod#execute(android.content.Context, com.quadetia.android.lib.api.QuadetiaClient)
     */
    @Override
    public JSONObject execute(Context context, QuadetiaClient client)
            throws JSONException, IOException, FaultCode {
        // The remote method name differs from the class name, so look for getCurrentCountry, not
        // getCountry, when matching this call to the server.
        JSONObject response = client.callRemoteMethod("getCurrentCountry", null, false);
        return response;
    }
}
