/*
 * Packages a user ID and page number into a JSON argument object, sends it to the remote
 * "userGetSongsInLibrary" method through the client passed to execute, and returns that client's
 * reply unchanged.
 */
package com.quadetia.android.lib.api.cowbell.methods;

import android.content.Context;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGetSongsInLibrary implements APIMethod<JSONObject> {
	
	private final long userID;
	private final int pageNum;
	
	public UserGetSongsInLibrary(final long userID, final int pageNum) {
		this.userID = userID;
		this.pageNum = pageNum;
	}
	
	@Override
	public JSONObject execute(final Context context, final QuadetiaClient client)
			throws FaultCode, JSONException, IOException {
		final JSONObject args = new JSONObject();
		args.put("userID", userID);
		args.put("page", pageNum);
		// The false literal fills the interface's useHttps parameter, so this call does not
		// request HTTPS.
		return client.callRemoteMethod("userGetSongsInLibrary", args, false);
	}
	
}
