/*
 * Opens a new API session by sending the API key to sessionStart. The returned user tracking ID is
 * stored in the default shared preferences and added as a GutsTracker context value. It is then
 * returned together with the new session ID.
 */
package com.quadetia.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class StartSession implements APIMethod<StartSession.Result> {
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * Pairs the session ID, which later calls pass as sessionId, with the numeric tracking ID.
     * Because the constructor is private, only StartSession creates instances.
     */
    class Result {
        public final String sessionId;
        public final long userTrackingId;

        private Result(String sessionId, long userTrackingId) {
            this.sessionId = sessionId;
            this.userTrackingId = userTrackingId;
        }
    }

    /**
     * Executes startSession call on Quadetia API.
     * 
     * @return A Result holding the new session ID and the user tracking ID.
     * @throws IOException
     * @throws JSONException 
     * @throws FaultCode 
     */
    @Override
    public Result execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException,
            IOException {
        JSONObject args = new JSONObject();
        args.put("apiKey", API_KEY);

        // Call the remote endpoint
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject res = factory.getQuadetiaClient(context).callRemoteMethod("sessionStart", "", args, true)
                .getJSONObject("result");

        long userTrackingId = res.getLong("userTrackingID");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes the preference synchronously, so the tracking ID is stored before the
        // method returns.
        prefs.edit().putLong(context.getString(R.string.prefs_userTrackingId), userTrackingId).commit();
        GutsTracker.getInstance(context).addContextValue(
                new ValuePair(context.getString(R.string.guts_user_tracking_id), userTrackingId));

        // sessionID is read only after the preference and tracker have been updated. A response
        // that lacks it therefore throws JSONException with those side effects already done.
        return new Result(res.getString("sessionID"), userTrackingId);
    }
}
