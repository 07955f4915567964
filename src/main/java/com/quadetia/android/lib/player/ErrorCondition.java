package com.quadetia.android.lib.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Possible player errors
 *
 */
public enum ErrorCondition implements Parcelable {
    /**
     * Timed out waiting on operation
     */
    TIMEOUT,

    /**
     * Stream key could not be obtained (though stream keys were accepted)
     */
    STREAM_KEY_FAILED,

    /**
     * Stream key is expired
     */
    STREAM_KEY_EXPIRED,

    /**
     * Trial was not started on the current client
     */
    TRIAL_REQUIRED_NOT_STARTED,

    /**
     * All available trial plays for this client were used
     */
    TRIAL_PLAYS_EXCEEDED,

    /**
     * Trial expired for this client
     */
    TRIAL_EXPIRED,

    /**
     * User has a broken VIP status
     */
    VIP_EXPIRED,

    /**
     * Free mode specified by user is disabled by mobile broadband settings
     */
    FREE_MODE_DISABLED,

    /**
     * Connection to the remote servers (or local proxy thread) failed
     */
    CONNECTION_FAILED,

    /**
     * Could not read downloaded file
     */
    CANT_READ_FILE,

    /**
     * Request for specific range of bytes failed
     */
    RANGE_REQUEST_FAILED,

    /**
     * No content returned for stream request
     */
    NO_CONTENT,

    /**
     * Song key in cache map not set to a value indicating a valid file is available
     */
    NO_FILE_FOUND,

    /**
     * UnknownHostException thrown by some socket operation
     */
    UNKNOWN_HOST,

    RADIO_SONG_NOT_CACHED,

    MEDIA_ERROR_SERVER_DIED,

    /**
     * General error
     */
    ERROR;

    public static final String PLAYER_ERROR_EXTRA = "player_error_extra";

    @Override
    public int describeContents() {
        // Only a string is written and no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the constant's name is written, so reordering the constants keeps parcels readable,
        // but renaming one breaks reading older parcels.
        dest.writeString(name());
    }

    public static final Creator<ErrorCondition> CREATOR = new Creator<ErrorCondition>() {
        @Override
        public ErrorCondition createFromParcel(final Parcel source) {
            // valueOf throws IllegalArgumentException for a name with no matching constant and
            // NullPointerException if the string read is null.
            return ErrorCondition.valueOf(source.readString());
        }

        @Override
        public ErrorCondition[] newArray(final int size) {
            return new ErrorCondition[size];
        }
    };

}
