/*
 * Turns media-button and audio-becoming-noisy broadcasts into playback commands, and leaves what
 * those commands do to a subclass. onReceive reads the intent action. For a media-button intent it
 * reads the attached KeyEvent and maps its key code to one of the five abstract hooks. For the
 * noisy-audio broadcast it calls pause directly. Subclasses supply the hooks and get all the key
 * filtering from here.
 */
package com.quadetia.android.lib.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * When the user presses play/pause/stop/next/etc. in the Android "media dialog" this receiver is called.
 *
 */
public abstract class MediaButtonReceiver extends BroadcastReceiver {

    private final static Logger logger = Logger.getLogger(MediaButtonReceiver.class.getName());

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        logger.log(Level.FINE, "received intent action: " + action);

        // A media-button intent that carries no KeyEvent extra is logged nowhere and simply
        // ignored by the null check below.
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                final int keyCode = event.getKeyCode();
                final int keyAction = event.getAction();
                logger.log(Level.FINE, "key code: " + keyCode + " key action: " + keyAction);
                // Only the key-up half of a press is acted on, so each press triggers a single
                // call; key-down events, including repeats while a key is held, are ignored.
                if (keyAction == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            logger.log(Level.INFO, "KEYCODE_HEADSETHOOK");
                            togglePause(context);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            logger.log(Level.INFO, "KEYCODE_MEDIA_NEXT");
                            next(context);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            logger.log(Level.INFO, "KEYCODE_MEDIA_PREVIOUS");
                            previous(context);
                            break;
                        // PAUSE, PLAY, PLAY_PAUSE and HEADSETHOOK all call togglePause rather than
                        // a state-specific hook, so what a plain PLAY or PAUSE press does depends
                        // on how the subclass toggles. Key codes without a case fall through the
                        // switch with no effect.
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            logger.log(Level.INFO, "KEYCODE_MEDIA_PAUSE");
                            togglePause(context);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            logger.log(Level.INFO, "KEYCODE_MEDIA_PLAY");
                            togglePause(context);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            logger.log(Level.INFO, "KEYCODE_MEDIA_PLAY_PAUSE");
                            togglePause(context);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            logger.log(Level.INFO, "KEYCODE_MEDIA_STOP");
                            stop(context);
                            break;
                    }
                }
            }
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            // This path calls pause rather than togglePause, so this event is not meant to start
            // playback when the audio output changes.
            pause(context);
        }
    }

    /**
     * The subclass implements these hooks. onReceive calls them synchronously on the thread that
     * delivers the broadcast.
     */
    abstract protected void pause(Context context);

    abstract protected void togglePause(Context context);

    abstract protected void stop(Context context);

    abstract protected void next(Context context);

    abstract protected void previous(Context context);

}
