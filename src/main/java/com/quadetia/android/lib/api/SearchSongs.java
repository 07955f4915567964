/*
 * Searches songs by query through the remote searchSongsUnfiltered method. The supplied
 * ModelFactory turns the returned songs array into objects of the caller's LibSong type.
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

public class SearchSongs<T extends LibSong> implements APIMethod<List<T>> {
    private final String query;
    private final ModelFactory<T> songFactory;

    public SearchSongs(String query, ModelFactory<T> songFactory) {
        this.query = query;
        this.songFactory = songFactory;
    }

    @Override
    public List<T> execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException,
            IOException {
        JSONObject args = new JSONObject();
        args.put("query", query);
        // Only the first 50 matches are requested, since page is fixed at 1.
        args.put("limit", 50);
        args.put("page", 1);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        // If the result or songs key is missing, this chain throws JSONException before buildAll
        // runs.
        JSONArray songs = factory.getQuadetiaClient(context).callRemoteMethod("searchSongsUnfiltered", sessionId,
                args, false).getJSONObject("result").getJSONArray("songs");

        return songFactory.buildAll(songs);
    }
}
