/*
 * Supplies a station seeded directly from a caller's set of artist IDs, named by a string resource
 * and still allowed to grow its seeds.
 */
package com.quadetia.android.v1.radio;

import android.content.Context;

import com.quadetia.android.v1.R;

import java.util.Set;

/**
 * The default station, built from a set of seed artists.
 */
public class LocalStation extends Station {

    /**
     * Leaves the inherited seed set empty.
     */
    LocalStation() {

    }

    LocalStation(Set<Long> artistIds) {
        this.setInitialSeeds(artistIds);
    }

    @Override
    public String getStationName(Context context) {
        return context.getString(R.string.default_station_name);
    }

    @Override
    public boolean canAddSeeds() {
        return true;
    }

    @Override
    float getSecondaryArtistWeightModifier() {
        return 0.9f;
    }

    @Override
    int[] getSeedArtistWeightRange() {
        // Read as {min seed weight, max seed weight}, per the contract in Station.
        return new int[] { 60, 90 };
    }

    @Override
    int getNumMaxRecentArtists() {
        return 10;
    }

}
