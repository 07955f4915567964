/*
 * Holds what is needed to stream one song file and builds the stream URL from it. It can be built
 * from a server response, from plain values, or from the JSON that toJSON writes, so a key can be
 * stored and restored.
 */
package com.quadetia.android.lib.api;

import com.quadetia.android.lib.player.Bitrate;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamKey {
	    
    private static final String KEY_SONG_ID = "songID";
    private static final String KEY_STREAM_KEY = "streamKey";
    private static final String KEY_STREAM_SERVER_ID = "streamServerID";
    private static final String KEY_IP = "ip";
    private static final String KEY_FILE_ID = "fileID";
    private static final String KEY_IS_LOW_BITRATE = "isLowBitrate";
    private static final String KEY_TS = "ts";
    private static final String KEY_USE_STAGING = "useStaging";
    
    public final long songId;
    public final String streamKey;
    public final int streamServerId;
    public final String ip;
    private final boolean useStaging;
    private String url;
    public final Bitrate bitrate;
    public final long fileId;
    public final int ts;

    
    /**
     * The song ID and staging flag come from the caller rather than from info. ts defaults to 0
     * when absent, and any other missing key throws JSONException.
     */
    public StreamKey(long songId, JSONObject info, boolean useStaging) throws JSONException {
        this.songId = songId;
        streamKey = info.getString(KEY_STREAM_KEY);
        streamServerId = info.getInt(KEY_STREAM_SERVER_ID);
        ip = info.getString(KEY_IP);
        fileId = info.getLong(KEY_FILE_ID);
        bitrate = Bitrate.bitrateValue(info.getBoolean(KEY_IS_LOW_BITRATE));
        ts = info.optInt(KEY_TS);
        this.useStaging = useStaging;
    }
    
    public StreamKey(long songId, String streamKey, int streamServerId, String ip, Bitrate bitrate, long fileId, int ts, boolean useStaging) {
        this.songId = songId;
        this.streamKey = streamKey;
        this.streamServerId = streamServerId;
        this.ip = ip;
        this.bitrate = bitrate;
        this.fileId = fileId;
        this.ts = ts;
        this.useStaging = useStaging;
    }
    
    /**
     * Reads back everything toJSON writes, including songID and useStaging, which the
     * server-response constructor receives as parameters instead.
     */
    public StreamKey(JSONObject info) throws JSONException {
        songId = info.getLong(KEY_SONG_ID);
        streamKey = info.getString(KEY_STREAM_KEY);
        streamServerId = info.getInt(KEY_STREAM_SERVER_ID);
        ip = info.getString(KEY_IP);
        fileId = info.getLong(KEY_FILE_ID);
        bitrate = Bitrate.bitrateValue(info.getBoolean(KEY_IS_LOW_BITRATE));
        ts = info.optInt(KEY_TS);
        useStaging = info.getBoolean(KEY_USE_STAGING);
    }
    
    public JSONObject toJSON() throws JSONException {
        final JSONObject sk = new JSONObject();
        sk.put(KEY_SONG_ID, songId);
        sk.put(KEY_FILE_ID, fileId);
        sk.put(KEY_STREAM_KEY, streamKey);
        sk.put(KEY_STREAM_SERVER_ID, streamServerId);
        sk.put(KEY_IP, ip);
        // The bitrate is stored in its boolean form, so both JSON constructors can pass it back to
        // Bitrate.bitrateValue.
        sk.put(KEY_IS_LOW_BITRATE, bitrate.booleanValue());
        sk.put(KEY_TS, ts);
        sk.put(KEY_USE_STAGING, useStaging);
        
        return sk;
    }
    
    /**
     * Builds the URL on the first call and caches it, and synchronized ensures concurrent callers
     * share one string. For example, with useStaging true, ip a and streamKey b, the host becomes
     * staging.a and the query is streamKey=b.
     */
    public synchronized String getStreamServerUrl() {
        if (url == null) {
            url = String.format("http://%s%s/stream.php?streamKey=%s&.mp3", useStaging ? "staging." : "", ip, streamKey);
        }        
        return url;
    }
}
