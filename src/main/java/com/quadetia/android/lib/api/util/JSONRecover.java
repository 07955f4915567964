package com.quadetia.android.lib.api.util;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attempt to recover from a {@link JSONException} if the start and end of the
 * JSON string were corrupted
 */
public class JSONRecover {
	private static final Logger logger = Logger.getLogger(JSONRecover.class.getName());
	
	/**
	 * @param json A JSON string that is throwing a {@link JSONException}
	 * @return A {@link JSONObject} parsed from the text between the first
	 *         '{' and the last '}', or null if that fails
	 * @throws JSONException
	 */
    public JSONObject recover(final String json) throws JSONException {
        JSONObject jsonObject = null;
        boolean recovered = false;
        try {
            // get position of possible first {
            final int start = json.indexOf("{");
            // get position of possible last }
            final int end = json.lastIndexOf("}");
            // Needs both braces. For example, "xx{\"a\":1}yy" parses as {"a":1}, and input without
            // a '}' returns null.
            if (start > -1 && end > start) {
                // take the string between the { } characters, a new json
                // object with the problem characters removed
                // should be able to be created
                jsonObject = new JSONObject(json.substring(start, end + 1));
                recovered = true;
                logger.info("recovered from JSON parse exception");
            }
        } catch (final JSONException nfe) {
            // recover attempt failed
        }
        // Any failure logs the whole input at severe and returns null. A null json throws
        // NullPointerException from indexOf instead.
        if (!recovered) {
            logger.severe(json);
        }
        return jsonObject;
    }
}
