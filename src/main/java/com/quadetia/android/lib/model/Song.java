/*
 * Models a music track that can be built from a database cursor, a JSON object or stream, a
 * Parcel, or explicit arguments, and written back to each of those forms. Library membership
 * (none, my music, favorite) and offline download state live in two static concurrent maps keyed
 * by song id rather than in the instance. As a result, every Song with the same id shares that
 * state, constructors write into the maps as a side effect, and the serializers read it back
 * through isMyMusic, isFavorite and isOfflined. A class-wide ProgressPool is created by
 * initializePool and dropped by releasePool. Equality and hashing use songId alone, while ordering
 * uses songName.
 */
package com.quadetia.android.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadetia.android.lib.offline.OfflineState;
import com.quadetia.android.v1.offline.ProgressPool;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

public class Song implements LibSong, ArtCacheable, Parcelable, Comparable<Song> {
	
	// TOP LEVEL SONG EXTRAS
	public static final String SONG_ID_EXTRA = "songId";
	public static final String SONG_NAME_EXTRA = "songName";
	public static final String SONG_EXTRA = "songExtra";
	public static final String ACTION_SONG_REMOVE = "removeAction";
	public static final String SONG_LIST_EXTRA = "songListExtra";
	
	// Integers that define song type.
	private static final int IS_LIBRARY_SONG = 0x01;
	private static final int IS_FAVORITE_SONG = 0x02;

	/**
	 * Key into both static state maps and the only field used by equals and hashCode.
	 */
	public final long songId;
	public final long artistId;
	public final long albumId;
	public final String songName;
	public final String artistName;
	public final String albumName;
	public final String coverArtFilename;
	/**
	 * Opaque value carried through every serialized form, except readFromCursor, which always
	 * passes 0.
	 */
	public final int flags;
	public final boolean isLowBitrateAvailable;
	private long favoritedTime;
	/**
	 * Persisted downloaded flag; isOfflined() combines it with downloadsMap rather than returning
	 * it directly.
	 */
	private long myMusicTime;
	private boolean isOfflined;
	/**
	 * Filled from the cursor's "sort" column when present; no serializer writes it.
	 */
	private int position;
	
	private static final Logger logger = Logger.getLogger (Song.class.getName ());
	
    // Per-song offline download state and library state, keyed by song id.
    private static final ConcurrentHashMap<Long, OfflineState> downloadsMap = new ConcurrentHashMap<Long, OfflineState>();
    /**
     * A missing key reads as NONE; isMyMusic and isFavorite insert NONE on first read, so reads
     * also populate the map.
     */
    private static final ConcurrentHashMap<Long, LibraryState> stateMap = new ConcurrentHashMap<Long, LibraryState>();
    
    /**
     * Read and written only inside the static synchronized methods below, so the class lock orders
     * creation, release and lookup.
     */
    @GuardedBy (value="class")
    private static volatile ProgressPool instance = null;
	
	// SQL Constants
	private static final String SONG_ID_COL = "SongId";
	private static final String ARTIST_ID_COL = "ArtistId";
	private static final String ALBUM_ID_COL = "AlbumId";
	private static final String SONG_NAME_COL = "SongName";
	private static final String ARTIST_NAME_COL = "ArtistName";
	private static final String ALBUM_NAME_COL = "AlbumName";
	private static final String ART_FILENAME_COL = "CoverArtFilename";
	private static final String FLAGS_COL = "Flags";
	private static final String IS_STREAMABLE_COL = "IsStreamable";
    private static final String IS_OFFLINED_COL = "IsOfflined";
    private static final String IS_MY_MUSIC_COL = "IsMyMusic";
    private static final String IS_FAVORITE_COL = "IsFavorite";
    private static final String FAVORITED_TIME_COL = "FavoritedTime";
    private static final String MY_MUSIC_TIME_COL = "MyMusicTime";


    /**
     * FAVORITE also counts as my music, so isMyMusic() is true in both MY_MUSIC and FAVORITE
     * states.
     */
    private enum LibraryState {
        NONE, MY_MUSIC, FAVORITE
    }

	/**
	 * Returns null before initializePool succeeds or after releasePool.
	 */
	public synchronized static ProgressPool getProgressPool(){
	    return instance;
	}
	
	/**
	 * Creates the pool at most once: a second call returns false and keeps the existing pool, and
	 * a call after releasePool creates a fresh one.
	 */
	public synchronized static boolean initializePool (final Context context) {
	    if (instance != null) {
	        return false;
	    }

        instance = new ProgressPool(context);
	    return true;
	}
	
	/**
	 * Only drops the reference and returns false if there was nothing to drop; it does not call
	 * anything on the pool being released.
	 */
	public synchronized static boolean releasePool () {
	    if (instance == null) {
	        return false;
	    }
	    
	    instance = null;
	    return true;
	}
	
	/**
	 * Uses put rather than putIfAbsent, so each call resets the shared library state of song id 0
	 * to NONE.
	 */
	public Song() {
		songId = 0L;
		artistId = 0L;
		albumId = 0L;
		songName = "";
		artistName = "";
		albumName = "";
		coverArtFilename = "";
		flags = 0;
		isLowBitrateAvailable = true;
        stateMap.put(songId, LibraryState.NONE);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(songId);
		dest.writeLong(artistId);
		dest.writeLong(albumId);
		dest.writeString(songName);
		dest.writeString(artistName);
		dest.writeString(albumName);
		dest.writeString(coverArtFilename);
		dest.writeInt(this.flags);
		dest.writeInt(isLowBitrateAvailable ? 1 : 0);
	    dest.writeLong(favoritedTime);
	    dest.writeLong(myMusicTime);
	    dest.writeInt(isOfflined ? 1 : 0);
	    dest.writeInt(isMyMusic() ? 1 : 0);
	    dest.writeInt(isFavorite() ? 1 : 0);  
	}
	
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
	    // Reads in the same order as writeToParcel; the full constructor reapplies the library
	    // flags to the shared map, overwriting any state already held for this id, and the two
	    // times are set afterwards because the constructor does not take them.
	    public Song createFromParcel(Parcel in) {
	    	long songId = in.readLong();
	    	long artistId = in.readLong();
	    	long albumId = in.readLong();
	    	String songName = in.readString();
	    	String artistName = in.readString();
	    	String albumName = in.readString();
	    	String coverArtFilename = in.readString();
	    	int flags = in.readInt();
	    	final boolean isLowBitrateAvailable = in.readInt() != 0;
	    	final long favoritedTime = in.readLong();
	    	final long myMusicTime = in.readLong();
	    	final boolean isOfflined = in.readInt() != 0;
	    	final boolean isMyMusic = in.readInt() != 0;
	    	final boolean isFavorite = in.readInt() != 0;
	    	
	    	Song song = new Song(songId, songName, artistId, artistName, 
	    			albumId, albumName, coverArtFilename, isLowBitrateAvailable, flags, isMyMusic, isFavorite, isOfflined);
	    	song.setFavoritedTime(favoritedTime);
	    	song.setMyMusicTime(myMusicTime);
	    	return song;
	    }

	    public Song[] newArray(int size) {
	        return new Song[size];
	    }

	};
	
	@Override
	public long getAlbumId() {
		return albumId;
	}

	@Override
	public String getCoverArtFilename() {
		return coverArtFilename;
	}
	
	
	/**
	 * The "isInLibrary" key carries isMyMusic(), and "isOfflined" carries the combined
	 * isOfflined() result rather than the raw field.
	 */
	public JSONObject toJSON() throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put("songId", songId); 
	    obj.put("songName", songName); 
	    obj.put("artistId", artistId); 
	    obj.put("artistName", artistName); 
	    obj.put("albumId", albumId); 
	    obj.put("albumName", albumName); 
	    obj.put("coverArtFilename", coverArtFilename); 
	    obj.put("isLowBitrateAvailable", isLowBitrateAvailable);
	    obj.put("flags", flags);
	    obj.put("isInLibrary", isMyMusic());
	    obj.put("isFavorite", isFavorite());
	    obj.put("isOfflined", isOfflined());
		return obj;	
	}
	
	/**
	 * A missing key falls back to its default; note that a missing isLowBitrateAvailable becomes
	 * true here.
	 */
	public static Song fromJSON(JSONObject json){
		return new Song(json.optLong("songId", 0L), 
				json.optString("songName", ""), 
				json.optLong("artistId", 0L), 
				json.optString("artistName", ""), 
				json.optLong("albumId", 0L), 
				json.optString("albumName", ""), 
				json.optString("coverArtFilename", ""), 
				json.optBoolean("isLowBitrateAvailable", true),
				json.optInt("flags", 0),
				json.optBoolean("isInLibrary", false),
				json.optBoolean("isFavorite", false),
				json.optBoolean("isOfflined", false));
	}
	
	/**
	 * Emits the same keys as toJSON so either reader can load it; favoritedTime, myMusicTime and
	 * position are not written.
	 */
	public void writeJSONStream(JsonGenerator jGenerator) throws IOException, JSONException{
		jGenerator.writeStartObject();
		jGenerator.writeNumberField("songId", songId); 
	    jGenerator.writeStringField("songName", songName); 
	    jGenerator.writeNumberField("artistId", artistId); 
	    jGenerator.writeStringField("artistName", artistName); 
	    jGenerator.writeNumberField("albumId", albumId); 
	    jGenerator.writeStringField("albumName", albumName); 
	    jGenerator.writeStringField("coverArtFilename", coverArtFilename); 
	    jGenerator.writeBooleanField("isLowBitrateAvailable", isLowBitrateAvailable);
	    jGenerator.writeNumberField("flags", flags);
	    jGenerator.writeBooleanField("isInLibrary", isMyMusic());
	    jGenerator.writeBooleanField("isFavorite", isFavorite());
	    jGenerator.writeBooleanField("isOfflined", isOfflined());
	    jGenerator.writeEndObject();
	}
	
	/**
	 * The parser must already sit on START_OBJECT. Each loop pass moves to a field name, then to
	 * its value; fields with other names are not assigned. A JsonParseException on one value is
	 * logged and leaves that field at its default. On return the parser is left on the closing
	 * END_OBJECT.
	 */
	public static Song readJSONStream(JsonParser jParser) throws IOException{
		JsonToken current = jParser.getCurrentToken();
		long songId = 0;
		String songName = "";
		long artistId = 0;
		String artistName = "";
		long albumId = 0;
		String albumName = "";
		String coverArtFilename = "";
		// An absent field leaves this false, unlike fromJSON, which defaults it to true.
		boolean isLowBitrateAvailable = false;
		int flags = 0;
		boolean isMyMusic = false;
		boolean isFavorite = false;
		boolean isOfflined = false;
		// check root object
		if (current != JsonToken.START_OBJECT) {
		    Logger.getAnonymousLogger().log(Level.SEVERE, 
		    	"QueueSong root should be object: quiting.", current);
		    throw new JsonParseException("Expected '{'", jParser.getCurrentLocation());
		}
		while (jParser.nextToken() != JsonToken.END_OBJECT) {
	        String fieldName = jParser.getCurrentName();
	        // Let's move to value
	        current = jParser.nextToken();
	        try{
		        if ("songId".equals(fieldName)) { 
		        	songId = jParser.getLongValue();
		        } else if ("songName".equals(fieldName)) { 
		        	songName = jParser.getText();
		        } else if ("artistId".equals(fieldName)) { 
		        	artistId = jParser.getLongValue();
		        } else if ("artistName".equals(fieldName)) { 
		        	artistName = jParser.getText();
		        } else if ("albumId".equals(fieldName)) { 
		        	albumId = jParser.getLongValue();
		        } else if ("albumName".equals(fieldName)) { 
		        	albumName = jParser.getText();
		        } else if ("coverArtFilename".equals(fieldName)) { 
		        	coverArtFilename = jParser.getText();
		        } else if ("isLowBitrateAvailable".equals(fieldName)) { 
		        	isLowBitrateAvailable = jParser.getBooleanValue();
		        } else if ("flags".equals(fieldName)) { 
		        	flags = jParser.getIntValue();
	        	} else if ("isInLibrary".equals(fieldName)) {
	        		isMyMusic = jParser.getBooleanValue();
	        	} else if ("isFavorite".equals(fieldName)) {
	        		isFavorite = jParser.getBooleanValue();
	        	} else if ("isOfflined".equals(fieldName)) {
	        		isOfflined = jParser.getBooleanValue();
	        	}
	        }catch(JsonParseException e){
	        	logger.log(Level.WARNING, "Failed to load Song value "+fieldName+" from JSON.", e);
	        }
		}
		return new Song(songId, songName, artistId, artistName, albumId, albumName, coverArtFilename, isLowBitrateAvailable, flags, isMyMusic, isFavorite, isOfflined);
	}
	
    /**
     * Reads camelCase column names. The optional columns are checked with getColumnIndex (-1 when
     * absent) before they are read. If neither library flag is set to 1, stateMap is left
     * untouched, so any state already held for this id survives.
     */
    public Song(final Cursor cursor) {
		songId = cursor.getLong(cursor.getColumnIndex("songId"));
		songName = cursor.getString(cursor.getColumnIndex("songName"));
		artistId = cursor.getLong(cursor.getColumnIndex("artistId"));
		artistName = cursor.getString(cursor.getColumnIndex("artistName"));
		albumId = cursor.getLong(cursor.getColumnIndex("albumId"));
		albumName = cursor.getString(cursor.getColumnIndex("albumName"));
		coverArtFilename = cursor.getString(cursor.getColumnIndex("coverArtFilename"));
		isLowBitrateAvailable = cursor.getInt(cursor.getColumnIndex("isLowBitrateAvailable")) == 1;
		flags = cursor.getInt(cursor.getColumnIndex("flags"));
		// The offline flag comes from a column named "isDownloaded".
		if (cursor.getColumnIndex("isDownloaded") >= 0) {
		    isOfflined = cursor.getInt(cursor.getColumnIndex("isDownloaded")) == 1;
		}
		if (cursor.getColumnIndex("isMyMusic") >= 0
		        && cursor.getInt(cursor.getColumnIndex("isMyMusic")) == 1) {
		    // If the isMyMusic flag is coming in the cursor then it should always be set with isFavorite false.
		    stateMap.put(songId, LibraryState.MY_MUSIC);
		}
        if (cursor.getColumnIndex("isFavorite") >= 0
                && cursor.getInt(cursor.getColumnIndex("isFavorite")) == 1) {
            // A set isFavorite flag in the cursor takes precedence over isMyMusic.
            stateMap.put(songId, LibraryState.FAVORITE);
        }
		// Example: a row with isMyMusic = 1 and isFavorite = 1 first stores MY_MUSIC, then
		// overwrites it with FAVORITE.
		if (cursor.getColumnIndex("favoriteAddedTimeMillis") != -1) {
		    favoritedTime = cursor.getLong(cursor
		            .getColumnIndexOrThrow("favoriteAddedTimeMillis"));
		}
        if (cursor.getColumnIndex("mymusicAddedTimeMillis") != -1) {
            myMusicTime = cursor.getLong(cursor
                    .getColumnIndexOrThrow("mymusicAddedTimeMillis"));
        }
        if (cursor.getColumnIndex("sort") != -1) {
            this.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("sort")));
        }
    }
     
    /**
     * The library flags go to the shared stateMap through the setters, not to fields, so
     * constructing a Song changes the state seen by every Song with the same id.
     */
    public Song(final long songId , final String songName, final long artistId, final String artistName, 
			final long albumId, final String albumName, final String coverArtFilename, final boolean isLowBitrateAvailable, 
			final int flags, final boolean isMyMusic, final boolean isFavorite, final boolean isOfflined) {
		this.songId = songId;
		this.songName = songName;
		this.artistId = artistId;
		this.artistName = artistName;
		this.albumId = albumId;
		this.albumName = albumName;
		this.coverArtFilename = coverArtFilename;
		this.isLowBitrateAvailable = isLowBitrateAvailable;
		this.flags = flags;
		// The order matters. With (true, false), NONE becomes MY_MUSIC, or an existing FAVORITE
		// stays FAVORITE and is then downgraded to MY_MUSIC. With (false, true), the state becomes
		// NONE, then FAVORITE. With (false, false), it ends at NONE.
		this.setMyMusic(isMyMusic);
		this.setFavorite(isFavorite);
		this.isOfflined = isOfflined;
	}
    
    public void setFavoritedTime(long dateAdded) {
    	favoritedTime = dateAdded;
    }
    
    public long getFavoritedTime() {
    	return favoritedTime;
    }
    
    public void setMyMusicTime(long dateAdded) {
        myMusicTime = dateAdded;
    }
    
    public long getMyMusicTime() {
        return myMusicTime;
    }
    
    /**
     * Changes only the persisted field; downloadsMap is not touched, so a DELETED or OFFLINED
     * entry there still overrides it in isOfflined().
     */
    public void setOfflined(boolean offlined) {
    	isOfflined = offlined;
    }
    
    /*
     * Positional information of this song, read from the cursor's "sort" column.
     */
    public void setPosition(int position){
        this.position = position;
    }
    
    /*
     * Positional information of this song.
     * @see #setPosition
     */
    public int getPosition(){
        return this.position;
    }
    
	@Override
	public String toString() {
		return songName + " by " + artistName + " from " + albumName;
	}
	
	@Override
    public void setMyMusic(boolean isMyMusic) {
	    setMyMusic(songId, isMyMusic);
    }
	
	/**
	 * Passing false always sets NONE, which clears a favorite as well. Passing true upgrades only
	 * from NONE, so a FAVORITE song stays FAVORITE. The putIfAbsent guarantees a key exists for
	 * the replace calls, which do nothing on absent keys.
	 */
	public static void setMyMusic(long songId, boolean isMyMusic) {
        stateMap.putIfAbsent(songId, LibraryState.NONE);
        if (!isMyMusic) {
            stateMap.replace(songId, LibraryState.NONE);
        } else {
            stateMap.replace(songId, LibraryState.NONE, LibraryState.MY_MUSIC);
        }
	}
	
    @Override
    public boolean isMyMusic() {
        // Inserting NONE first means an unknown id is recorded and the following get never returns
        // null.
        stateMap.putIfAbsent(songId, LibraryState.NONE);
        final LibraryState state = stateMap.get(songId);
        return LibraryState.MY_MUSIC.equals(state) || LibraryState.FAVORITE.equals(state);
    }
	
	@Override
	public void setFavorite(boolean isFavorite) {
	    setFavorite(songId, isFavorite);
	}
	
	/**
	 * Passing true sets FAVORITE from any state. Passing false only downgrades FAVORITE to
	 * MY_MUSIC and leaves NONE or MY_MUSIC unchanged. Example: a FAVORITE song set to false stays
	 * in my music.
	 */
	public static void setFavorite(long songId, boolean isFavorite) {
        stateMap.putIfAbsent(songId, LibraryState.NONE);
        if (isFavorite) {
            stateMap.replace(songId, LibraryState.FAVORITE);
        } else {
            stateMap.replace(songId, LibraryState.FAVORITE, LibraryState.MY_MUSIC);
        }
	}
	
	@Override
	public synchronized boolean isFavorite() {
	    stateMap.putIfAbsent(songId, LibraryState.NONE);
	    final LibraryState state = stateMap.get(songId);
	    return LibraryState.FAVORITE.equals(state);
	}
	
	@Override
	public boolean equals(Object o) {
		// Two Songs with the same id are equal even if their names or other fields differ.
		return o instanceof Song && ((Song)o).songId == this.songId;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits of the 64-bit id into the low 32, matching Long.hashCode, so
		// equal ids hash alike.
		return (int) (songId ^ (songId >>> 32));
	}
	
	/**
	 * Ignores this instance and builds a new Song from the PascalCase columns.
	 * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing. It passes 0
	 * for flags and does not read TSAdded.
	 */
	public Song readFromCursor(Cursor c) {
 		final long songId = c.getLong(c.getColumnIndexOrThrow(SONG_ID_COL));
   	final long artistId = c.getLong(c.getColumnIndexOrThrow(ARTIST_ID_COL));
   	final long albumId = c.getLong(c.getColumnIndexOrThrow(ALBUM_ID_COL));
   	final String songName = c.getString(c.getColumnIndexOrThrow(SONG_NAME_COL));
   	final String artistName = c.getString(c.getColumnIndexOrThrow(ARTIST_NAME_COL));
   	final String albumName = c.getString(c.getColumnIndexOrThrow(ALBUM_NAME_COL));
   	final String coverArtFilename = c.getString(c.getColumnIndexOrThrow(ART_FILENAME_COL));
   	final boolean isLowBitrateAvailable = c.getInt(c.getColumnIndexOrThrow(IS_STREAMABLE_COL)) == 0 ? false : true;
   	final long favoritedTime = c.getLong(c.getColumnIndexOrThrow(FAVORITED_TIME_COL));
   	final long myMusicTime = c.getLong(c.getColumnIndexOrThrow(MY_MUSIC_TIME_COL));
   	final boolean isOfflined = c.getInt(c.getColumnIndexOrThrow(IS_OFFLINED_COL)) == 0 ? false : true;
   	final boolean isMyMusic = c.getInt(c.getColumnIndexOrThrow(IS_MY_MUSIC_COL)) == 0 ? false : true;
   	final boolean isFavorite = c.getInt(c.getColumnIndexOrThrow(IS_FAVORITE_COL)) == 0 ? false : true;
   	Song song = new Song(songId, songName, artistId, artistName, 
    			albumId, albumName, coverArtFilename, isLowBitrateAvailable, 
     			0, isMyMusic, isFavorite, isOfflined);
   	song.setFavoritedTime(favoritedTime);
   	song.setMyMusicTime(myMusicTime);
   	return song;
	}

	/**
	 * Booleans are stored as Boolean values. The library flags and the offline flag are taken from
	 * the shared state and the combined isOfflined(). TSAdded is stamped with the current time on
	 * every call, and position is not stored.
	 */
	public ContentValues writeToContentValues() {
		final ContentValues song = new ContentValues();
		song.put(SONG_ID_COL, songId);
 		song.put(ARTIST_ID_COL, artistId);
	     	song.put(ALBUM_ID_COL, albumId);
	     	song.put(SONG_NAME_COL, songName);
	     	song.put(ARTIST_NAME_COL, artistName);
	     	song.put(ALBUM_NAME_COL, albumName);
	     	song.put(ART_FILENAME_COL, coverArtFilename);
	     	song.put(FLAGS_COL, flags);
	     	song.put(IS_STREAMABLE_COL, isLowBitrateAvailable);
	     	song.put(FAVORITED_TIME_COL, favoritedTime);
	     	song.put(MY_MUSIC_TIME_COL, myMusicTime);
	     	song.put(IS_OFFLINED_COL, isOfflined);
	     	song.put(IS_MY_MUSIC_COL, isMyMusic());
	     	song.put(IS_FAVORITE_COL, isFavorite());
	     	song.put("TSAdded", System.currentTimeMillis());
	     	return song;
	}
	
	public int compareTo(Song other) {
		// Orders by String.compareTo on songName, which is case-sensitive by UTF-16 code unit, so
		// two different ids with the same name compare as 0.
		return this.songName.compareTo(other.songName);
	}
	
    /**
     * Returns the current offline state of this song, or null if it has none.
     */
    public OfflineState getOfflineState() {
        // Returns null when no mark method has been called for this id.
        final OfflineState state =  downloadsMap.get(songId);
        logger.finest(Song.class.getSimpleName() + ": Song state requested for id [" 
    			+ songId + "] was: [" + (state != null ? state.toString() : "NULL") + "]");
        return state;
    }
	
	/**
	 * Marks this song as ENQUEUED.
	 */
	public void markEnqueued() {
        markEnqueued(songId);
	}
	
    /**
     * Uses put, so it overwrites whatever state the id had, including DELETED.
     */
    public static void markEnqueued(final long songId) {
		downloadsMap.put(songId, OfflineState.ENQUEUED);
		logger.finest(Song.class.getSimpleName() + ": Marked song [" + songId + "] as ENQUEUED.");
	}

	/**
	 * Returns whether or not this song is enqueued.
	 */
	public boolean isEnqueued() {
       final OfflineState state = downloadsMap.get(songId);
       logger.finest(Song.class.getSimpleName() + ": Song state requested for id [" 
   			+ songId + "] was: [" + (state != null ? state.toString() : "NULL") + "]");
	   return OfflineState.ENQUEUED.equals(state);
	}
	
	/**
	 * Marks this song as DOWNLOADING.
	 */
	public void markDownloading() {
        markDownloading(songId);
	}
	
	public static void markDownloading(final long songId) {
        downloadsMap.put(songId, OfflineState.DOWNLOADING);
        logger.finest(Song.class.getSimpleName() + ": Marked song [" + songId + "] as DOWNLOADING.");
   }
	
    /**
     * Returns whether or not this song is downloading.
     */
    public boolean isDownloading() {
        final OfflineState state = downloadsMap.get(songId);
        logger.finest(Song.class.getSimpleName() + ": Song state requested for id [" 
    			+ songId + "] was: [" + (state != null ? state.toString() : "NULL") + "]");
        return OfflineState.DOWNLOADING.equals(state);
    }
    
    /**
     * Marks this song as OFFLINED.
     */
    public void markOfflined() {
        markOfflined(songId);
	}
    
    public static void markOfflined(final long songId) {
        downloadsMap.put(songId, OfflineState.OFFLINED);
        logger.finest(Song.class.getSimpleName() + ": Marked song [" + songId + "] as OFFLINED.");
    }

    /**
     * Returns whether this song is offlined (downloaded) to the device.
     */
    public boolean isOfflined() {
        final OfflineState state = downloadsMap.get(songId);
        logger.finest(Song.class.getSimpleName() + ": Song state requested for id [" 
    			+ songId + "] was: [" + (state != null ? state.toString() : "NULL") + "]");
        // Examples: field true with no map entry gives true; field true with DELETED gives false;
        // field false with OFFLINED gives true; field false with ENQUEUED gives false.
        return (isOfflined && !OfflineState.DELETED.equals(state)) || OfflineState.OFFLINED.equals(state);
    }
    
    /**
     * Returns whether this song is either ENQUEUED or DOWNLOADING.
     */
    public boolean isOfflining() {
        final OfflineState state = downloadsMap.get(songId);
        logger.finest(Song.class.getSimpleName() + ": Song state requested for id [" 
    			+ songId + "] was: [" + (state != null ? state.toString() : "NULL") + "]");
        return OfflineState.ENQUEUED.equals(state) || OfflineState.DOWNLOADING.equals(state);
    }
    
    /**
     * Marks this song with a RESUMABLE state.
     */
    public void markResumable(final boolean force) {
        markResumable(songId, force);
    }

    /**
     * Marks this song RESUMABLE, whatever its state.
     */
    public void markResumable() {
        markResumable(songId, true);
    }
    
    /**
     * With force, put overwrites any state. Without it, putIfAbsent sets RESUMABLE only when the
     * id has no state yet, so an ENQUEUED, DOWNLOADING, OFFLINED or DELETED song keeps its state.
     */
    public static void markResumable(final long songId, final boolean force) {
        if (force) {
            downloadsMap.put(songId, OfflineState.RESUMABLE);
            logger.finer(Song.class.getSimpleName() + ": Song [" + songId + "] forced a RESUMABLE state.");
        } else {
            downloadsMap.putIfAbsent(songId, OfflineState.RESUMABLE);
            logger.finest(Song.class.getSimpleName() + ": Song [" + songId + "] requested a RESUMABLE state.");
        }
    }
    
    /**
     * Returns whether this song has a RESUMABLE state.
     */
    public boolean isResumable() {
        final OfflineState state = downloadsMap.get(songId);
        logger.finest(Song.class.getSimpleName() + ": Song state requested for id [" 
    			+ songId + "] was: [" + (state != null ? state.toString() : "NULL") + "]");
        return OfflineState.RESUMABLE.equals(state);
    }
    
    /**
     * Marks this song as DELETED.
     */
    public void markDeleted() {
		markDeleted(songId);
	}
	
	/**
	 * DELETED makes isOfflined() false even when the persisted isOfflined field is true, unless a
	 * later mark replaces it.
	 */
	public static void markDeleted(final long songId) {
       downloadsMap.put(songId, OfflineState.DELETED);
       logger.finest(Song.class.getSimpleName() + ": Marked song [" + songId + "] as DELETED.");
	}
	
	/**
	 * Returns the number of DOWNLOADING and ENQUEUED songs.
	 */
	public static int getNumActiveDownloads() {
	    // Scans every entry of the shared map in time proportional to its size; the iteration is
	    // weakly consistent, so marks made concurrently may or may not be counted.
	    int numDownloads = 0;
        for (Map.Entry<Long, OfflineState> entry : downloadsMap.entrySet()) {
            final OfflineState state = entry.getValue();
            if (OfflineState.DOWNLOADING.equals(state)
                    || OfflineState.ENQUEUED.equals(state)) {
                numDownloads++;
            }
		}
	    return numDownloads;
	}
	
	/**
	 * returns the number of RESUMABLE songs.
	 */
	public static int getNumInactiveDownloads() {
	    // Counts only RESUMABLE entries, in the same full scan as getNumActiveDownloads.
	    int numDownloads = 0;
        for (Map.Entry<Long, OfflineState> entry : downloadsMap.entrySet()) {
            final OfflineState state = entry.getValue();
            if (OfflineState.RESUMABLE.equals(state)) {
                numDownloads++;
            }
        }
        return numDownloads;
	}
	
	@Override
	public long getSongId(){
		return songId;
	}

	@Override
	public String getSongName() {
		return songName;
	}

	@Override
	public String getAlbumName() {
		return albumName;
	}

	@Override
	public long getArtistId() {
		return artistId;
	}

	@Override
	public String getArtistName() {
		return artistName;
	}

	@Override
	public boolean isLowBitrateAvailable() {
		return isLowBitrateAvailable;
	}

	@Override
	public int getFlags() {
		return flags;
	}
}
