/*
 * Removes a favorite song by sending the song, album and artist ids and the isInLibrary flag to
 * "userRemoveFavoriteSongFromMyMusic". The response is discarded and null is returned, so failures
 * show only as thrown exceptions.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveFavoriteSongFromMyMusic implements APIMethod<Void> {

    private final long songId;
    private final long albumId;
    private final long artistId;
    private final boolean isInLibrary;

    public RemoveFavoriteSongFromMyMusic(long songId, long albumId, long artistId, boolean isInLibrary) {
        this.songId = songId;
        this.albumId = albumId;
        this.artistId = artistId;
        this.isInLibrary = isInLibrary;
    }

    public Void execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject argsObj = new JSONObject();
        argsObj.put("songID", songId);
        argsObj.put("albumID", albumId);
        argsObj.put("artistID", artistId);
        argsObj.put("isInLibrary", isInLibrary);
        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        quadetiaClient.callRemoteMethod("userRemoveFavoriteSongFromMyMusic", sessionId, argsObj, false);
        return null;
    }

}
