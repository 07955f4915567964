/*
 * Connection states that can cross a Parcel, written and read back by constant name.
 */
package com.quadetia.android.lib.wellefen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of the link to the Wellefen kit, as WellefenService broadcasts it.
 */
public enum ConnectionState implements Parcelable {
    DISCONNECTED,
    CONNECTING,
    CONNECTED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writing name() keeps parcels independent of declaration order; renaming a constant makes
        // older parcels unreadable.
        dest.writeString(name());
    }

    public static final Creator<ConnectionState> CREATOR = new Creator<ConnectionState>() {
        @Override
        public ConnectionState createFromParcel(final Parcel source) {
            // An unknown name makes valueOf throw IllegalArgumentException rather than return
            // null.
            return ConnectionState.valueOf(source.readString());
        }

        @Override
        public ConnectionState[] newArray(final int size) {
            return new ConnectionState[size];
        }
    };
}
