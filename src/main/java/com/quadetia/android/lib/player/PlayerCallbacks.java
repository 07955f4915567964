package com.quadetia.android.lib.player;

/**
 * Interface to receive callbacks from a player
 */
public interface PlayerCallbacks extends
    AsyncPlayer.On30SecondsPlayedCallback,
    AsyncPlayer.On30SecondsRemainingCallback,
    AsyncPlayer.OnStoppedCallback,
    AsyncPlayer.OnStateChangedCallback,
    AsyncPlayer.OnErrorCallback,
    AsyncPlayer.OnPlayerInterruptedCallback {

}
