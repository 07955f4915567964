/*
 * Calls the remote getSubscribedPlaylistsBroadcasts method with no arguments and returns the JSON
 * reply unchanged; unlike the argument-free DescribeSelf and PopularGetSongs calls, it passes true
 * as the client's third flag.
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
 * Class for the getSubscribedPlaylistsBroadcasts API method.
 *
 */
public class GetSubscribedPlaylistsBroadcasts implements APIMethod<JSONObject> {

    @Override
    public JSONObject execute(Context context, QuadetiaClient client)
        throws JSONException, IOException, FaultCode {
        JSONObject response = client.callRemoteMethod("getSubscribedPlaylistsBroadcasts", null, true);
        return response;
    }

}
