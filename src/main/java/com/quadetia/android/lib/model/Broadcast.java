/*
 * Holds one live broadcast as a fixed set of values that can be carried between Android components
 * through a Parcel, for example as an intent extra under one of the two key constants. Every field
 * is final and set once by the constructor, so an instance never changes after it is built.
 * writeToParcel writes the fields in one fixed order, and CREATOR reads them back in that same
 * order to rebuild an equal copy.
 */
package com.quadetia.android.lib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A model class which represents a Live Broadcast.
 */
public class Broadcast implements Parcelable
{

	/**
	 * The key to use when putting a broadcast object into an intent as an extra
	 */
    public static final String BROADCAST_EXTRA = "BroadcastExtra";
	/**
	 * The key to use when putting a broadcast ID into an intent as an extra
	 */
    public static final String BROADCAST_ID_EXTRA = "BroadcastIDExtra";

    private final String broadcastId;
    private final String broadcastTitle;
    private final String broadcastGenre;
    private final String broadcastNowPlayingSong;
    private final String broadcastNowPlayingArtist;
    private final String broadcastBackgroundUrl;
    /**
     * Passed through as given; nothing here checks that the count is non-negative.
     */
    private final int broadcastNumListeners;

    private final String broadcasterName;
    private final String broadcasterImageFilename;

    /**
     * Holds the raw play count, while the next field holds a display text built elsewhere;
     * BroadcastFactory, for example, turns 2500 into "2k" and 1000 into "1000".
     */
    private final int broadcastNumPlays;
    private final String broadcastNumPlaysString;


    /**
     * Stores each argument as is, with no null or range checks, so callers decide what empty
     * values mean.
     */
    public Broadcast(
            final String broadcastId,
            final String broadcastTitle,
            final String broadcastGenre,
            final String broadcastNowPlayingSong,
            final String broadcastNowPlayingArtist,
            final String broadcastBackgroundUrl,
            final int broadcastNumListeners,
            final String broadcasterName,
            final String broadcasterImageFilename,
            final int broadcastNumPlays,
            final String broadcastNumPlaysString) {
        super();

        this.broadcastId = broadcastId;
        this.broadcastTitle = broadcastTitle;
        this.broadcastGenre = broadcastGenre;
        this.broadcastNowPlayingSong = broadcastNowPlayingSong;
        this.broadcastNowPlayingArtist = broadcastNowPlayingArtist;
        this.broadcastBackgroundUrl = broadcastBackgroundUrl;
        this.broadcastNumListeners = broadcastNumListeners;
        this.broadcasterName = broadcasterName;
        this.broadcasterImageFilename = broadcasterImageFilename;
        this.broadcastNumPlays = broadcastNumPlays;
        this.broadcastNumPlaysString = broadcastNumPlaysString;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getBroadcastTitle() {
        return broadcastTitle;
    }

    public String getBroadcastGenre() {
        return broadcastGenre;
    }

    public String getBroadcastNowPlayingSong() {
        return broadcastNowPlayingSong;
    }

    public String getBroadcastNowPlayingArtist() {
        return broadcastNowPlayingArtist;
    }

    public String getBroadcastBackgroundUrl() {
        return broadcastBackgroundUrl;
    }

    public int getBroadcastNumListeners() {
        return broadcastNumListeners;
    }

    public String getBroadcasterName() {
        return broadcasterName;
    }

    public String getBroadcasterImageFilename() {
        return broadcasterImageFilename;
    }

    public int getBroadcastNumPlays() {
        return broadcastNumPlays;
    }

    public String getBroadcastNumPlaysString() {
        return broadcastNumPlaysString;
    }

    /**
     * Android looks this object up by name to rebuild a Broadcast from a Parcel; it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<Broadcast> CREATOR = new Parcelable.Creator<Broadcast>() {
        /**
         * {@inheritDoc}
         * <p> Parcel is serialized in the following order...
         * <br>String broadcastID
         * <br>String broadcastTitle
         * <br>String broadcastGenre
         * <br>String broadcastNowPlayingSong
         * <br>String broadcastNowPlayingArtist
         * <br>String broadcastBackgroundUrl
         * <br>int broadcastNumListeners
         * <br>String broadcasterName
         * <br>String broadcasterImageUrl
         * <br>int broadcastNumPlays
         * <br>String broadcastNumPlaysString
         */
        @Override
        public Broadcast createFromParcel(final Parcel in) {
            // The reads must follow exactly the order of the writes in writeToParcel; swapping two
            // string reads would silently swap fields, and moving an int read would misalign
            // everything after it.
            final String broadcastID = in.readString();
            final String title = in.readString();
            final String genre = in.readString();
            final String currentSong = in.readString();
            final String currentSongArtist = in.readString();
            final String backgroundUrl = in.readString();
            final int numListeners = in.readInt();
            final String broadcasterName = in.readString();
            // This value is the one writeToParcel wrote from broadcasterImageFilename, and it goes
            // back into that field.
            final String broadcasterImageURL = in.readString();
            final int numPlays = in.readInt();
            final String numPlaysString = in.readString();

            // Arguments follow the constructor's order, which differs from the names used in this
            // method, so keep them aligned when adding a field.
            return new Broadcast(broadcastID, title, genre, currentSong, currentSongArtist,
                    backgroundUrl, numListeners, broadcasterName, broadcasterImageURL, numPlays, numPlaysString);
        }

        @Override
        public Broadcast[] newArray(final int size) {
            // Returns an array of null slots for the framework to fill.
            return new Broadcast[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Any new field must be written here and read in createFromParcel at the same position;
        // the flags argument is not used.
        dest.writeString(broadcastId);
        dest.writeString(broadcastTitle);
        dest.writeString(broadcastGenre);
        dest.writeString(broadcastNowPlayingSong);
        dest.writeString(broadcastNowPlayingArtist);
        dest.writeString(broadcastBackgroundUrl);
        dest.writeInt(broadcastNumListeners);
        dest.writeString(broadcasterName);
        dest.writeString(broadcasterImageFilename);
        dest.writeInt(broadcastNumPlays);
        dest.writeString(broadcastNumPlaysString);
    }

}
