package com.quadetia.android.lib.model;

import android.os.Parcelable;

/**
 * Basic interface definition for an artist returned by Quadetia's Library
 * APIs.
 */
public interface LibArtist extends Parcelable {
    /**
     * As a Parcelable, an implementation also needs a public static CREATOR to be read back from a
     * Parcel.
     */
    public long getArtistId();
    public String getArtistName();
}
