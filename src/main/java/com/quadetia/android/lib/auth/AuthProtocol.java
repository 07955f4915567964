package com.quadetia.android.lib.auth;

import android.content.Context;

/**
 * Session management interface for the user
 * <br /><br />
 * Implementations define their own sequence of steps for preparing, registering, logging in/out 
 * and finalizing an authenticated session.
 * 
 * @see com.quadetia.android.lib.auth.cowbell.CowbellAuthProtocol
 * 
 * @see com.quadetia.android.lib.auth.AuthManager
 */

public interface AuthProtocol {
	/**
	 * Do any pre-creation, pre-login, pre-logout, etc. processing that needs to be done for a given<br />
	 * <code>AuthProtocol</code> implementation
	 * 
	 * @return <code>true</code> if the protocol preparation was a success, <code>false</code> otherwise
	 * @throws Exception if an exception is encountered during protocol preparation
	 */
	public abstract boolean prepare(final Context context) throws Exception;
	
	/**
	 * Registers a new user
	 */
	public abstract boolean register(final Context context) throws Exception;
	
	/**
	 * Do any closing processing that needs to be done for a given<br />
	 * <code>AuthProtocol</code> implementation
	 * 
	 * @return <code>true</code> if the protocol finalization was a success, <code>false</code> otherwise
	 * @throws Exception if an exception is encountered during protocol finalization
	 */
	public abstract boolean finalize(final Context context) throws Exception;
		
	/**
	 * Logs the user in with the specified account information
	 * 
	 * @param context An Android application <code>Context</code> object
	 * @param username The username of the user to log in
	 * @param password The password for the username
	 * @return A <code>User</code> object
	 * @throws Exception If an exception occurs during the authentication process
	 */
	public abstract User login(final Context context, final String username, final String password) throws Exception;
	
	/**
	 * Logs the currently authenticated user out; should also call {@link #finalize(Context)} on success
	 * 
	 * @param context An Android application <code>Context</code> object
	 * @return <code>true</code> if the user was successfully logged out, <code>false</code> otherwise
	 * @throws Exception If an exception occurs during the process
	 */
	public abstract boolean logout(final Context context) throws Exception;
}
