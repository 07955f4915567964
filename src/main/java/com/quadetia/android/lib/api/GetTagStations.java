/*
 * Fetches the tag station list and its modification stamp through getTagStations. It returns both
 * in a small immutable Result.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch the tag stations and their modified time
 */
public class GetTagStations implements APIMethod<GetTagStations.Result> {

    /**
     * Holds the tag array together with its scaled modification time. The package-private
     * constructor means only this package creates instances.
     */
    public static class Result {
        public final long tagsModifiedTime;
        public final JSONArray tags;

        Result(long tagsModifiedTime, JSONArray tags) {
            this.tagsModifiedTime = tagsModifiedTime;
            this.tags = tags;
        }
    }

    @Override
    public Result execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        // No parameters are needed, but an empty parameters object is still sent in the request.
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject result = factory
        .getQuadetiaClient(context)
        .callRemoteMethod("getTagStations",
                          sessionId, args, false).getJSONObject("result");
        // tsModified is multiplied by 1000L, so 1500 becomes 1500000. The long literal keeps the
        // product in long arithmetic.
        return new Result(result.getLong("tsModified") * 1000L, result.getJSONArray("tags"));
    }
}
