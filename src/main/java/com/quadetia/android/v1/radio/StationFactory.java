/*
 * Builds each kind of station through overloads chosen by argument type: a tag station filled by a
 * network request, a saved station read from the local database or newly created there, and a
 * local station from given seeds.
 */
package com.quadetia.android.v1.radio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.database.DBOpenHelper;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;

/**
 * Produces Station objects.
 */
public class StationFactory {

    public TagStation makeStation(Context context, RadioTag tag)
            throws JSONException, IOException, FaultCode {
        TagStation tagStation = new TagStation(tag);
        tagStation.loadArtistsForTag(context);
        return tagStation;
    }

    /**
     * The station row is read first and throws if it is missing, so seeds are only loaded for a
     * station that exists.
     */
    public SavedStation makeStation(long stationId) throws SQLiteException {
        SQLiteDatabase db = new DBOpenHelper().getDBConnection();
        SavedStation station = new SavedStation(db, stationId);
        station.loadSeedsFromDb(db);
        return station;
    }

    public SavedStation makeStation(String stationName, long seedArtistId, LoggedInUser user)
            throws SQLiteException {
        return SavedStation.createNew(stationName, seedArtistId, user);
    }

    public LocalStation makeStation(Set<Long> seedArtistIds) {
        return new LocalStation(seedArtistIds);
    }

}
