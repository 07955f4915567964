package com.quadetia.android.lib.util;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quadetia.android.lib.AudioService;

/**
 * This class listens for an incoming call and pauses the MediaPlayer when necessary. See
 * onCallStateChanged for a list of the behavior in easier detail.
 */

public class RingListener extends PhoneStateListener {

    private final AudioService service;
    private final AudioManager audioManager;

    /**
     * Set only by registerListener(), so registration must precede unregisterListener().
     */
    private TelephonyManager phoneManager;
    private HeadphoneState prevHeadphoneState;
    private HeadphoneState headphoneState;
    
    private boolean shouldResume;

    public RingListener(final AudioService queueService, final AudioManager audioManager) {
        this.service = queueService;
        this.audioManager = audioManager;
    }

    public void registerListener(final Context context) {
        if (phoneManager == null) {
            phoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        phoneManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void unregisterListener() {
        phoneManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    public void setHeadphoneState(final HeadphoneState state) {
        headphoneState = state;
    }

    /**
     * RINGING: playback is paused if the ringer is audible.
     * OFFHOOK: playback is paused.
     * IDLE: playback is resumed if it was paused here and the headphone state has not changed
     * since then.
     */
    @Override
    public void onCallStateChanged(final int state, final String incomingNumber) {
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            // Only pause when the ringer can actually be heard.
            int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // When the ringer volume is 0, playback and shouldResume are left untouched.
            if (ringvolume > 0) {
                prevHeadphoneState = headphoneState;
                // Playback resumes later only if this pause() returned true.
                shouldResume = service.pause();
            }
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Resume when music isn't already paused AND this call is the one that interrupted
            // the music.  The prevHeadphoneState is compared because if the headset was
            // unplugged in the meantime, you must not automatically resume the music.
            if (shouldResume && prevHeadphoneState == headphoneState) {
                service.resume();
                // Cleared so that a later idle state does not resume a second time.
                shouldResume = false;
            }
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // A call is active; pause the music. When ringing has already paused it, shouldResume
            // and prevHeadphoneState keep what ringing set, so the idle state still resumes.
            if (service.pause()) {
                prevHeadphoneState = headphoneState;
                shouldResume = true;
            }
        }
    }
}
