/*
 * Requests a stream key for one song through songGetStreamKeys, wrapping the single id in a
 * one-element array. The reply's streamKeys object is indexed by the song id as a string, and that
 * entry becomes a StreamKey marked with the client's current staging flag. Each fetched key is
 * reported to GutsTracker. A warning and a second event follow when the returned bitrate differs
 * from the one asked for.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.lib.player.Bitrate;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch an individual stream key
 */
public class GetStreamKey implements APIMethod<StreamKey> {
    private static final Logger logger = Logger.getLogger(GetStreamKey.class.getName());

    private final long songId;
    private final long userId;
    private   Bitrate bitrate;
    private final boolean isPrefetch;
    public GetStreamKey(long songId, long userId, Bitrate bitrate, boolean isPrefetch) {
        this.songId     = songId;
        this.userId     = userId;
        this.bitrate    = bitrate;
        this.isPrefetch = isPrefetch;
    }

    @Override
    public StreamKey execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONArray ids = new JSONArray();
        ids.put(songId);
        JSONObject args = new JSONObject();
        args.put("songIDs", ids);
        args.put("mobileID", mobileId);
        args.put("userID", userId);
        args.put("country", APIRequestHandler.getEnvVarsInfo(context).country);
        // bitrate.booleanValue() supplies isLowBitrate. A null bitrate throws NullPointerException
        // here, before the network call.
        args.put("isLowBitrate", bitrate.booleanValue());
        args.put("isPrefetch", isPrefetch);

        QuadetiaClient client = new QuadetiaClientFactory().getQuadetiaClient(context);

        logger.fine("fetching stream key...");

        // JSON object keys are strings, so song 42 is looked up under "42". A reply without that
        // entry throws JSONException and nothing is tracked.
        JSONObject keyInfo = client.callRemoteMethod("songGetStreamKeys", sessionId, args, false)
                             .getJSONObject("result")
                             .getJSONObject("streamKeys")
                             .getJSONObject(String.valueOf(songId));
        // The staging flag comes from the shared client at this moment, so the key records the
        // environment the client currently points at.
        StreamKey streamKey = new StreamKey(songId, keyInfo, client.isStaging());
        GutsTracker guts = GutsTracker.getInstance(context);
        guts.optTrackEvent(context.getString(R.string.guts_got_stream_key),
        		new ValuePair[] {
        				new ValuePair("songID",       songId),
        				new ValuePair("streamKey",    streamKey.streamKey),
        				new ValuePair("streamServerID", streamKey.streamServerId),
        				new ValuePair("bitrate", bitrate.name()),
        				new ValuePair("fileID", streamKey.fileId)
        		});

        // The got-key event has already fired, so a substituted bitrate is logged twice in effect.
        // The key is still returned rather than rejected.
        if (streamKey.bitrate != bitrate) {
            logger.warning("we asked for a " + bitrate.name() + " bitrate file but received a " + streamKey.bitrate.name() + " file instead!");
            guts.optTrackEvent(context.getString(R.string.guts_low_bitrate_failed),
                               new ValuePair("songID", songId));
        }

        return streamKey;
    }
}
