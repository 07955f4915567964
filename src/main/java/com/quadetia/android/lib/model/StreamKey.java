package com.quadetia.android.lib.model;

/**
 * A read-only view of a stream: server id, file id, URL and bitrate.
 */
public interface StreamKey {

    public long getStreamServerID();

    public long getFileID();
    
    public String getURL();
    
    /**
     * Provides the bitrate of the StreamKey
     */
    public Bitrate getBitrate();

}
