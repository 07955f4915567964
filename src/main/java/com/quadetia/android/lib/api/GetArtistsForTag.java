/*
 * Asks the remote autoplayGetArtistsForTag method which artists belong to one tag and returns
 * their IDs as a set. The tag ID is fixed at construction. execute builds the JSON arguments, gets
 * a client from a new QuadetiaClientFactory, and reads artistID from each result entry.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetArtistsForTag implements APIMethod<Set<Long>>{
    private final long tagId;

    public GetArtistsForTag(long tagId) {
        super();
        this.tagId = tagId;
    }

    @Override
    public Set<Long> execute(Context context, long mobileId, String sessionId)
            throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("tagID", tagId);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        QuadetiaClient client = factory.getQuadetiaClient(context);

        JSONObject response = client.callRemoteMethod("autoplayGetArtistsForTag", sessionId, args, false);

        JSONArray resultArray = response.getJSONArray("result");

        Set<Long> artistIds = new HashSet<Long>();
        // A HashSet drops duplicates, so two entries with the same artistID give one element, and
        // an empty result array gives an empty set.
        for(int i = 0, num = resultArray.length(); i < num; i++) {
            artistIds.add(resultArray.getJSONObject(i).getLong("artistID"));
        }
        return artistIds;
    }
}
