package com.quadetia.android.v1.util;

import com.quadetia.android.lib.model.Song;

public class CurrentSong {

	private static CurrentSong instance = null;
	/**
	 * A fixed playlist until a song plays, shared by every caller. The cursor and the song list are
	 * static, so all callers share one position, and getInstance adds no state.
	 */
	private static Song[] songs = new Song[] {
		new Song(0L, "War Pigs", 0L, "Black Sabbath", 0L, "Paranoid", "119853.jpg", false, 0, false, false, false),
		new Song(0L, "The Game Has Changed", 0L, "Daft Punk", 0L, "Tron Legacy", "5055524.jpg", false, 0, false, false, false),
		new Song(0L, "Inspection (Check One)", 0L, "Leftfield", 0L, "Leftism", "304600.jpg", false, 0, false, false, false),
		new Song(0L, "Olympic Airways", 0L, "Foals", 0L, "Antidotes", "1100784.jpg", false, 0, false, false, false),
		new Song(0L, "Ten Years Gone", 0L, "Led Zeppelin", 0L, "Greatest Hits", "3480867.jpg", false, 0, false, false, false),
		new Song(0L, "Alive", 0L, "Empire of the Sun", 0L, "Ice on the Dune", "9015292.jpg", false, 0, false, false, false),
		new Song(0L, "Do You Want To Rule The World?", 0L, "Kolo", 0L, "Kolo", "9677960-20140429150058.jpg", false, 0, false, false, false)
	};
	private static int cursor = 0;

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
	 * QueueService sets the song it starts playing, which from then on is the one song here.
	 */
	public static void setSong(Song song) {
		CurrentSong.songs = new Song[] { song };
		CurrentSong.cursor = 0;
	}

	public static Song getSong() {
		return CurrentSong.songs[CurrentSong.cursor];
	}

	public static Song next() {
		// Wraps forward. With seven songs, next() at index 6 returns index 0.
		CurrentSong.cursor = (CurrentSong.cursor< CurrentSong.songs.length-1) ? CurrentSong.cursor+1 : 0;
		return CurrentSong.songs[CurrentSong.cursor];
	}
	
	public static Song back() {
		// Wraps backward. With seven songs, back() at index 0 returns index 6, the last song.
		CurrentSong.cursor = (CurrentSong.cursor>0) ? CurrentSong.cursor-1 : CurrentSong.songs.length-1;
		return CurrentSong.songs[CurrentSong.cursor];
	}

}
