/*
 * Searches the remote service for playlists that match a query. The returned playlists array goes
 * to the supplied ModelFactory, which builds objects of the caller's LibPlaylist type.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibPlaylist;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlaylists<T extends LibPlaylist> implements APIMethod<List<T>> {
    private final String query;
    private final ModelFactory<T> playlistFactory;

    public SearchPlaylists(String query, ModelFactory<T> playlistFactory) {
        this.query = query;
        this.playlistFactory = playlistFactory;
    }

    @Override
    public List<T> execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException,
            IOException {
        JSONObject args = new JSONObject();
        args.put("query", query);
        // Requests one page of at most 50 playlists, and results beyond page 1 are not retrieved.
        args.put("limit", 50);
        args.put("page", 1);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        // Throws JSONException if the response has no result object or no playlists array inside
        // it.
        JSONArray playlists = factory.getQuadetiaClient(context).callRemoteMethod("searchPlaylists", sessionId,
                args, false).getJSONObject("result").getJSONArray("playlists");

        return playlistFactory.buildAll(playlists);
    }

}
