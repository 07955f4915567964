/*
 * Sends one start-trial request directly through APIRequestHandler, then opens StartTrialActivity.
 * The screen must show the error-starting-trial message, stay open and keep RESULT_CANCELED as its
 * result.
 */
package com.quadetia.android.v1.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.StartTrial;
import com.quadetia.android.lib.api.TrialModel;
import com.quadetia.android.v1.AppTestCase;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.Screens;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTrialActivityTest extends AppTestCase {

    @Test
    public void aTrialThatTheServerRefusesIsReportedAndNotEntered() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // This request runs before the screen exists. Per the test name, the screen's own attempt
        // that follows is expected to be refused.
        new APIRequestHandler<StartTrial.Result>().execute(app, new StartTrial(TrialModel.getInstance(app)));

        final Activity starting = Screens.start(new Intent(app, StartTrialActivity.class));
        assertTrue(Screens.text(starting).contains(app.getString(R.string.alert_error_starting_trial_message)));
        assertFalse(starting.isFinishing());
        // RESULT_CANCELED tells the caller that no trial was entered.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(starting).getResultCode());
    }
}
