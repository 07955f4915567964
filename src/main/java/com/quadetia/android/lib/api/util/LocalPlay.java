package com.quadetia.android.lib.api.util;

/**
 * An entry of local play data.
 */
public class LocalPlay
{
	// The song ID.
	public final long songId;
	// The user ID.
	public final long userId;
	// Whether or not the song was over 30 seconds.
	public final boolean isOver30Secs;
    // Whether or not the local play is completed.
	public final boolean isCompleted;
	// Whether or not the song is in trial.
	public final boolean isInTrial;
	// The time of the local play.
	public final int time;
    // The id in MusicDB
    public final int id;

    
	/**
	 * Constructor setting all member variables to the given values.
	 * 
	 * @param songId The song ID.
	 * @param userId The user ID.
	 * @param isOver30Secs Whether or not the song was over 30 seconds.
	 * @param isCompleted Whether or not the localplay is completed.
	 * @param isInTrial Whether or not the user is in trial.
	 * @param time The time of the local play. 
	 */
	public LocalPlay(long songId, long userId, boolean isOver30Secs, boolean isCompleted, boolean isInTrial,
			int time) {
		this.songId = songId;
		this.userId = userId;
		this.isOver30Secs = isOver30Secs;
		this.isCompleted = isCompleted;
		this.isInTrial = isInTrial;
		this.time = time;
		// id is fixed at 0 here. Only the other constructor sets it. Every field is final, so an
		// instance cannot change after construction.
		id = 0;
	}
	
	/**
	 * Constructor setting all member variables to the given values.
	 * @param id The id in MusicDB ("MusicDB_Id")
	 * @param songId The song ID.
	 * @param userId The user ID.
	 * @param isOver30Secs Whether or not the song was over 30 seconds.
	 * @param isCompleted Whether or not the localplay is completed.
	 * @param isInTrial Whether or not the user is in trial.
	 * @param time The time of the local play. 
	 */
	       public LocalPlay(int id, long songId, long userId, boolean isOver30Secs, boolean isCompleted, boolean isInTrial,
	                       int time) {
	       // Identical to the first constructor, except that id comes from the caller.
	       this.id = id;
	       this.songId = songId;
	       this.userId = userId;
	       this.isOver30Secs = isOver30Secs;
	       this.isCompleted = isCompleted;
	       this.isInTrial = isInTrial;
	       this.time = time;
	}
}
