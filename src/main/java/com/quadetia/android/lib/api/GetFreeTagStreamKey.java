/*
 * Requests the next song for a tag-based station, with its stream details, from the remote
 * getFreeTagRadioStreamKey method. The tag and playback settings are fixed at construction.
 * execute adds the mobile ID, the logged-in user's ID and the environment's country, makes one
 * call, builds the song with the supplied factory, and pairs it with a StreamKey from the
 * response's streamInfo. Unlike GetFreeStreamKey, it sends no seed artists or weights; the tag ID
 * is sent instead.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;
import com.quadetia.android.lib.player.Bitrate;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFreeTagStreamKey<T extends LibSong> implements APIMethod<GetFreeTagStreamKey.Response<T>> {
    private final long tagId;
    private final ModelFactory<T> songFactory;

    private final boolean isPrefetch;
    private final Bitrate bitrate;
    private final List<Long> frowns;
    private final List<Long> songsSeen;
    private final List<Long> recentArtists;
    private final List<Long> recentAlbums;

    public GetFreeTagStreamKey(long tagId, ModelFactory<T> songFactory, Bitrate bitrate,
                               boolean isPrefetch, List<Long> frowns,
                               List<Long> songsSeen, List<Long> recentArtists,
                               List<Long> recentAlbums) {
        this.tagId = tagId;
        this.songFactory = songFactory;
        this.bitrate = bitrate;
        this.isPrefetch = isPrefetch;
        this.frowns = frowns;
        this.songsSeen = songsSeen;
        this.recentArtists = recentArtists;
        this.recentAlbums = recentAlbums;
    }

    @Override
    public Response<T> execute(Context context, long mobileId,
            String sessionId) throws JSONException, IOException, FaultCode {

        JSONObject args = new JSONObject();
        args.put("mobileID", mobileId);
        args.put("tagID", tagId);
        // Read at call time, so the ID belongs to whoever is logged in when execute runs.
        args.put("userID", UserManager.getInstance().getLoggedInUser(context).getUserId());
        args.put("country", APIRequestHandler.getEnvVarsInfo(context).country);
        args.put("isLowBitrate", bitrate.booleanValue());
        args.put("isPrefetch", isPrefetch);

        // Each list is copied into its own JSON array; a null list throws NullPointerException
        // here, and an empty one is sent as [].
        JSONArray frowns = new JSONArray();
        for(long id : this.frowns){
            frowns.put(id);
        }
        args.put("frowns", frowns);

        JSONArray songsAlreadySeen = new JSONArray();
        for(long id : this.songsSeen){
            songsAlreadySeen.put(id);
        }
        args.put("songIDsAlreadySeen", songsAlreadySeen);

        JSONArray recent = new JSONArray();
        for(long artistId : this.recentArtists){
            recent.put(artistId);
        }
        args.put("recentArtists", recent);

        JSONArray soundExAlbums = new JSONArray();
        for(long albumId : this.recentAlbums){
            soundExAlbums.put(albumId);
        }
        args.put("recentAlbums", soundExAlbums);


        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        QuadetiaClient client = factory.getQuadetiaClient(context);

        // Any FaultCode or IOException from the call is not caught here and reaches the caller.
        JSONObject serviceResponse = client.callRemoteMethod("getFreeTagRadioStreamKey",
                                                             sessionId, args, false);

        // Both song and streamInfo must be present under result, or JSONException is thrown before
        // a song is built.
        JSONObject songJSON = serviceResponse.getJSONObject("result").getJSONObject("song");
        JSONObject infoJSON = serviceResponse.getJSONObject("result").getJSONObject("streamInfo");

        T song = songFactory.build(songJSON);
        // The key takes the built song's ID rather than a separate response field, so the song and
        // its key refer to the same ID.
        StreamKey streamKey = new StreamKey(song.getSongId(),
                                            infoJSON,
                                            client.isStaging());

        return new Response<T>(song, streamKey);
    }

    /**
     * Holds the song and its stream key together; the private constructor means only this class
     * creates instances.
     */
    public static class Response<T> {
        public final T song;
        public final StreamKey streamKey;

        private Response(T song, StreamKey streamKey) {
            this.song = song;
            this.streamKey = streamKey;
        }
    }
}
