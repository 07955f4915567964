/*
 * Sends a list of file IDs to the remote getDeletedFileIDs method and returns the IDs listed in
 * the response, in response order. execute copies the caller's list into a JSON array, makes the
 * call, logs the raw result array, then converts each element to a long.
 */
package com.quadetia.android.lib.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeletedFileIds implements APIMethod<List<Long>>{
    private final List<Long> fileIds;

    public GetDeletedFileIds(List<Long> fileIds) {
        super();
        this.fileIds = fileIds;
    }

    @Override
    public List<Long> execute(Context context, long mobileId,
            String sessionId) throws JSONException, IOException, FaultCode {
        JSONObject args = new JSONObject();
        JSONArray fileIdArray = new JSONArray();
        // The constructor keeps a reference to the caller's list, so the list is first read here;
        // changes made between construction and execute are sent.
        for(Long fileId : fileIds) {
            fileIdArray.put(fileId);
        }
        args.put("fileIDs", fileIdArray);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        JSONObject response = factory.getQuadetiaClient(context).callRemoteMethod("getDeletedFileIDs", sessionId, args, false);

        JSONArray apiResponse = response.getJSONArray("result");
        Log.d("GetDeletedFileIds", apiResponse.toString());

        List<Long> deletedIds = new ArrayList<Long>();

        for (int i = 0; i < apiResponse.length(); i++) {
            // getLong throws JSONException for an element it cannot read as a number, which aborts
            // the whole call.
            deletedIds.add(apiResponse.getLong(i));
        }
        return deletedIds;
    }

}
