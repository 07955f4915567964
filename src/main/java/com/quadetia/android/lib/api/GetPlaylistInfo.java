/*
 * Loads one playlist's details through the remote playlistAbout method and turns the result object
 * into the caller's playlist type with the supplied ModelFactory. The playlist ID and factory are
 * fixed at construction, and each execute makes a single call.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibPlaylist;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlaylistInfo<T extends LibPlaylist> implements APIMethod<T>{

    private final long playlistId;
    private final ModelFactory<T> playlistFactory;

    public GetPlaylistInfo(long playlistId, ModelFactory<T> playlistFactory) {
        super();
        this.playlistId = playlistId;
        this.playlistFactory = playlistFactory;
    }


    @Override
    public T execute(Context context, long mobileId, String sessionId)
            throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("playlistID", playlistId);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        JSONObject response = factory.getQuadetiaClient(context).callRemoteMethod("playlistAbout", sessionId, args, false);

        // A response without a result object throws JSONException before the factory is called.
        JSONObject playlistObj = response.getJSONObject("result");

        return playlistFactory.build(playlistObj);
    }
}
