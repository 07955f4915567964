/*
 * Resolves MD5 hash strings to server file IDs through the remote getFileIDsFromMD5Hashes method.
 * execute packs the hashes into a JSON array, logs the arguments, makes the call and turns each
 * returned pair into a map entry keyed by the lowercased hash.
 */
package com.quadetia.android.lib.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a request to the Quadetia API to retrieve a list of fileIds from file hashes.
 *
 */
public class GetFileIdsFromHash implements APIMethod<HashMap<String, Long>>{
    private final List<String> fileHashes;

    public GetFileIdsFromHash(List<String> fileHashes) {
        super();
        this.fileHashes = fileHashes;
    }

    @Override
    public HashMap<String, Long> execute(Context context, long mobileId,
            String sessionId) throws JSONException, IOException, FaultCode {

        JSONObject args = new JSONObject();
        JSONArray fileHashesArray = new JSONArray();
        for(String fileHash : fileHashes) {
            fileHashesArray.put(fileHash);
        }
        args.put("md5Hashes", fileHashesArray);
        Log.d("API - GetFileIdsFromHash", "Args: " + args.toString());

        QuadetiaClientFactory factory = new QuadetiaClientFactory();

        JSONObject response = factory.getQuadetiaClient(
                context).callRemoteMethod("getFileIDsFromMD5Hashes", sessionId,
                        args, false);

        JSONArray apiResponse = response.getJSONArray("result");

        HashMap<String, Long> fileIdMap = new HashMap<String, Long>();

        for (int i = 0; i < apiResponse.length(); i++) {
            final JSONArray returnInfo = apiResponse.getJSONArray(i);
            // Each result element is a two-item array of hash then ID, so ["AB12", 42] becomes the
            // entry ab12 → 42. The hashes are sent in the caller's case but stored lowercased, so
            // lookups must use lowercase, and if two pairs lowercase to the same key the later ID
            // wins.
            final String fileHash = returnInfo.getString(0).toLowerCase();
            final long fileId = returnInfo.getLong(1);

            fileIdMap.put(fileHash, fileId);
        }
        // Hashes that the response does not include have no entry in the map.
        Log.d("API", "Num fileIds returned: " + fileIdMap.size());
        return fileIdMap;
    }

}
