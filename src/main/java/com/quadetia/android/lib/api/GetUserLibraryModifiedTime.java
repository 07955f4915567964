/*
 * Fetches a user's library modification info through userGetLibraryModifiedTime. It returns the
 * raw result object, leaving the caller to read the timestamp fields.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserLibraryModifiedTime implements APIMethod<JSONObject> {

    private final long userId;

    public GetUserLibraryModifiedTime(long userId) {
        this.userId = userId;
    }

    @Override
    public JSONObject execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        // userID is the only parameter. mobileId is ignored, and a server fault arrives as
        // FaultCode rather than as a result object.
        args.put("userID", userId);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject result = factory
            .getQuadetiaClient(context)
            .callRemoteMethod("userGetLibraryModifiedTime", sessionId, args, false)
            .getJSONObject("result");
        return result;
    }

}
