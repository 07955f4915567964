/*
 * Fetches one page of popular songs from the remote popularGetSongs method and builds them into
 * the caller's song type with the supplied factory.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPopularSongs<T extends LibSong> implements APIMethod<List<T>>{

    private final ModelFactory<T> songFactory;

    public GetPopularSongs(ModelFactory<T> songFactory) {
        this.songFactory = songFactory;
    }

    @Override
    public List<T> execute(Context context, long mobileId,
            String sessionId) throws JSONException, IOException, FaultCode {

        JSONObject args = new JSONObject();
        // Only page 1, with a limit of 100, is requested; no further pages are fetched, unlike the
        // paging loop in GetPlaylistSongs.
        args.put("limit", 100);
        args.put("page", 1);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        JSONObject serviceResponse = factory.getQuadetiaClient(
                context).callRemoteMethod("popularGetSongs",
                        sessionId, args, false);

        JSONObject response = serviceResponse.getJSONObject("result");

        JSONArray jsonSongs = response.getJSONArray("songs");

        return songFactory.buildAll(jsonSongs);
    }
}
