/*
 * Subscribe command that asks for two broadcast channels derived from one ID.
 */
package com.quadetia.android.lib.api.manatee.commands;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscribe extends ManateeCommand {

	private final String subID;
	
	public Subscribe(final String subID) {
		super("sub");
		
		this.subID = subID;
	}
	
	
	@Override
	protected void buildParams(final JSONObject params)
			throws JSONException {
		final JSONObject pub = new JSONObject();
		final JSONObject priv = new JSONObject();
		// For subID "42" the params become {"subs":[{"sub":"bcast:42"},{"sub":"bcast:p:42"}]}, the
		// plain channel first.
		pub.put("sub", "bcast:" + subID);
		priv.put("sub", "bcast:p:" + subID);
		final JSONArray subs = new JSONArray();
		subs.put(pub);
		subs.put(priv);
		
		params.put("subs", subs);
	}

}
