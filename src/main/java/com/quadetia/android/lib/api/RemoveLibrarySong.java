/*
 * Removes one song from the user's library. The song, album and artist ids are copied from a
 * LibSong at construction and sent as single-element arrays to "userRemoveSongsFromLibrary"; the
 * response is discarded.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveLibrarySong implements APIMethod<Void> {

    private final long songId;
    private final long albumId;
    private final long artistId;

    /**
     * The ids are read once here, so later changes to libSong don't affect the request.
     */
    public RemoveLibrarySong(LibSong libSong) {
        this.songId = libSong.getSongId();
        this.albumId = libSong.getAlbumId();
        this.artistId = libSong.getArtistId();
    }

    public Void execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject argsObj = new JSONObject();
        // Each array holds one element, so the song, album and artist entries line up at index 0.
        argsObj.put("songIDs", new JSONArray().put(songId));
        argsObj.put("albumIDs", new JSONArray().put(albumId));
        argsObj.put("artistIDs", new JSONArray().put(artistId));
        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        quadetiaClient.callRemoteMethod("userRemoveSongsFromLibrary", sessionId, argsObj, false);
        return null;
    }

}
