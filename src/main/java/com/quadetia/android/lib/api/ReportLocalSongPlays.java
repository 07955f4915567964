package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.api.util.LocalPlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API call for reporting song plays that happened locally.
 */
public class ReportLocalSongPlays implements APIMethod<Boolean> {

	/**
	 * Used only to report plays that could not be turned into JSON; such failures never stop the
	 * request.
	 */
	private final static Logger logger = Logger.getLogger(ReportLocalSongPlays.class.getName());
	
	/**
	 * The local plays that are being reported.
	 */
	private final List<LocalPlay> localPlays;
	
	/**
	 * Construct an ReportLocalSongPlays object. Should be called when
	 * there are multiple plays to be updated (bulk updating).
	 * 
	 * @param localPlays
	 *        the List<LocalPlay> of LocalPlay objects to be reported
	 */
	public ReportLocalSongPlays(List<LocalPlay> localPlays) {
		this.localPlays = localPlays;
	}
	
	/**
	 * Constructor an ReportLocalSongPlays object. Should be called when
	 * there is only one play; the play time is the current time.
	 * 
	 * @param songId
	 *        The ID of the song that was played
	 * @param userId
	 *        The ID of the user who played the song
	 * @param isOver30Secs
	 *        Whether the song was played for over 30 seconds
	 * @param isCompleted
	 *        Whether the song was played to the end
	 * @param isInTrial
	 *        Whether the song was played during a trial
	 */
	public ReportLocalSongPlays(long songId, long userId, boolean isOver30Secs,
			boolean isCompleted, boolean isInTrial) {
		// Time in seconds since "the Unix epoch", in UTC
		int time = (int) (System.currentTimeMillis() / 1000);
		
		// Sized for exactly one play; the list is built here instead of being supplied by the
		// caller.
		this.localPlays = new ArrayList<LocalPlay>(1);
		this.localPlays.add(
				new LocalPlay(songId, userId, isOver30Secs, isCompleted, isInTrial, time)
		);
	}
	
	@Override
	public Boolean execute(Context context, long mobileId, String sessionId)
			throws JSONException, IOException, FaultCode {
		final JSONObject args = new JSONObject();
		
		final JSONArray plays = new JSONArray();
		JSONObject tmp;
		// An empty list still sends the request, with an empty "offlinePlays" array. mobileID
		// comes from the caller, not the play, so every entry in one request carries the same
		// value.
		for (LocalPlay localPlay : localPlays) {
			tmp = new JSONObject();
			// A play whose fields cannot be serialised is logged and left out, and the others are
			// still sent, so the server may receive fewer plays than this object holds.
			try {
				tmp.put("songID", localPlay.songId);
				tmp.put("userID", localPlay.userId);
				tmp.put("over30Secs", localPlay.isOver30Secs);
				tmp.put("isCompleted", localPlay.isCompleted);
				tmp.put("isInTrial", localPlay.isInTrial);
				tmp.put("time", localPlay.time);
				tmp.put("mobileID", mobileId);
				plays.put(tmp);
			} catch (JSONException e) {
				logger.warning(
						"JSONException caught building JSON for reporting offline plays: "
						+ e.getMessage()
				);
			}
		}
		
		args.put("offlinePlays", plays);
		
		final QuadetiaClientFactory factory = new QuadetiaClientFactory();
		final JSONObject res = factory.getQuadetiaClient(context).callRemoteMethod(
				"recordOfflineSongPlaysEx", sessionId, args, false
		).getJSONObject("result");
		
		// getBoolean throws JSONException when "success" is missing or not a boolean.
		return res.getBoolean("success");
	}

}
