/*
 * Fetches an album's songs from albumGetSongs and builds model objects from the songs array using
 * a factory passed in by the caller, so the caller chooses the song type T.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAlbumSongs<T extends LibSong> implements APIMethod<List<T>> {

    private final long albumId;
    private final ModelFactory<T> songFactory;
    
    public GetAlbumSongs(final long albumId, final ModelFactory<T> songFactory) {
        this.albumId = albumId;
        this.songFactory = songFactory;
    }
    
    @Override
    public List<T> execute(Context ctx, long mobileId, String sessionId) throws JSONException,
            IOException, FaultCode {
        final JSONObject args = new JSONObject();
        args.put("albumID", albumId);
        // Only page 1, with at most 100 songs, is requested, and no later page is fetched, so an
        // album with more songs comes back cut short.
        args.put("limit", 100);
        args.put("page", 1);
        QuadetiaClientFactory gcf = new QuadetiaClientFactory();
        JSONArray songs = gcf.getQuadetiaClient(ctx)
                .callRemoteMethod("albumGetSongs", sessionId, args, false)
                .getJSONObject("result").getJSONArray("songs");
        
        // buildAll gets the raw songs array; a response without result or songs throws
        // JSONException before this line.
        return songFactory.buildAll(songs);
    }
}
