/*
 * Searches the remote service for artists that match a query. The supplied ModelFactory builds
 * objects of the caller's LibArtist type from the returned array.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibArtist;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchArtists<T extends LibArtist> implements APIMethod<List<T>> {
    private final String query;
    private final ModelFactory<T> artistFactory;

    public SearchArtists(String query, ModelFactory<T> artistFactory) {
        this.query = query;
        this.artistFactory = artistFactory;
    }

    @Override
    public List<T> execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException,
            IOException {
        JSONObject args = new JSONObject();
        args.put("query", query);
        // Artists use a smaller page than the other searches: 40 results, first page only.
        args.put("limit", 40);
        args.put("page", 1);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        // The artists array is read from inside result, and if either key is missing a
        // JSONException is thrown.
        JSONArray artists = factory.getQuadetiaClient(context).callRemoteMethod("searchArtists", sessionId, args,
                false).getJSONObject("result").getJSONArray("artists");

        return artistFactory.buildAll(artists);
    }

}
