/*
 * Player states that can be put in a Parcel; each one travels as its name.
 */
package com.quadetia.android.lib.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The states of an AsyncPlayer, sent in the "state" extra of state broadcasts.
 */
public enum State implements Parcelable {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    BUFFERING,
    COMPLETE,
    ERROR;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The name is written, not the ordinal, so reordering the constants keeps parcels
        // readable, while renaming one breaks them.
        dest.writeString(name());
    }

    public static final Creator<State> CREATOR = new Creator<State>() {
        @Override
        public State createFromParcel(final Parcel source) {
            // valueOf throws IllegalArgumentException for a name that no constant has.
            return State.valueOf(source.readString());
        }

        @Override
        public State[] newArray(final int size) {
            return new State[size];
        }
    };
}
