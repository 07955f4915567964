/*
 * Keeps one media-button registration for CustomMediaButtonReceiver behind two flags, one for the
 * service and one for the global claim. Either register method sets its flag and registers. Each
 * unregister method clears its own flag and unregisters only when the other flag is clear. All
 * methods synchronize on the single instance, so a flag and its AudioManager call change together.
 */
package com.quadetia.android.v1.queue;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

import com.quadetia.android.v1.receiver.CustomMediaButtonReceiver;

/**
 * Claims the media buttons for CustomMediaButtonReceiver while QueueService runs, and globally
 * while a Bluetooth audio device is connected. They are released when neither holds them.
 */
public class RemoteControlResponder {

    /**
     * Created lazily by getRemoteControlResponder and shared by every caller.
     */
    private static RemoteControlResponder instance;

    private final ComponentName receiver;
    private final AudioManager audioManager;
    private boolean isServiceRegistered;
    private boolean isGlobalRegistered;

    /**
     * The context is the application context, so the singleton keeps no reference to the caller's
     * activity or service.
     */
    private RemoteControlResponder(Context context) {
        receiver = new ComponentName(context.getPackageName(), CustomMediaButtonReceiver.class.getName());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RemoteControlResponder getRemoteControlResponder(Context context) {
        if (instance == null) {
            instance = new RemoteControlResponder(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Registers through the AudioManager passed in, while the unregister methods use the one
     * stored at construction.
     */
    public synchronized void registerRemoteControl(AudioManager audioManager) {
        isServiceRegistered = true;
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    /**
     * For example, with isGlobalRegistered still true, the service's release leaves the receiver
     * registered until unregisterGlobalRemoteControl runs.
     */
    public synchronized void unregisterRemoteControl() {
        isServiceRegistered = false;
        if (!isGlobalRegistered) {
            audioManager.unregisterMediaButtonEventReceiver(receiver);
        }
    }

    public synchronized void registerGlobalRemoteControl() {
        isGlobalRegistered = true;
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public synchronized void unregisterGlobalRemoteControl() {
        isGlobalRegistered = false;
        if (!isServiceRegistered) {
            audioManager.unregisterMediaButtonEventReceiver(receiver);
        }
    }
}
