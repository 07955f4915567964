/*
 * Shows a short toast when a TOO_MANY_SKIPS broadcast arrives, picking the frown or the skip
 * message from two boolean extras, then aborts the broadcast so receivers later in an ordered
 * delivery never see it.
 */
package com.quadetia.android.v1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

public class TooManySkipsToastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("com.quadetia.android.action.TOO_MANY_SKIPS".equals(intent.getAction())) {
            final boolean isFrownSkip = intent.getBooleanExtra("isFrownSkip", false);
            final boolean isNextSkip = intent.getBooleanExtra("isNextSkip", false);

            // The frown flag wins when both extras are true; when neither is set no toast appears,
            // but the broadcast is still aborted below.
            if (isFrownSkip) {
                Toast.makeText(ApplicationState.getInstance(), R.string.toast_too_many_frowns, Toast.LENGTH_SHORT).show();
            } else if (isNextSkip) {
                Toast.makeText(ApplicationState.getInstance(), R.string.toast_too_many_skips, Toast.LENGTH_SHORT).show();
            }

            // abortBroadcast only has an effect during an ordered broadcast.
            abortBroadcast();
        }
    }
}
