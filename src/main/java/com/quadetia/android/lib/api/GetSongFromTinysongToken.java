/*
 * Turns a short-link token into a song model. execute puts the token in the arguments and calls
 * tinysongGetSongFromToken through the shared client. It then takes the object at result.song and
 * passes it to the injected ModelFactory, so the caller chooses the concrete LibSong type T.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSongFromTinysongToken<T extends LibSong> implements APIMethod<T> {

    private final String token;
    private final ModelFactory<T> songFactory;

    public GetSongFromTinysongToken(final String token, final ModelFactory<T>songFactory) {
	this.token = token;
        this.songFactory = songFactory;
    }

    @Override
    public T execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("token", token);
        // QuadetiaClientFactory keeps one static client, so a new factory here still returns the
        // same shared client. A missing result or song key throws JSONException before the factory
        // runs.
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject response = factory
		.getQuadetiaClient(context)
		.callRemoteMethod("tinysongGetSongFromToken", sessionId, args, false)
		.getJSONObject("result")
		.getJSONObject("song");
        return songFactory.build(response);
    }

}
