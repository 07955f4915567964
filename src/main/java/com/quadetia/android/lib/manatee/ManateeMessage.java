package com.quadetia.android.lib.manatee;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ManateeMessage {

	// The types of information that are considered valid in a return object,
	// either returned as a command, inner field, or return value.
	public enum Commands {
		IDENTIFY,
		SUB,
		PUSH
	}
	
	public enum Types {
		SUCCESS,
		FAILURE,
		SUB_ALERT,
		UNSUB_ALERT,
		SUBINFO_CHANGE,
		PUBLISH
	}
	
	private final Commands command;
	private final Types type;
	
	private final JSONObject valuesJson;
	
	/**
	 * Constructs a new {@link ManateeMessage} object with the specified 
	 * information received from the server.
	 * 
	 * @param command
	 *            The type of command that was received from the server.
	 * @param type
	 *            The type of the message, e.g. SUCCESS or FAILURE.
	 * @param valuesJSON
	 *            The values contained in the body of this message.
	 */
	public ManateeMessage(Commands command, Types type, JSONObject valuesJSON) {
		this.command = command;
		this.type = type;
		this.valuesJson = valuesJSON;
	}

	/**
	 * Returns the command type that generated this message.
	 * 
	 * @see com.quadetia.android.lib.manatee.ManateeMessage.Commands#IDENTIFY
	 */
	public Commands getCommand() {
		return this.command;
	}

	public Types getType() {
		return this.type;
	}

	public JSONObject getValuesJson() {
		return this.valuesJson;
	}
	
	/**
	 * PUSH messages always count as successful; other messages only when
	 * their type is SUCCESS.
	 */
	public boolean isSuccess() {
		// A PUSH counts as successful even when its type is FAILURE.
		return !Commands.PUSH.equals(this.command) 
			? Types.SUCCESS.equals(this.type)
			: true;
	}
	
	/**
	 * Parses a {@link ManateeMessage} out of the JSON received from the server.
	 * 
	 * @throws JSONException
	 *             if the command, type or values can't be parsed.
	 */
	public static ManateeMessage buildFromJSON(JSONObject manateeJSON)
			throws JSONException {

		String cmdStr = manateeJSON.getString("command");
		// The name is upper-cased before lookup, so "push" and "Push" both map to PUSH.
		Commands command;
		try {
			command = Commands.valueOf(cmdStr.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			command = null;
		}
		
		if(command == null) {
			throw new JSONException(
				"Malformed manatee JSON encountered; unable to parse command " +
				"for value: [" + cmdStr + "]"
			);
		}
		
		String typeStr = manateeJSON.getString("type");
		Types type;
		try {
			type = Types.valueOf(typeStr.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			type = null;
		}
		
		if(type == null) {
			throw new JSONException(
				"Malformed manatee JSON encountered; unable to parse type " +
				"for value: [" + typeStr + "]"
			);
		}
		
		// Accepted pairs are any PUSH type, or any other command with SUCCESS or FAILURE. IDENTIFY
		// with SUB_ALERT, for example, lands in the else branch.
		if(Commands.PUSH.equals(command) || Types.SUCCESS.equals(type)
				|| Types.FAILURE.equals(type)) {
		
			/*
			 * The valuesJSON should be contained in a field named after the
			 * type itself, and is a JSONObject; a SUB reply lists its channels
			 * there as a JSONArray, which is kept under "subs".
			 */
			JSONObject valuesJSON = manateeJSON.optJSONObject(typeStr);
			if (Commands.SUB.equals(command) && manateeJSON.optJSONArray(typeStr) != null) {
				valuesJSON = new JSONObject().put("subs", manateeJSON.getJSONArray(typeStr));
			}
			
			// The field name is the type string as sent, not upper-cased: type "success" is read
			// from field "success". A missing field and one that is not an object both give null.
			if(valuesJSON == null) {
				throw new JSONException(
					"Malformed manatee JSON encountered; unable to find values " +
					"for [" + typeStr + "]"
				);
			}
			
			return new ManateeMessage(command, type, valuesJSON);
		} else {
			/*
			 * The command and type don't make sense together.
			 */
			throw new JSONException(
				"Malformed manatee JSON encountered; command was [" + 
				command.toString() + "] but type was [" + type.toString() + 
				"]"
			);
		}
	}
	
}
