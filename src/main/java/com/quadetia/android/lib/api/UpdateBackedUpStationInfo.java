package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API call for updating a backed up station with its name and
 * description changed locally.
 */
public class UpdateBackedUpStationInfo implements APIMethod<Boolean> {
	
	/**
	 * The backupID of the station being updated.
	 */
	private final String backupId;
	
	/**
	 * The display name of the station.
	 */
	private final String stationName;
	
	/**
	 * The distilled name of the station (used for searching).
	 */
	private final String distilledName;
	
	/**
	 * The description for the station.
	 */
	private final String description;
	
	/**
	 * The last modified time. In seconds since the "Unix epoch".
	 */
	private final long modifiedTime;
	
	/**
	 * Constructor for UpdateBackedUpStationInfo. Takes in all values for the
	 *   JSON object.
	 * 
	 * @param backupId
	 *        The backupID of the station being updated
	 * @param stationName
	 *        The display name of the station
	 * @param distilledName
	 *        The distilled name of the station (used for searching)
	 * @param description
	 *        The new description for the backed up station
	 * @param modifiedTime
	 *        The time the station was last modified
	 */
	public UpdateBackedUpStationInfo(String backupId, String stationName, String distilledName, String description, long modifiedTime) {
		// Values are stored as given. Nulls are not rejected here.
		this.backupId = backupId;
		this.stationName = stationName;
		this.distilledName = distilledName;
		this.description = description;
		this.modifiedTime = modifiedTime;
	}
	
	@Override
	public Boolean execute(Context context, long mobileId, String sessionId)
			throws JSONException, IOException, FaultCode {
		final JSONObject args = new JSONObject();
		
		// Android's JSONObject.put drops the key when the value is null, so a null string field is
		// left out of the request rather than sent empty.
		args.put("backupID", this.backupId);
		args.put("stationName", this.stationName);
		args.put("distilledName", this.distilledName);
		args.put("description", this.description);
		// Sent under the key "modified", not "modifiedTime". The value is seconds since the Unix
		// epoch, so a millisecond value would put the modification far in the future.
		args.put("modified", this.modifiedTime);
		
		final QuadetiaClientFactory factory = new QuadetiaClientFactory();
		final JSONObject res = factory.getQuadetiaClient(context).callRemoteMethod(
				"updateBackedUpStationInfo", sessionId, args, false
		).getJSONObject("result");
		
		// getBoolean throws JSONException when "success" is missing, unlike the playlist
		// subscription calls, which treat that as false.
		return res.getBoolean("success");
	}

}
