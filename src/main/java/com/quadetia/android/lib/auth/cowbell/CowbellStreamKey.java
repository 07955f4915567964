/*
 * Immutable stream key holding a URL and a bitrate, stamped at construction with the current time
 * in milliseconds; the server and file ID getters report 0 for every key.
 */
package com.quadetia.android.lib.auth.cowbell;

import com.quadetia.android.lib.model.Bitrate;
import com.quadetia.android.lib.model.StreamKey;

public class CowbellStreamKey implements StreamKey {
	
	private final String streamUrl;
	private final long instantiatedTime;
	private final Bitrate bitrate;
	private final long streamServerID;
	private final long fileID;
	
	public CowbellStreamKey(final String url, final Bitrate bitrate) {
		// Taken before any other assignment, so the stamp records when the key was built.
		instantiatedTime = System.currentTimeMillis();
		streamUrl = url;
		this.bitrate = bitrate;
		
		this.streamServerID = 0;
		this.fileID = 0;
	}

	@Override
	public String getURL() {
		return streamUrl;
	}

	@Override
	public Bitrate getBitrate() {
		return bitrate;
	}

	@Override
	public long getStreamServerID() {
		return 0;
	}

	@Override
	public long getFileID() {
		return 0;
	}
	
	public long getInstantiatedTime() {
		return instantiatedTime;
	}
}
