/*
 * Holds an artist's id and name, writes them to a Parcel and reads them back through CREATOR.
 */
package com.quadetia.android.v1.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quadetia.android.lib.model.LibArtist;

/**
 * An artist of the user's library.
 */
public class Artist implements LibArtist {

    private final long artistId;
    private final String artistName;

    public Artist(final long artistId, final String artistName) {
        this.artistId = artistId;
        this.artistName = artistName;
    }

    @Override
    public long getArtistId() {
        return artistId;
    }

    @Override
    public String getArtistName() {
        return artistName;
    }

    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        @Override
        public Artist createFromParcel(final Parcel in) {
            // The id is read before the name, the order writeToParcel writes them in; changing one
            // side alone would mix up the fields.
            return new Artist(in.readLong(), in.readString());
        }

        @Override
        public Artist[] newArray(final int size) {
            return new Artist[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(artistId);
        dest.writeString(artistName);
    }
}
