/*
 * Base for relay commands: a subclass passes its command name to the constructor and fills the
 * params object in buildParams, and toString joins both into one JSON text.
 */
package com.quadetia.android.lib.api.manatee.commands;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ManateeCommand {
	
	private static final Logger logger = Logger.getLogger(ManateeCommand.class.getName());
	
	private final String command;
	private final JSONObject data;
	private final JSONObject params;
	
	public ManateeCommand(final String command) {
		this.data = new JSONObject();
		this.params = new JSONObject();
		
		this.command = command;
	}
	
	@Override
	public String toString() {
		// The same data and params objects are reused on every call, so repeated toString calls
		// overwrite keys rather than adding copies; a JSONException yields null instead of text.
		try {
			data.put("command", this.command);
			buildParams(params);
			data.put("params", params);
		} catch (final JSONException e) {
			logger.log(Level.WARNING, this.getClass().getSimpleName() + ": Unable to build JSONObject; aborting.", e);
			return null;
		}
		
		return data.toString().trim();
	}
	
	protected abstract void buildParams(final JSONObject params) throws JSONException;
}
