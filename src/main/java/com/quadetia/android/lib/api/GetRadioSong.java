/*
 * Asks the remote autoplayGetNextSongEx method for the next radio song, given seed artists and
 * listening history, and builds it with the supplied factory. The constructor keeps the seed map
 * and four ID lists. execute serializes them with fixed weighting values and the environment's
 * country, makes one call, and returns only the song, with no stream key.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.model.ModelFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRadioSong<T extends LibSong> implements APIMethod<T>{

    private final ModelFactory<T> songFactory;

    /**
     * Maps artist ID to a string; the keys become JSON property names, so 42 is sent as "42".
     */
    private final HashMap<Long, String> seeds;
    private final List<Long> frowns;
    private final List<Long> songsSeen;
    private final List<Long> recentArtists;
    private final List<Long> recentAlbums;

    public GetRadioSong(ModelFactory<T> songFactory,
                        HashMap<Long, String> seeds, List<Long> frowns, List<Long> songsSeen,
                        List<Long> recentArtists, List<Long> recentAlbums,
                        int[] seedArtistWeightRange,
                        float secondaryArtistWeightModifier) {
        this.songFactory = songFactory;
        this.seeds = seeds;
        this.frowns = frowns;
        this.songsSeen = songsSeen;
        this.recentArtists = recentArtists;
        this.recentAlbums = recentAlbums;
    }

    @Override
    public T execute(Context context, long mobileId,
            String sessionId) throws JSONException, IOException, FaultCode {

        JSONObject args = new JSONObject();

        JSONObject seedsObj = new JSONObject();
        for(Map.Entry<Long, String> entry : this.seeds.entrySet()){
            seedsObj.put(Long.toString(entry.getKey()), entry.getValue());
        }
        args.put("seedArtists", seedsObj);

        // Fixed weights; the weight arguments given to the constructor are not used.
        JSONArray seedWeightRange = new JSONArray();
        seedWeightRange.put(110);
        seedWeightRange.put(130);
        args.put("seedArtistWeightRange", seedWeightRange);
        args.put("secondaryArtistWeightModifier", .75);

        // Each history list is copied into its own JSON array; a null list throws
        // NullPointerException, and an empty one is sent as [].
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
        // Country is the only environment value sent; no mobile ID or user ID is included, unlike
        // the stream-key requests.
        args.put("country", APIRequestHandler.getEnvVarsInfo(context).country);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        JSONObject serviceResponse = factory.getQuadetiaClient(
                context).callRemoteMethod("autoplayGetNextSongEx",
                        sessionId, args, false);

        JSONObject response = serviceResponse.getJSONObject("result");

        // The result must hold a song object; otherwise JSONException is thrown and no song is
        // built.
        JSONObject songObj = response.getJSONObject("song");

        return songFactory.build(songObj);
    }
}
