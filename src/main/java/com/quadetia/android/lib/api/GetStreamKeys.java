/*
 * Batch form of the stream-key request. All ids go in one songGetStreamKeys call, and each entry
 * of result.streamKeys becomes a StreamKey in a HashMap keyed by numeric song id. The staging flag
 * comes from the constructor argument, not from the client. No tracking or bitrate comparison is
 * done here.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.player.Bitrate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch stream keys for several songs, keyed by song id
 */
public class GetStreamKeys implements APIMethod<HashMap<Long,StreamKey>> {
    private static final Logger logger = Logger.getLogger(GetStreamKeys.class.getName());

    private final List<Long> songIds;
    private final long userId;
    private   Bitrate bitrate;
    private final boolean isPrefetch;
    private final boolean useStaging;

    public GetStreamKeys(List<Long> songIds, long userId, Bitrate bitrate, boolean isPrefetch, boolean useStaging) {
        this.songIds    = songIds;
        this.userId     = userId;
        this.bitrate    = bitrate;
        this.isPrefetch = isPrefetch;
        this.useStaging = useStaging;
    }

    @Override
    public HashMap<Long,StreamKey> execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONArray ids = new JSONArray();
        // Each element is unboxed to long, so a null entry in songIds throws NullPointerException.
        for (long songId : songIds) {
            ids.put(songId);
        }

        JSONObject args = new JSONObject();
        args.put("songIDs", ids);
        args.put("mobileID", mobileId);
        args.put("userID", userId);
        args.put("country", APIRequestHandler.getEnvVarsInfo(context).country);
        args.put("isLowBitrate", bitrate.booleanValue());
        args.put("isPrefetch", isPrefetch);

        QuadetiaClient client = new QuadetiaClientFactory().getQuadetiaClient(context);

        logger.fine("fetching stream keys...");
        JSONObject keysRes = client.callRemoteMethod("songGetStreamKeys", sessionId, args, false)
        .getJSONObject("result")
        .getJSONObject("streamKeys");

        HashMap<Long,StreamKey> streamKeys = new HashMap<Long,StreamKey>();
        // The map is built from the keys the server returned, not from songIds. Ids absent from
        // the reply are absent from the map, and an empty streamKeys object yields an empty map.
        Iterator<String> it = keysRes.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject keyInfo = keysRes.getJSONObject(key);
            // Each string key is parsed as a decimal number, so "42" becomes 42L. A non-numeric
            // key throws NumberFormatException.
            Long songId = Long.valueOf(key);
            StreamKey streamKey = new StreamKey(songId.longValue(), keyInfo, useStaging);
            streamKeys.put(songId, streamKey);
        }
        return streamKeys;
    }
}
