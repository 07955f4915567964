/*
 * Sends the song IDs from a database cursor to the remote getRemovedSongs method and returns the
 * response's result object without parsing it.
 */
package com.quadetia.android.lib.api;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRemovedSongs implements APIMethod<JSONObject>{
    private final Cursor songs;

    public GetRemovedSongs(Cursor songs) {
        super();
        this.songs = songs;
    }

    @Override
    public JSONObject execute(Context context, long mobileId,
            String sessionId) throws JSONException, IOException, FaultCode {

        // The cursor must have a songId column, or getColumnIndexOrThrow throws
        // IllegalArgumentException before any request is made.
        final int songColIndex = songs.getColumnIndexOrThrow("songId");
        JSONArray songList = new JSONArray();
        // The loop moves the cursor from its first row to past its last, leaving it there
        // afterwards; an empty cursor sends an empty array.
        for (songs.moveToFirst(); !songs.isAfterLast(); songs.moveToNext()) {
            songList.put(songs.getLong(songColIndex));
        }

        /* Prep arguments */
        JSONObject args = new JSONObject();
        args.put("songIDs", songList);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        JSONObject serviceResponse = factory.getQuadetiaClient(
                context).callRemoteMethod("getRemovedSongs",
                        sessionId, args, false);

        return serviceResponse.getJSONObject("result");
    }
}
