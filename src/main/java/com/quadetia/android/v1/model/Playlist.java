package com.quadetia.android.v1.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadetia.android.lib.model.LibPlaylist;
import com.quadetia.android.lib.model.Song;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * A user's own or subscribed playlist, as the playlists and subscribed_playlists tables hold it.
 * Its songs are loaded separately and are null until set. Put into intents as "playlist_parcel".
 */
public class Playlist implements LibPlaylist<Song> {

    private final long playlistId;
    private String playlistName;
    /**
     * The owner, known for subscribed playlists only; 0 and null for the user's own.
     */
    private final long userId;
    private final String username;
    private final long dateAdded;
    private final long dateModified;
    private boolean isOutOfDate;
    private final int numSongs;
    private final int numOfflineSongs;
    private List<Song> songs;

    public Playlist(final long playlistId, final String playlistName, final long userId,
            final String username, final long dateAdded, final long dateModified,
            final boolean isOutOfDate, final int numSongs, final int numOfflineSongs) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.userId = userId;
        this.username = username;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
        this.isOutOfDate = isOutOfDate;
        this.numSongs = numSongs;
        this.numOfflineSongs = numOfflineSongs;
    }

    @Override
    public long getPlaylistId() {
        return playlistId;
    }

    @Override
    public String getName() {
        return playlistName;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Milliseconds: when the playlist was created, or for a subscribed one, subscribed to.
     */
    @Override
    public long getDateAdded() {
        return dateAdded;
    }

    @Override
    public long getDateModified() {
        return dateModified;
    }

    /**
     * The date added, in the device's medium date format.
     */
    public String getDateFormatted() {
        return DateFormat.getDateInstance().format(new Date(dateAdded));
    }

    /**
     * True while the stored songs may differ from the server's; they are loaded again first.
     */
    public boolean isOutOfDate() {
        return isOutOfDate;
    }

    public void setIsOutOfDate(boolean isOutOfDate) {
        this.isOutOfDate = isOutOfDate;
    }

    /**
     * The count stored with the playlist, which is known before its songs are loaded.
     */
    @Override
    public int getNumSongs() {
        return numSongs;
    }

    public int getNumOfflineSongs() {
        return numOfflineSongs;
    }

    @Override
    public List<Song> getSongs() {
        return songs;
    }

    /**
     * Callers cast the list back to an ArrayList to put it into an intent.
     */
    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    /**
     * Whether songs have been loaded and there is at least one.
     */
    public boolean hasSongs() {
        return songs != null && !songs.isEmpty();
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(final Parcel in) {
            final Playlist playlist = new Playlist(in.readLong(), in.readString(), in.readLong(),
                    in.readString(), in.readLong(), in.readLong(), in.readInt() != 0, in.readInt(),
                    in.readInt());
            playlist.setSongs(in.createTypedArrayList(Song.CREATOR));
            return playlist;
        }

        @Override
        public Playlist[] newArray(final int size) {
            return new Playlist[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match createFromParcel. The songs go last, so that QueueService can play them.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(playlistId);
        dest.writeString(playlistName);
        dest.writeLong(userId);
        dest.writeString(username);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeInt(isOutOfDate ? 1 : 0);
        dest.writeInt(numSongs);
        dest.writeInt(numOfflineSongs);
        dest.writeTypedList(songs);
    }
}
