package com.quadetia.android.v1.util;

import com.quadetia.android.lib.model.Song;

public class CurrentSong {

	private static CurrentSong instance = null;
	/**
	 * The song that plays, shared by every caller; null until one plays.
	 */
	private static Song song = null;

	protected CurrentSong() {
		// Prevents instantiating the Singleton.
		
	}

	public static CurrentSong getInstance() {
        if (CurrentSong.instance == null) {
        	CurrentSong.instance = new CurrentSong();
        }
        return CurrentSong.instance;
	}
	
	/**
	 * QueueService, and a broadcast's QueueController, set the song they start playing.
	 */
	public static void setSong(Song song) {
		CurrentSong.song = song;
	}

	public static Song getSong() {
		return CurrentSong.song;
	}

}
