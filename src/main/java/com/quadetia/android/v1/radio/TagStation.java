/*
 * A station for one radio tag whose seeds come from a server request for that tag's artists, and
 * which never grows its seeds. Its name is found by matching tagId against RadioTag.RADIO_TAGS and
 * is cached after the first match.
 */
package com.quadetia.android.v1.radio;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetArtistsForTag;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;

public class TagStation extends Station {

    public final long tagId;
    private String stationName;

    /**
     * Seeds stay empty until loadArtistsForTag runs.
     */
    TagStation(RadioTag tag) {
        this.tagId = tag.tagId;
    }

    TagStation(long tagId, Set<Long> seedArtistIds) {
        this.tagId = tagId;
        setInitialSeeds(seedArtistIds);
    }

    @Override
    public String getStationName(Context context) {
        // If no tag matches, the name stays null and the scan repeats on every call.
        if (stationName == null) {
            for (RadioTag tag : RadioTag.RADIO_TAGS) {
                if (tag.tagId == tagId) {
                    stationName = tag.getTagName(context);
                    break;
                }
            }
        }

        return stationName;
    }

    /**
     * Waits for the request result; exceptions propagate and leave the seeds unchanged.
     */
    void loadArtistsForTag(Context context)
            throws JSONException, IOException, FaultCode {
        Set<Long> artistUids = new APIRequestHandler<Set<Long>>().execute(context,
                new GetArtistsForTag(tagId));
        setInitialSeeds(artistUids);
    }

    @Override
    public boolean canAddSeeds() {
        return false;
    }

    @Override
    public float getSecondaryArtistWeightModifier() {
        return 0.75f;
    }

    @Override
    public int[] getSeedArtistWeightRange() {
        return new int[] { 110, 130 };
    }

    @Override
    public int getNumMaxRecentArtists() {
        return 15;
    }


}
