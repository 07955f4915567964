/*
 * Fetches a stream URL for a song through the Cowbell API and wraps it, with the requested
 * bitrate, in a CowbellStreamKey. The agent keeps the client built from the constructor's context
 * and the Cowbell AuthManager, whose current country goes into each request. Network, fault-code
 * and parsing failures are logged and turned into a null result instead of being thrown. The three
 * playback markers send nothing and report false.
 */
package com.quadetia.android.lib.auth.cowbell;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.GetStreamKeyFromSongID;
import com.quadetia.android.lib.auth.AuthManager;
import com.quadetia.android.lib.auth.StreamKeyAgent;
import com.quadetia.android.lib.model.Bitrate;
import com.quadetia.android.lib.model.StreamKey;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CowbellStreamKeyAgent implements StreamKeyAgent{
	private static final Logger logger = Logger.getLogger(CowbellStreamKeyAgent.class.getName());
	
	private final CowbellClient client;
	private final AuthManager authManager;
	
	public CowbellStreamKeyAgent(final Context context) {
		authManager = AuthManager.getCowbellAuthManager();
		client = new CowbellClient.Factory().build(context);
	}
	@Override
	public CowbellStreamKey getStreamKey(final Context context, final long songID,
			final Bitrate bitrate) {
		try {
			// Request failures surface as IOException or FaultCode, and a missing result field as
			// JSONException; all three fall through to the null return below.
			JSONObject response = ((JSONObject) new APIRequestHandler().execute(context, client, new GetStreamKeyFromSongID(songID, true, authManager.getCurrentCountry())));
			logger.severe(response.toString(2));
			String url = response.getString("result");
			return new CowbellStreamKey(url, bitrate);
		} catch(JSONException e) {
			logger.log(Level.WARNING, getClass().getSimpleName()+": Encountered a JSONException while attempting to parse StreamKey data; aborting.", e);
		} catch(FaultCode e) {
			logger.log(Level.WARNING, getClass().getSimpleName()+": Encountered a FaultCode while attempting to fetch StreamKey data; aborting.", e);
		} catch(IOException e) {
			logger.log(Level.WARNING, getClass().getSimpleName()+": Encountered a IOException while attempting to fetch StreamKey data; aborting.", e);
		}
		
		// Reached only after one of the caught exceptions, so null means no key could be obtained.
		return null;
	}

	@Override
	public boolean markSongDownloaded(final Context context,
			final StreamKey streamKey) {
		return false;
	}

	@Override
	public boolean markSongOver30Seconds(final Context context,
			final StreamKey streamKey) {
		return false;
	}

	@Override
	public boolean markSongCompleted(final Context context,
			final StreamKey streamKey) {
		return false;
	}
}
