/*
 * Looks up one user through the remote getUserByID method; the ID is fixed at construction and
 * sent on every execute.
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
 * Class for the getUserByID API method.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 * @see com.quadetia.android.lib.api.cowbell.methods.InitiateSession
 *
 */
public class GetUserByID implements APIMethod<JSONObject> {

    private final long userId;

    public GetUserByID(long userId) {
        this.userId = userId;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        // The key is spelled userID while the field is userId; the server sees only the key, so
        // new GetUserByID(42) sends {"userID":42}.
        args.put("userID", userId);
        JSONObject response = client.callRemoteMethod("getUserByID", args, false);
        return response;
    }
}
