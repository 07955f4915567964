/*
 * Returns how many milliseconds each ad stays up, using shared preferences as a cache that lasts
 * six hours. When the saved timestamp is older than that, the method calls
 * quadetia.getAdRotationParams, turns rotationSecs into milliseconds, and saves both the value and
 * a new timestamp. Otherwise it reads the saved value and makes no network call.
 */
package com.quadetia.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdRotation implements APIMethod<Long> {
	private final Logger logger = Logger.getLogger(GetAdRotation.class.getName());
	
	@Override
	public Long execute(Context ctx, long mobileId, String sessionId)
			throws FaultCode, JSONException, IOException {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		final SharedPreferences.Editor editor = prefs.edit();
		// A missing timestamp reads as 0, so the first call always fetches from the server.
		final long timestamp = prefs.getLong(ctx.getString(R.string.prefs_ad_rotation_time_timestamp), 0);
		final long currentTime = System.currentTimeMillis();
		long rotationTime = 0;
		
		logger.fine("Now=" + System.currentTimeMillis() + " Ad Timestamp=" + timestamp);
		
		// 6 hour switching - 21600000 = 6 * 60 * 60 * 1000 (hours * minutes * seconds * milliseconds)
		if (currentTime - timestamp > (6 * 60 * 60 * 1000))
		{
			JSONObject args = new JSONObject();
			QuadetiaClientFactory gcf = new QuadetiaClientFactory();
			JSONObject result = gcf.getQuadetiaClient(ctx)
				.callRemoteMethod("quadetia.getAdRotationParams", sessionId, args, false)
				.getJSONObject("result");
			
			// A missing rotationSecs gives 30, so 30000 ms is saved; e.g. rotationSecs 45 becomes
			// 45000.
			int rotationSecs = result.optInt("rotationSecs", 30); //Defaulting to 30 seconds
			
			// The 1000L makes the product a long, so large second counts do not overflow int
			// arithmetic.
			rotationTime = rotationSecs * 1000L;
			
			editor.putLong(ctx.getString(R.string.prefs_ad_rotation_time), rotationTime);
			// The timestamp saved is a fresh clock read, taken a little later than currentTime.
			editor.putLong(ctx.getString(R.string.prefs_ad_rotation_time_timestamp), System.currentTimeMillis());
			editor.commit();
			logger.fine("ads: currentTime:" + currentTime + " - timestamp:" + timestamp + " > " + (6 * 60 * 60 * 1000));
			logger.config("Grabbed new ad rotation value from api: " + result.toString());
		}
		else
		{
			// defaults to 30000 milliseconds (30 seconds)
			rotationTime = prefs.getLong(ctx.getString(R.string.prefs_ad_rotation_time), 30000);
			logger.config("Retrieved ad rotation value from prefs: " + rotationTime);
		}
		
		return rotationTime;
	}
}
