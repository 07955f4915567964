/*
 * Fetches metadata for several songs in one songsGetInfo request and returns the raw result.songs
 * array without building models.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSongsInfo implements APIMethod<JSONArray> {

	private final List<Long> songIds;
	
	public GetSongsInfo(final List<Long> songIds) {
		this.songIds = songIds;
	}

	@Override
	public JSONArray execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
		// Ids are copied into the JSONArray in list order. An empty list sends an empty array, and
		// a null list throws NullPointerException at the loop, before any request.
		JSONArray ids = new JSONArray();
		for (Long songId : songIds) {
			ids.put(songId);
		}
		JSONObject args = new JSONObject();
		args.put("songIDs", ids);
		QuadetiaClientFactory factory = new QuadetiaClientFactory();
		return factory
			.getQuadetiaClient(context)
			.callRemoteMethod("songsGetInfo", sessionId, args, false)
			.getJSONObject("result")
			.getJSONArray("songs");
	}

}
