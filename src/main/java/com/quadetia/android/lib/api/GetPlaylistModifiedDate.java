/*
 * Fetches the modification time of a user's playlists from the remote userGetPlaylistsModifiedTime
 * method and returns the modified value from the result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlaylistModifiedDate implements APIMethod<Integer>{
    private final long userId;

    public GetPlaylistModifiedDate(long userId) {
        super();
        this.userId = userId;
    }

    @Override
    public Integer execute(Context context, long mobileId, String sessionId)
            throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("userID", userId);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        // getJSONObject and getInt throw JSONException when result or modified is missing; the int
        // is autoboxed to the Integer return type.
        return factory.getQuadetiaClient(context).callRemoteMethod("userGetPlaylistsModifiedTime",
                sessionId, args, false).getJSONObject("result").getInt("modified");
    }
}
