/*
 * Fetches songs a user has favorited through userGetFavoriteSongs. It returns the whole result
 * object unparsed, leaving the caller to pick out the song list and any other fields.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch songs favorited by the user
 */

public class GetUserFavoriteSongs implements APIMethod<JSONObject> {

    private final long userId;

    public GetUserFavoriteSongs(long userId) {
        this.userId = userId;
    }

    @Override
    public JSONObject execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("userID", userId);
        // The limit is fixed at 1000 and no page argument is sent, so callers cannot ask this
        // class for entries past that limit.
        args.put("limit", 1000);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject result = factory
            .getQuadetiaClient(context)
            .callRemoteMethod("userGetFavoriteSongs", sessionId, args, false)
            .getJSONObject("result");
        return result;
    }

}
