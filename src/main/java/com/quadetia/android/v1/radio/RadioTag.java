/*
 * Defines a fixed catalogue of radio tags, each pairing a string resource ID for its display name
 * with a numeric tag ID, and lets a tag travel between components as a Parcelable. The static list
 * is filled once when the class loads, and TagStation scans it by tag ID to find a station name.
 * Parceling writes the resource ID and then the tag ID, and CREATOR reads them back in that order.
 * The resolved name is not parceled and is looked up again on demand.
 */
package com.quadetia.android.v1.radio;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadetia.android.v1.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A Parcelable radio tag: a tag name resource and a tag ID.
 */
public class RadioTag implements Parcelable {

    /**
     * Rebuilds a tag from the two fields that writeToParcel writes; the read order (int, then
     * long) must match the write order or the values are misread.
     */
    public static final Parcelable.Creator<RadioTag> CREATOR = new Parcelable.Creator<RadioTag>() {

        @Override
        public RadioTag createFromParcel(Parcel in) {
            return new RadioTag(in.readInt(), in.readLong());
        }

        @Override
        public RadioTag[] newArray(int size) {
            return new RadioTag[size];
        }
    };

    public static final String RADIO_TAG_EXTRA = "radioTag";

    /**
     * A mutable list, filled by the static block below; TagStation.getStationName finds names by
     * matching tagId here, so a tag missing from this list gets a null name.
     */
    public static final List<RadioTag> RADIO_TAGS = new ArrayList<RadioTag>();

    static {
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_80s, 55));   // 80s
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_90s_alt_rock, 9));  // 90s Alt Rock
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_alternative, 13));   // Alternative
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_ambient, 75));    // Ambient
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_bluegrass, 96));    // Bluegrass
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_blues, 230));   // Blues
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_classical, 750));   // Classical
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_classic_rock, 3529));   // Classic Rock
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_country, 80));   // Country
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_dubstep, 2563));   // Dubstep
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_electronica, 67));   // Electronica
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_experimental, 191));   // Experimental
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_folk, 122));   // Folk
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_hip_hop, 29));   // Hip-hop
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_indie, 136));   // Indie
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_jazz, 43));   // Jazz
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_latin, 528));  // Latin
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_metal, 17));   // Metal
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_oldies, 102));   // Oldies
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_pop, 56));   // Pop
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_punk, 111));   // Punk
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_rap, 3));   // Rap
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_reggae, 160));   // Reggae
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_rnb, 4));   // R&B
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_rock, 12));   // Rock
        RADIO_TAGS.add(new RadioTag(R.string.tag_station_trance, 69));   // Trance
    }

    public final long tagId;
    public final int tagNameResId;
    /**
     * Cached display name, resolved lazily by getTagName and not written to the parcel.
     */
    private String tagName;

    /**
     * Private, so instances come only from the static list or from CREATOR.
     */
    private RadioTag(int tagNameResId, long tagId) {
        this.tagNameResId = tagNameResId;
        this.tagId = tagId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(tagNameResId);
        parcel.writeLong(tagId);
    }

    /**
     * Synchronized so that concurrent callers resolve and cache the name once; the Context of the
     * first call decides the string, and later calls return that cached value even with another
     * Context.
     */
    public synchronized String getTagName(Context context) {
        if (tagName == null) {
            tagName = context.getString(tagNameResId);
        }
        return tagName;
    }

}
