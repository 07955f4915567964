/*
 * Searches the remote service for albums that match a query. The returned JSON is turned into
 * model objects by the supplied ModelFactory, so the caller chooses the concrete LibAlbum type.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibAlbum;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAlbums<T extends LibAlbum> implements APIMethod<List<T>> {
    private final String query;
    private final ModelFactory<T> albumFactory;

    public SearchAlbums(String query, ModelFactory<T> albumFactory) {
        this.query = query;
        this.albumFactory = albumFactory;
    }

    @Override
    public List<T> execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException,
            IOException {
        JSONObject args = new JSONObject();
        args.put("query", query);
        // Only the first page of up to 50 albums is requested, and later pages are never fetched.
        args.put("limit", 50);
        args.put("page", 1);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        // A response that lacks result, or the albums array inside it, makes getJSONObject or
        // getJSONArray throw JSONException.
        JSONArray albums = factory.getQuadetiaClient(context).callRemoteMethod("searchAlbums", sessionId, args,
                false).getJSONObject("result").getJSONArray("albums");

        return albumFactory.buildAll(albums);
    }

}
