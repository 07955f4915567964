/*
 * Downloads all songs of a playlist by paging through the remote playlistGetSongsEx method, 100
 * per page, until the server reports no more. Each page's songs are built with the supplied
 * factory and appended in page order. The last page also supplies the playlist's modification
 * time, which is returned with the songs in a Result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlaylistSongs<T> implements APIMethod<GetPlaylistSongs.Result<T>>{

    private final long playlistId;
    private final ModelFactory<T> songFactory;

    public GetPlaylistSongs(long playlistId, ModelFactory<T> songFactory) {
        super();
        this.playlistId = playlistId;
        this.songFactory = songFactory;
    }

    @Override
    public Result<T> execute(Context context, long mobileId, String sessionId)
            throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("playlistID", playlistId);

        final int n = 100;
        args.put("pageSize", n);
        List<T> songs = new ArrayList<T>();
        boolean hasMore;
        int pageNum = 0;

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        do {
            // The post-increment sends 0 first, then 1, 2 and so on; reusing args replaces only
            // pageNum, so every other argument stays the same on each request.
            args.put("pageNum", pageNum++);

            JSONObject response = factory.getQuadetiaClient(context).callRemoteMethod("playlistGetSongsEx", sessionId, args, false);
            JSONObject result = response.getJSONObject("result");
            songs.addAll(songFactory.buildAll(result.getJSONArray("songs")));
            hasMore = result.getBoolean("hasMore");

            // The loop exits only through this return or a thrown exception, so the modification
            // time comes from the last page alone.
            if (!hasMore) {
                return new Result<T>(songs, result.getInt("playlistModifiedTime"));
            }
        } while (true);
    }

    public static class Result<T> {
        public final List<T> songs;
        public final int playlistModifiedTime;

        Result(List<T> songs, int playlistModifiedTime) {
            this.songs = songs;
            this.playlistModifiedTime = playlistModifiedTime;
        }

    }
}
