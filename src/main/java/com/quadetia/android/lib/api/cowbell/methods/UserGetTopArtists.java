/*
 * Sends userGetTopArtists with userID and page through the given client and returns its reply; it
 * builds the same two arguments as UserGetRecentListens under another method name.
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
 * Class for the userGetTopArtists API method: one page of the artists a user plays most.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 * @see com.quadetia.android.lib.api.cowbell.methods.InitiateSession
 *
 */
public class UserGetTopArtists implements APIMethod<JSONObject> {

    private final long userId;
    private final int page;

    public UserGetTopArtists(long userId, int page) {
        this.userId = userId;
        this.page = page;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("userID", userId);
        args.put("page", page);
        // As in the other Cowbell methods, false selects HTTP, and a CowbellClient throws any
        // fault in the reply as FaultCode.
        JSONObject response = client.callRemoteMethod("userGetTopArtists", args, false);
        return response;
    }
}
