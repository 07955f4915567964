/*
 * Identify command carrying a session ID and user ID, serialized by ManateeCommand.toString as
 * {"command":"identify","params":{"sessionid":...,"userID":...}} with keys spelled exactly so.
 */
package com.quadetia.android.lib.api.manatee.commands;

import org.json.JSONException;
import org.json.JSONObject;

public class Identify extends ManateeCommand {

	private final String sessionID;
	private final long userID;
	
	public Identify(final String session, final long userID) {
		super("identify");
		
		this.sessionID = session;
		this.userID = userID;
	}
	
	@Override
	protected void buildParams(final JSONObject params) throws JSONException {
		params.put("sessionid", sessionID);
		params.put("userID", userID);
	}
	
}
