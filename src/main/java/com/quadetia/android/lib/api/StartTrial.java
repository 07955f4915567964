/*
 * Asks the server to start a trial for this device's mobile ID. On success, it records the trial
 * in the TrialModel and reports a trial status and a trial-started event to the GutsTracker. The
 * server's success flag and expiry time are returned either way.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class StartTrial implements APIMethod<StartTrial.Result> {
    public class Result {
        public final boolean wasStarted;
        public final int expiresTime;

        private Result(boolean wasStarted, int expiresTime) {
            this.wasStarted = wasStarted;
            this.expiresTime = expiresTime;
        }        
    }

    private final TrialModel trialModel;

    public StartTrial(TrialModel trialModel) {
        this.trialModel = trialModel;
    }

    @Override
    public Result execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException,
            IOException {
        JSONObject args = new JSONObject();
        args.put("mobileID", mobileId);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject result = factory.getQuadetiaClient(context).callRemoteMethod("startMobileTrial", sessionId,
                args, false).getJSONObject("result");

        if (result.getBoolean("success")) {
            // updateNewTrial resets the local play count to 0 and sets the state to IN_TRIAL. The
            // expiry is given in seconds since the Unix epoch.
            trialModel.updateNewTrial(context, result.getInt("expires"));
            GutsTracker.getInstance(context).addContextValue(
                    new ValuePair(context.getString(R.string.guts_trial_status), "inTrial"));
            GutsTracker.getInstance(context).trackEvent(context.getString(R.string.guts_trial_started),
                    new ValuePair[] {});
        }

        // expires is read even when success is false, so a failure response that lacks it throws
        // JSONException.
        return new Result(result.getBoolean("success"), result.getInt("expires"));
    }
}
