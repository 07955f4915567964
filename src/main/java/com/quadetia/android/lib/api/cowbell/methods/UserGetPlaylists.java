/*
 * Builds a userGetPlaylists request from a user ID and an optional result limit, both fixed at
 * construction, and returns the client's JSON reply.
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
 * Class for the userGetPlaylists API method.
 *
 */
public class UserGetPlaylists implements APIMethod<JSONObject> {

    private final long userID;
    private final int limit;

    public UserGetPlaylists(long userID, int limit) {
        this.userID = userID;
        this.limit = limit;
    }

    /* (non-Javadoc)
     * @see com.quadetia.android.lib.api.APIMethod#execute(android.content.Context, com.quadetia.android.lib.api.QuadetiaClient)
     */
    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws JSONException,
            IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("userID", userID);
        // a limit of 0 means no limit is sent
        if (limit != 0) {
            args.put("limit", limit);
        }
        // True is passed as the client's third flag here, as in GetCommunicationToken.
        JSONObject response = client.callRemoteMethod("userGetPlaylists", args, true);
        return response;
    }

}
