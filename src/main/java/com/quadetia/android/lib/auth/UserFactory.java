package com.quadetia.android.lib.auth;

import com.quadetia.android.lib.api.cowbell.CowbellClient;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFactory {
	private static final Logger logger = Logger.getLogger(UserFactory.class.getName());
	
	/**
	 * Creates a <code>User</code> object from a response JSON from Cowbell
	 * 
	 * @param result The JSON result, as a <code>JSONObject</code>
	 * @param client The <code>CowbellClient</code> object that processed the request; this method needs it to 
	 * know what parsing rules to use 
	 * @return A <code>User</code> object, built and initialized from the provided data
	 * @throws JSONException If an exception occurs during parsing of <code>result</code>
	 */
	public static User fromCowbellJSON(final JSONObject result, final CowbellClient client) throws JSONException {
		// getLong and getString throw JSONException when a key is missing, so any absent field
		// fails the whole parse.
		long userID = result.getLong("userID");
		String username = result.getString("FName");
		String emailAddress = result.getString("Email");
		
		Date birthday = null;
		// An unparseable TSDOB falls back to new Date(0) rather than failing. The format comes
		// from the client.
		try {
			DateFormat dateFormat = client.getBirthdayFormat();
			// A missing TSDOB key throws JSONException, not ParseException, so it is not caught
			// here and propagates.
			birthday = dateFormat.parse(result.getString("TSDOB"));
		} catch (ParseException e) {
			logger.log(Level.WARNING, UserFactory.class.getSimpleName()+": Unable to parse user's date of birth; "
					+ "using default.");
			birthday = new Date(0);
		}
		
		User.Sex sex = User.Sex.fromString(result.getString("Sex"));
		String coverImageFilename = result.getString("Picture");
		String city = result.getString("City");
		String state = result.getString("State");
		
		// followerCount is never read from the JSON, so every user built here has 0.
		long followerCount = 0;
		
		//Stashing this here so we have someway of knowing in the logs who we just made an object for
		logger.severe(UserFactory.class.getSimpleName()+": Created a new user with ID ["+userID+"]");
		
		return new User(userID, username, emailAddress, birthday, sex, coverImageFilename, city, state, 
				followerCount);
	}
}
