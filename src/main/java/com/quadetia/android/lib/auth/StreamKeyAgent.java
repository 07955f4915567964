package com.quadetia.android.lib.auth;

import android.content.Context;

import com.quadetia.android.lib.model.Bitrate;
import com.quadetia.android.lib.model.StreamKey;

/**
 * Defines methods for the retrieval and lifecycle of a {@link StreamKey}.
 * 
 * @see AuthManager
 * 
 * @see StreamKey
 */
public interface StreamKeyAgent {
	/**
	 * Attempts to retrieve a new stream key from the underlying service
	 * 
	 * @param context An Android application <code>Context</code> object
	 * @param songId The server ID of the song that will be streamed by this key
	 * @param requestedBitrate The requested bitrate; this may or may not be the bitrate that is ultimately 
	 * used to stream the song
	 * @return The retrieved StreamKey or null if the stream key could not be retrieved
	 */
	StreamKey getStreamKey(final Context context, final long songId, final Bitrate requestedBitrate);
	
	// Report playback milestones for the song streamed with the given key
	boolean markSongDownloaded(final Context context, final StreamKey streamKey);
	/**
	 * The mark methods take the StreamKey from getStreamKey rather than a song ID, so each
	 * milestone is tied to that stream.
	 */
	boolean markSongOver30Seconds(final Context context, final StreamKey streamKey);
	/**
	 * Unlike AuthProtocol methods, these declare no checked exception and report the outcome as a
	 * boolean.
	 */
	boolean markSongCompleted(final Context context, final StreamKey streamKey);
}
