/*
 * Builds a getFavorites request for one user ID and returns the client's JSON reply; the user ID
 * is fixed at construction, so each instance always queries the same user.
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
 * Class for the GetFavorites API method.
 *
 */
public class GetFavorites implements APIMethod<JSONObject> {

    private final long userID;
    private final String what;

    public GetFavorites(long userID) {
        //it seems that we only support Songs for the moment
        what = "Songs";
        this.userID = userID;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("userID", userID);
        // The ofWhat argument is the literal Songs on every call, so only that kind can be
        // requested through this class.
        args.put("ofWhat", "Songs");
        JSONObject response = client.callRemoteMethod("getFavorites", args, false);
        return response;
    }
}
