/*
 * Queries the remote quadetiaGetMobileStatusEx method for the given mobile ID and returns the
 * whole response object, leaving callers to unpack it.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMobileStatus implements APIMethod<JSONObject> {

        @Override
        public JSONObject execute(Context context, long mobileId, String sessionId)
                throws JSONException, IOException, FaultCode {
            JSONObject args = new JSONObject();
            args.put("mobileID", mobileId);

            QuadetiaClientFactory factory = new QuadetiaClientFactory();
            QuadetiaClient client = factory.getQuadetiaClient(context);

            JSONObject serviceResponse = client.callRemoteMethod("quadetiaGetMobileStatusEx",
                                                                 sessionId, args, false);

            // No result member is extracted, unlike the other requests, so a response without one
            // still returns without a JSONException.
            return serviceResponse;
        }
}
