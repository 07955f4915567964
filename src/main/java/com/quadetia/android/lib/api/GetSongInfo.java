/*
 * Fetches details for one song id through songAbout and converts result.song into T with the
 * supplied ModelFactory. Only songID is sent; mobileId is not used.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetSongInfo<T extends LibSong> implements APIMethod<T> {

	private final Long songId;
        private final ModelFactory<T> songFactory;
	
	public GetSongInfo(final Long songId, final ModelFactory<T>songFactory) {
		this.songId = songId;
                this.songFactory = songFactory;
	}

	@Override
	public T execute(Context context, long mobileId, String sessionID) throws FaultCode, JSONException, IOException {
		JSONObject args = new JSONObject();
		// songId is a boxed Long, so put(String, Object) is chosen. In org.json a null value
		// removes the key, so a null id sends no songID at all.
		args.put("songID", songId);
		QuadetiaClientFactory factory = new QuadetiaClientFactory();
		JSONObject result = factory
				.getQuadetiaClient(context)
				.callRemoteMethod("songAbout", sessionID, args, false)
				.getJSONObject("result");
		return songFactory.build(result.getJSONObject("song"));
	}
}
