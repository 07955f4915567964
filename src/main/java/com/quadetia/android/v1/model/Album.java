/*
 * Holds an album's fixed identity and display fields along with two mutable ones, the song count
 * and the song list. Both are filled in apart from construction and travel with the album when it
 * is parcelled. writeToParcel and CREATOR form a pair that writes and reads the seven fields in
 * one order.
 */
package com.quadetia.android.v1.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadetia.android.lib.model.LibAlbum;
import com.quadetia.android.lib.model.Song;

import java.util.List;

/**
 * An album of the user's library. Its songs are loaded separately and are null until set. Put
 * into intents as "album_extra".
 */
public class Album implements LibAlbum<Song> {

    private final long albumId;
    private final String albumName;
    private final long artistId;
    private final String artistName;
    private final String coverArtFilename;
    /**
     * Kept apart from songs so it can hold a count before the list is loaded; it is 0 until
     * setNumSongs is called and is not kept in step with the list.
     */
    private int numSongs;
    private List<Song> songs;

    public Album(final long albumId, final String albumName, final long artistId,
            final String artistName, final String coverArtFilename) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.artistId = artistId;
        this.artistName = artistName;
        this.coverArtFilename = coverArtFilename;
    }

    @Override
    public long getAlbumId() {
        return albumId;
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
    public String getCoverArtFilename() {
        return coverArtFilename;
    }

    @Override
    public List<Song> getSongs() {
        return songs;
    }

    @Override
    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    /**
     * Whether songs have been loaded and there is at least one.
     */
    @Override
    public boolean hasSongs() {
        return songs != null && !songs.isEmpty();
    }

    @Override
    public int getNumSongs() {
        return numSongs;
    }

    @Override
    public void setNumSongs(int numSongs) {
        this.numSongs = numSongs;
    }

    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(final Parcel in) {
            // Java evaluates the arguments left to right, so the five reads take the fields in the
            // order writeToParcel wrote them.
            final Album album = new Album(in.readLong(), in.readString(), in.readLong(),
                    in.readString(), in.readString());
            album.setNumSongs(in.readInt());
            // A null list is written as a null typed list and comes back as null, so an album
            // without loaded songs stays that way; an empty list comes back empty.
            album.setSongs(in.createTypedArrayList(Song.CREATOR));
            return album;
        }

        @Override
        public Album[] newArray(final int size) {
            return new Album[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match createFromParcel.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(albumId);
        dest.writeString(albumName);
        dest.writeLong(artistId);
        dest.writeString(artistName);
        dest.writeString(coverArtFilename);
        dest.writeInt(numSongs);
        dest.writeTypedList(songs);
    }
}
