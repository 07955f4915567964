package com.quadetia.android.v1.radio;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for stations. Subclasses supply the name, the weights and whether seeds can grow.
 */
abstract class Station {

    /** Seed artists for this station. */
    private final HashSet<Long> initialSeeds = new HashSet<Long>();

    /**
     * Adds the given artist uids to this station's initial seeds.
     *
     * @param artistIds the artists to save as initial seeds.
     */
    protected void setInitialSeeds(Set<Long> artistIds) {
        // Seeds accumulate across calls and are never cleared. A null set or a null element throws
        // NullPointerException.
        for (long artistId : artistIds) {
            initialSeeds.add(artistId);
        }
    }

    /**
     * Returns the Set of initial seed artist uids. This Set is never
     * null, but can be empty.
     *
     * @return a Set of artist uids.
     */
    public Set<Long> getInitialSeeds() {
        // This is the live set, not a copy. Changes made by the caller change this station's
        // seeds.
        return initialSeeds;
    }

    /**
     * Should this station make an effort to grow its seed list based
     * on user interaction?
     *
     * @return true if the app should try to grow this station
     */
    abstract boolean canAddSeeds();

    /**
     * @return the secondary artist weight modifier
     */
    abstract float getSecondaryArtistWeightModifier();

    /**
     * @return an int[] representing {min seed weight, max seed weight}
     */
    abstract int[] getSeedArtistWeightRange();

    /**
     * @return an int[] representing {min weight modifier, max weight modifier}
     */
    int[] getWeightModifierRange() {
        // LocalStation, SavedStation and TagStation all use this default range of -9 to 9.
        return new int[] {-9, 9};
    }

    /**
     * @param context the context
     *
     * @return the station's name.
     */
    abstract String getStationName(Context context);

    /**
     * Gets the maximum number of artists to keep track of in the
     * recent artists list.
     *
     * @return an int
     */
    abstract int getNumMaxRecentArtists();

}
