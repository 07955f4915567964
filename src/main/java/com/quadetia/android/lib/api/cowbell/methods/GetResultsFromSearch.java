package com.quadetia.android.lib.api.cowbell.methods;

import android.content.Context;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the getResultsFromSearch API method.
 *
 */
public class GetResultsFromSearch implements APIMethod<JSONObject> {

    /** Query type */
    private final TYPE type;

    /** Extra arg: query input by the user */
    private final String query;

    /**
     * Search for @query with the given type. Type can be one of:
     *  SONGS    --> will return Songs responses
     *  ARTISTS  --> will return Artists responses
     *  ALBUMS   --> will return Albums responses
     *  USERS    --> no type is sent
     *  PLAYLISTS--> will return Playlists responses
     *
     * @param query
     * @param type
     */
    public GetResultsFromSearch(String query, TYPE type) {
        this.query = query;
        this.type = type;
    }

    /**
     * Every constant except USERS maps to a "type" argument in execute.
     */
    public static enum TYPE {
        SONGS,
        ARTISTS,
        ALBUMS,
        USERS,
        PLAYLISTS
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        JSONObject args = new JSONObject();
        // With a null query, JSONObject.put removes the key, so no query argument is sent.
        args.put("query", query);
        // USERS falls to the default branch, so no type key is sent for it. A null type throws
        // NullPointerException here.
        switch (type) {
            case SONGS:
                args.put("type", "Songs");
                break;
            case ARTISTS:
                args.put("type", "Artists");
                break;
            case ALBUMS:
                args.put("type", "Albums");
                break;
            case PLAYLISTS:
                args.put("type", "Playlists");
                break;
            default:
                break;
        }
        JSONObject response = client.callRemoteMethod("getResultsFromSearch", args, false);
        return response;
    }
}
