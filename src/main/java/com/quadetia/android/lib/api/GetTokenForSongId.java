/*
 * Fetches the token string for a song id through quadetiaGetTokenForSongID, sending the country
 * from environment info, and returns result.token.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch a token for the specified song
 */
public class GetTokenForSongId implements APIMethod<String> {

    private final long songId;

    public GetTokenForSongId(long songId) {
        this.songId = songId;
    }

    @Override
    public String execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        // The song id and the current country are the only parameters. getString throws
        // JSONException if token is absent, and coerces a non-string value to text.
        args.put("songID", songId);
        args.put("country", APIRequestHandler.getEnvVarsInfo(context).country);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        return factory
        .getQuadetiaClient(context)
        .callRemoteMethod("quadetiaGetTokenForSongID",
                          sessionId, args, false)
        .getJSONObject("result")
        .getString("token");
    }

}
