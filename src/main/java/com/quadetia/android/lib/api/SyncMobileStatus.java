/*
 * Fetches the mobile status through a GetMobileStatus request and stores and applies the server's
 * shouldUseGuts flag. It then passes the trial fields to the TrialModel and returns nothing.
 */
package com.quadetia.android.lib.api;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.logging.guts.GutsTracker;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMobileStatus implements APIMethod<Void> {
    private final TrialModel trialModel;

    public SyncMobileStatus(TrialModel trialModel) {
        this.trialModel = trialModel;
    }

    @Override
    public Void execute(Context context, long mobileId, String sessionId) throws IOException, JSONException,
            FaultCode {
        JSONObject resp = new APIRequestHandler<JSONObject>().execute(context, new GetMobileStatus())
                .optJSONObject("result");
        boolean shouldUseGuts = resp.getBoolean("shouldUseGuts");
        // The flag is committed to preferences and is also applied to the running tracker straight
        // away.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefs_should_use_guts), shouldUseGuts).commit();
        GutsTracker.getInstance(context).setTrackingEnabled(shouldUseGuts);

        // updateTrialValues raises the local play count only when the server's count is higher or
        // the trial has stopped. It then recalculates the trial state.
        trialModel.updateTrialValues(context, (resp.getBoolean("inTrial")), (resp.getInt("expires")),
                (resp.getBoolean("hasExpired")), (resp.getInt("numPlays")));

        return null;
    }
}
