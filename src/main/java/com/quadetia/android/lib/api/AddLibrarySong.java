/*
 * Adds one song to the user's library through userAddSongsToLibrary, sending the song together
 * with its album and artist IDs, and returns null.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddLibrarySong implements APIMethod<Void>{

    private final long songId;
    private final long albumId;
    private final long artistId;
    
    public AddLibrarySong(long songId, long albumId, long artistId) {
        this.songId = songId;
        this.albumId = albumId;
        this.artistId = artistId;
    }
    
    @Override
    public Void execute(Context ctx, long mobileId, String sessionId) throws JSONException,
            IOException, FaultCode {
        final JSONObject args = new JSONObject();
        // The remote method takes arrays, so each ID is wrapped in a one-element array; e.g.
        // songId 42, albumId 7, artistId 3 go out as songIDs [42], albumIDs [7], artistIDs [3],
        // matched by index 0.
        args.put("songIDs", new JSONArray().put(songId));
        args.put("albumIDs", new JSONArray().put(albumId));
        args.put("artistIDs", new JSONArray().put(artistId));
        
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        gcf.getQuadetiaClient(ctx)
            .callRemoteMethod("userAddSongsToLibrary", sessionId, args, false);

        return null;
    }

}
