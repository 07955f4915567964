/*
 * Turns audio focus changes into commands sent to QueueService by intent, keeping two flags
 * between calls so that a regained focus undoes only what the earlier losses did.
 */
package com.quadetia.android.v1.listener;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.quadetia.android.v1.queue.QueueService;

/**
 * Follows QueueService's audio focus: a lasting loss pauses; a short loss pauses until the focus
 * comes back, resuming only what was playing; a loss that allows ducking lowers the volume until
 * then.
 */
public class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

    private final QueueService queueService;
    /**
     * Set only by a short loss that found playback running; a lasting loss clears it so a later
     * gain does not restart the music.
     */
    private boolean shouldResume;
    private boolean isDucking;

    public AudioFocusChangeListener(QueueService queueService) {
        this.queueService = queueService;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            shouldResume = false;
            sendCommand(QueueService.CMDPAUSE);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            shouldResume = queueService.isPlaying();
            sendCommand(QueueService.CMDPAUSE);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            isDucking = true;
            sendCommand(QueueService.CMDSTART_DUCKING);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Ducking and a short loss are undone separately, so a gain after both stops ducking
            // and also resumes.
            if (isDucking) {
                isDucking = false;
                sendCommand(QueueService.CMDSTOP_DUCKING);
            }
            if (shouldResume) {
                shouldResume = false;
                sendCommand(QueueService.CMDPLAY);
            }
        }
    }

    private void sendCommand(String command) {
        // Commands go through startService with the application context rather than direct calls,
        // matching how the song lists send their play commands.
        final Context context = queueService.getApplicationContext();
        final Intent i = new Intent(context, QueueService.class);
        i.setAction(QueueService.SERVICECMD);
        i.putExtra(QueueService.CMDNAME, command);
        context.startService(i);
    }
}
