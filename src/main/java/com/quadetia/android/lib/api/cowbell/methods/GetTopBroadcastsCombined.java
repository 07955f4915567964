/*
 * Calls the remote getTopBroadcastsCombinedEx method with no arguments and returns the client's
 * JSON reply unchanged.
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
 * Class for the getTopBroadcastsCombined API method.
 *
 */
public class GetTopBroadcastsCombined implements APIMethod<JSONObject> {

    /* (non-Javadoc)
     * @see com.quadetia.android.lib.api.APIMethod#execute(android.content.Context, com.quadetia.android.lib.api.QuadetiaClient)
     */
    @Override
    public JSONObject execute(Context context, QuadetiaClient client)
            throws FaultCode, JSONException, IOException {
        // The remote name carries an Ex suffix that the class name lacks; keep both in mind when
        // matching client calls to server methods.
        JSONObject response = client.callRemoteMethod("getTopBroadcastsCombinedEx", null, false);
        return response;
    }
}
