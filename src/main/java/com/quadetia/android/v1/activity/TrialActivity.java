/*
 * Offers three choices once an account exists: payment, free use, or a trial started in
 * StartTrialActivity. Free use goes Home at once, the trial only when StartTrialActivity returns
 * RESULT_OK, and both paths share enterHome, which starts SyncService and finishes this screen.
 */
package com.quadetia.android.v1.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.service.SyncService;

/**
 * Shown once an account is made: upgrade, use the radio for free, or start the trial.
 */
public class TrialActivity extends TrackedActivity {

    /**
     * Request code that onActivityResult checks to tell the trial screen's reply from others.
     */
    private static final int START_TRIAL_REQUEST = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration3);

        findViewById(R.id.upgrade_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No finish here, so this screen stays below the payment screen.
                startActivity(new Intent(TrialActivity.this, PaymentSelectActivity.class));
            }
        });
        findViewById(R.id.free_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enterHome();
            }
        });
        findViewById(R.id.trial_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(TrialActivity.this, StartTrialActivity.class), START_TRIAL_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed trial leaves the user here to choose again.
        if (requestCode == START_TRIAL_REQUEST && resultCode == RESULT_OK) {
            enterHome();
        }
    }

    /**
     * As LoginActivity does: a startup sync when online, then Home.
     */
    private void enterHome() {
        Intent sync = new Intent(this, SyncService.class);
        // Offline, the service is still started, but with no command extra.
        if (!((ApplicationState) getApplication()).isOfflineOrDisconnected()) {
            sync.putExtra("syncServiceCommand", "startupSync");
        }
        startService(sync);
        startActivity(new Intent(this, Home.class));
        // Finished so that going back from Home does not return here.
        finish();
    }
}
