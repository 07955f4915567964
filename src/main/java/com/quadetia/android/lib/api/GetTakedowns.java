/*
 * Sends albumGetSongs with limit 100 and page 1 and reads result.songs. It then returns a new
 * empty HashMap, so a successful call always yields an empty map.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTakedowns<T extends LibSong> implements APIMethod<HashMap>{

    private final ArrayList<Long> fileIds;

    public GetTakedowns(ArrayList<Long> fileIds) {
        this.fileIds = fileIds;
    }

    @Override
    public HashMap execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        args.put("limit", 100);
        args.put("page", 1);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        // The call still propagates failures: a server fault throws FaultCode and a missing result
        // or songs key throws JSONException.
        factory
                .getQuadetiaClient(context)
                .callRemoteMethod("albumGetSongs", sessionId, args, false)
                .getJSONObject("result")
                .getJSONArray("songs");
        return new HashMap();
    }

}
