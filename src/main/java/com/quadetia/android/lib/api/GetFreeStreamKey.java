/*
 * Requests the next autoplay song and its stream details from the remote
 * autoplayGetNextFreeStreamUrl method. The constructor stores the playback, seed and history
 * settings. execute turns them into JSON arguments along with the logged-in user's ID and the
 * environment's country, makes one call, builds the song with the supplied factory, and pairs it
 * with a StreamKey made from the response's streamInfo. Both come back together in a Response.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;
import com.quadetia.android.lib.player.Bitrate;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFreeStreamKey<T extends LibSong> implements APIMethod<GetFreeStreamKey.Response<T>> {
    private final ModelFactory<T> songFactory;

    private final boolean isPrefetch;
    private final Bitrate bitrate;
    private final Map<Long, String> seeds;
    private final List<Long> frowns;
    private final List<Long> songsSeen;
    private final List<Long> recentArtists;
    private final List<Long> recentAlbums;
    /**
     * Only the first two elements are read, as the low and high ends of the range; an array
     * shorter than two makes execute throw ArrayIndexOutOfBoundsException.
     */
    private final int[] seedArtistWeightRange;
    private final float secondaryArtistWeightModifier;

    public GetFreeStreamKey(ModelFactory<T> songFactory, Bitrate bitrate, boolean isPrefetch,
                            Map<Long, String> seeds, List<Long> frowns, List<Long> songsSeen,
                            List<Long> recentArtists, List<Long> recentAlbums,
                            int[] seedArtistWeightRange, float secondaryArtistWeightModifier) {
        this.songFactory = songFactory;
        this.bitrate = bitrate;
        this.isPrefetch = isPrefetch;
        this.seeds = seeds;
        this.frowns = frowns;
        this.songsSeen = songsSeen;
        this.recentArtists = recentArtists;
        this.recentAlbums = recentAlbums;
        this.seedArtistWeightRange = seedArtistWeightRange;
        this.secondaryArtistWeightModifier = secondaryArtistWeightModifier;
    }

    @Override
    public Response<T> execute(Context context, long mobileId,
            String sessionId) throws JSONException, IOException, FaultCode {

        JSONObject args = new JSONObject();
        args.put("mobileID", mobileId);
        // The user ID is looked up at call time, not at construction, so it belongs to whoever is
        // logged in when execute runs.
        args.put("userID", UserManager.getInstance().getLoggedInUser(context).getUserId());
        args.put("country", APIRequestHandler.getEnvVarsInfo(context).country);
        args.put("isLowBitrate", bitrate.booleanValue());
        args.put("isPrefetch", isPrefetch);

        JSONObject seeds = new JSONObject();
        for(Map.Entry<Long, String> entry : this.seeds.entrySet()){
            // JSON object keys must be strings, so an entry 42 → "a" is sent as {"42":"a"}, in the
            // map's own iteration order.
            seeds.put(Long.toString(entry.getKey()), entry.getValue());
        }
        args.put("seedArtists", seeds);

        JSONArray seedWeightRange = new JSONArray();
        seedWeightRange.put(seedArtistWeightRange[0]);
        seedWeightRange.put(seedArtistWeightRange[1]);
        args.put("seedArtistWeightRange", seedWeightRange);
        args.put("secondaryArtistWeightModifier", secondaryArtistWeightModifier);

        // Each of the four ID lists is copied into its own JSON array; a null list throws
        // NullPointerException, and an empty list is sent as [].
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

        JSONObject serviceResponse;
        JSONObject songJSON;
        JSONObject infoJSON;

            // One call both picks the song and returns its stream information; a FaultCode or
            // IOException from it is not caught and reaches the caller.
            serviceResponse = client.callRemoteMethod("autoplayGetNextFreeStreamUrl",
                                                       sessionId, args, false);
            // Both objects come from the same result, so a response missing song or streamInfo
            // throws JSONException before any song is built.
            songJSON    = serviceResponse.getJSONObject("result").getJSONObject("song");
            infoJSON    = serviceResponse.getJSONObject("result").getJSONObject("streamInfo");

        T song = songFactory.build(songJSON);
        // The key takes the built song's ID, the streamInfo object and the client's isStaging
        // flag.
        StreamKey streamKey = new StreamKey(song.getSongId(),
                                            infoJSON,
                                            client.isStaging());

        return new Response<T>(song, streamKey);
    }

    /**
     * Holds the chosen song and its stream key in final fields; the private constructor means only
     * code in GetFreeStreamKey creates one.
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
