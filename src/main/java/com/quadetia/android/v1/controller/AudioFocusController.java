package com.quadetia.android.v1.controller;

import android.content.Context;
import android.media.AudioManager;

import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.listener.AudioFocusChangeListener;
import com.quadetia.android.v1.queue.QueueService;

/**
 * Abstracts the actual audio focus API from the application. SDK versions
 * below 8 get an implementation that does nothing.
 *
 */
public class AudioFocusController {

	/**
	 * Holds the first controller built; later calls return it and ignore their context and queue
	 * service.
	 */
	private static AudioFocusController audioFocusController;

	private AudioFocusController() {}

	/**
	 * Abandon audio focus
	 *
	 * @return status code
	 */
	public int abandonAudioFocus() {
		// Does not touch audio focus; always reports 0.
		return 0;
	}

	/**
	 * Obtain audio focus
	 *
	 * @return status code
	 */
	public int requestAudioFocus() {
		return 0;
	}

	/**
	 * get instance of the controller
	 */
	public static AudioFocusController getInstance(Context context, QueueService queueService) {
		if (audioFocusController == null) {
			// EnhancedAudioManager is only constructed on SDK 8 or later.
			if (ApplicationState.SDK_VERSION < 8) {
				audioFocusController = new AudioFocusController();
			} else {
				// If prior to an SDK of 8 cannot use this!!!
				audioFocusController = new EnhancedAudioManager(context, queueService);
			}
		}

		return audioFocusController;
	}


	/**
	 * Implementation of the AudioFocusController backed by the AudioManager
	 *
	 */
	private static class EnhancedAudioManager extends AudioFocusController {
		// Handle to the audio manager
		private static AudioManager audioManager;

		// Listener for audio focus.  Hold on to reference so we can abandon audio focus as needed
		private static AudioFocusChangeListener listener;

		public EnhancedAudioManager(Context context, QueueService queueService) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// The listener is static and created once, so requestAudioFocus and abandonAudioFocus
			// always pass the same listener, which abandoning needs in order to release the focus
			// it requested.
			if (listener == null) {
				listener = new AudioFocusChangeListener(queueService);
			}
		}

		@Override
		public int abandonAudioFocus() {
			return audioManager.abandonAudioFocus(listener);
		}

		@Override
		public int requestAudioFocus() {
			// Requests lasting focus for the music stream.
			return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}
}
