/*
 * Fetches one page of a user's library songs through userGetLibrarySongs and returns the raw
 * result object. Paging is driven by the caller, which constructs a new instance for each page.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserLibrarySongs implements APIMethod<JSONObject> {

    private final long userId;
    private final long pageNum;
    private final long pageSize;

    public GetUserLibrarySongs(long userId, long pageNum, long pageSize) {
        this.userId = userId;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
    }

    @Override
    public JSONObject execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("userID", userId);
        // pageNum and pageSize are sent exactly as given, with no range check. Validity and the
        // page numbering base are left to the server.
        args.put("pageNum", pageNum);
        args.put("pageSize", pageSize);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject result = factory
            .getQuadetiaClient(context)
            .callRemoteMethod("userGetLibrarySongs", sessionId, args, false)
            .getJSONObject("result");
        return result;
    }

}
