/*
 * Hands the platform client inside a RemoteControlClientCompat to the AudioManager's register and
 * unregister calls.
 */
package com.quadetia.android.v1.queue;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager.
 */
public class RemoteControlClientHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
    }

    /**
     * Takes the same wrapped client that was registered, since AudioManager is given that exact
     * object.
     */
    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClient());
    }
}
