/*
 * Logs the user in on a background thread through the application's auth manager and returns
 * whether the login succeeded.
 */
package com.quadetia.android.v1.network.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.quadetia.android.v1.ApplicationState;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginAsyncTask extends AsyncTask<String, Void, Boolean> {
	private static final Logger logger = Logger.getLogger(LoginAsyncTask.class.getName());
	
	@Override protected Boolean doInBackground(String... params) {
		final Context ctx = ApplicationState.getInstance();
		// Expects params as email first, then password.
		final String email = params[0];
		final String password = params[1];
		
		Boolean result = false;
		
		try {
			result = ApplicationState.getInstance().getAuthManager().login(ctx, email, password);
		} catch(Exception e) {
			// Any exception is logged at SEVERE and reported as false, the same value a refused
			// login returns.
			logger.log(Level.SEVERE, getClass().getSimpleName() + ": " +
					"Encountered an exception of type ["+e.getClass().getSimpleName()+"] " +
					"while attempting to log the user in; aborting.", e);
			
			result = false;
		}
		
		return result;
	}
}
