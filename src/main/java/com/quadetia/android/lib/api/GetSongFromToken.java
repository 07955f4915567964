/*
 * Looks up a song by token through getSongFromToken and builds the object at result.song into T
 * with the caller's ModelFactory. Unlike the short-link variant, it also sends the country from
 * APIRequestHandler's environment info.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSongFromToken<T extends LibSong> implements APIMethod<T> {

    private final String token;
    private final ModelFactory<T> songFactory;

    public GetSongFromToken(final String token, final ModelFactory<T>songFactory) {
	this.token = token;
        this.songFactory = songFactory;
    }

    @Override
    public T execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("token", token);
        // The country is read on each execute rather than captured in the constructor, so a change
        // in environment info applies to the next call.
        args.put("country", APIRequestHandler.getEnvVarsInfo(context).country);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject response = factory
		.getQuadetiaClient(context)
		.callRemoteMethod("getSongFromToken",
				  sessionId, args, false)
		.getJSONObject("result")
		.getJSONObject("song");
        return songFactory.build(response);
    }

}
