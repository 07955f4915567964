package com.quadetia.android.lib.auth;

import android.content.Context;

import com.quadetia.android.lib.api.Country;
import com.quadetia.android.lib.auth.cowbell.CowbellAuthProtocol;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/**
 * This class is the single access point to user-related activities in the library.
 * <br /><br />
 * This class is running on the singleton pattern. AuthManager maintains separate, static instances for 
 * each type of service that it can make calls to:
 * <ul>
 * <li>Cowbell (AuthManager.getCowbellAuthManager())</li>
 * </ul>
 * 
 * @see com.quadetia.android.lib.auth.cowbell.CowbellAuthProtocol
 */
public class AuthManager {
	private static final Logger logger = Logger.getLogger(AuthManager.class.getName());
	
	public static final String ACTION_USER_LOGGED_IN = "AuthManager.actionUserLoggedIn";
	public static final String ACTION_USER_LOGGED_OUT = "AuthManager.actionUserLoggedOut";
	
	/**
	 * Static <code>AuthManager</code> instance pre-configured to interact exclusively with Cowbell
	 */
	private static final AuthManager cowbellInstance = new AuthManager(CowbellAuthProtocol.instance());
	
	/**
	 * The {@link com.quadetia.android.lib.auth.AuthProtocol} instance that will be used by all requests 
	 * that initiate from this <code>AuthManager</code> instance
	 */
	private final AuthProtocol authProtocol;
	
	/**
	 * Locked with <code>this</code><br /><br />
	 * The user set by the last successful login for this session
	 */
	@GuardedBy("this")
	private User currentUser;
	
	/**
	 * Locked with <code>this</code><br /><br />
	 * The country for the current user
	 */
	@GuardedBy("this")
	private Country currentCountry;
	
	/**
	 * Constructs a new <code>AuthManager</code> instance to work with the specified <code>AuthProtocol</code>
	 * 
	 * @param authProtocol The <code>AuthProtocol</code> instance to process calls with in this class
	 */
	private AuthManager(final AuthProtocol authProtocol) {
		this.authProtocol = authProtocol;
	}
	
	/**
	 * Returns the static <code>AuthManager</code> instance that is pre-configured to interact exclusively with 
	 * Cowbell
	 * 
	 * @return The static <code>AuthManager</code> instance that is pre-configured to interact exclusively with 
	 * Cowbell
	 */
	public static AuthManager getCowbellAuthManager() {
		// Every caller shares this one instance, so currentUser and currentCountry act as
		// process-wide state.
		return cowbellInstance;
	}
	
	/**
	 * Logs the user in with the specified account information
	 * 
	 * @param context An Android application <code>Context</code> object
	 * @param username The username of the user to log in
	 * @param password The password for the username
	 * @return <code>true</code> if the user was logged in successfully, <code>false</code> otherwise
	 */
	public boolean login(final Context context, final String username, final String password) {
		User user = null;
		
		try {
			// prepare must succeed before login is attempted. A false result returns early without
			// touching currentUser, so any earlier user stays set.
			if (!authProtocol.prepare(context)) {
				logger.severe(this.getClass().getSimpleName()+": AuthProtocol failed to prepare a session; "
						+ "aborting.");
				return false;
			}
			
			user = authProtocol.login(context, username, password);
		} catch (Exception e) {
			// Any exception from prepare or login also returns false and leaves currentUser as it
			// was.
			logger.log(Level.SEVERE, this.getClass().getSimpleName()+": Encountered an exception of type ["
					+e.getClass().getSimpleName()+"] while attempting to log the user in; aborting.", e);
			return false;
		}
		
		// Only the assignment holds the lock. prepare and login run outside it, so getCurrentUser
		// is not blocked while they run.
		synchronized (this) {
			// Whatever login returned is stored, including null, and the method still reports
			// true.
			currentUser = user;
		}
		logger.log(Level.WARNING, "GREAT SUCCESS! User was logged in!");
		return true;
	}
	
	/**
	 * Logs the current user out, so that no <code>User</code> is logged in
	 */
	public synchronized void logout() {
		currentUser = null;
	}
	
	/**
	 * Returns the currently logged-in <code>User</code> or null if there is no such instance
	 * 
	 * @return The currently logged-in <code>User</code> or null if there is no such instance
	 */
	public synchronized User getCurrentUser() {
		return currentUser;
	}
	
	/**
	 * Returns the country for the current user or null if it is not set
	 * 
	 * @return The country for the current user or null if it is not set
	 */
	public synchronized Country getCurrentCountry() {
		return currentCountry;
	}
}
