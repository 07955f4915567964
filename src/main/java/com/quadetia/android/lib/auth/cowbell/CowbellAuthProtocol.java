/*
 * Authenticates against the Cowbell API through one process-wide instance that lazily builds a
 * single CowbellClient and keeps it for all later calls. prepare first obtains a session ID, which
 * it requests only when the client holds an empty one, then always fetches a fresh communication
 * token, and stores both on that shared client. login sends the username and password through the
 * same client and turns the response's result object into a User. finalize reports true without
 * any request, while logout and register send nothing and report false.
 */
package com.quadetia.android.lib.auth.cowbell;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.api.cowbell.methods.AuthenticateUser;
import com.quadetia.android.lib.api.cowbell.methods.GetCommunicationToken;
import com.quadetia.android.lib.api.cowbell.methods.InitiateSession;
import com.quadetia.android.lib.auth.AuthProtocol;
import com.quadetia.android.lib.auth.User;
import com.quadetia.android.lib.auth.UserFactory;

import java.util.UUID;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.json.JSONObject;

public class CowbellAuthProtocol implements AuthProtocol {
	private static final Logger logger = Logger.getLogger(CowbellAuthProtocol.class.getName());
	
	private static final CowbellAuthProtocol instance = new CowbellAuthProtocol();
	/**
	 * Generated once when the class is initialized, so every session request in one process
	 * carries the same device ID and a restarted process gets a new one.
	 */
	private static final UUID deviceUUID = UUID.randomUUID();

	private CowbellAuthProtocol() {
		
	}
	
	public static CowbellAuthProtocol instance() {
		return instance;
	}
	
	@GuardedBy("this")
	private CowbellClient client;
	
	/**
	 * Synchronized so concurrent first calls build only one client; the context is used only by
	 * the call that builds it.
	 */
	protected synchronized CowbellClient getClient(Context context) {
		if(client == null) {
			client = new CowbellClient.Factory().build(context);
		}
		return client;
	}
	
	protected String getSession(Context context) throws Exception {
		CowbellClient client = getClient(context);
		String sessionID = client.getSessionID();
		// A null ID fails this test and is returned unchanged; only the empty string triggers an
		// InitiateSession request.
		if("".equals(sessionID)) {
			JSONObject response = ((JSONObject) new APIRequestHandler().execute(context, client, new InitiateSession(deviceUUID.toString())));
			logger.fine("Session response received");
			sessionID = response.getString("result");
			client.setSessionID(sessionID);
		}
		
		return sessionID;
	}
	
	protected String getAuthToken(Context context) throws Exception {
		CowbellClient client = getClient(context);
		JSONObject response = ((JSONObject) new APIRequestHandler().execute(context, client, new GetCommunicationToken()));
		logger.fine("Communication token received");
		String authToken = response.getString("result");
		client.setAuthToken(authToken);
		
		return authToken;
	}
	
	@Override
	public boolean prepare(Context context) throws Exception {
		// The session ID is stored on the shared client before the token request is sent through
		// that same client.
		getSession(context);
		getAuthToken(context);
		return true;
	}

	@Override
	public boolean finalize(Context context) throws Exception {
		return true;
	}

	@Override
	public User login(Context context, String username, String password) throws Exception {
		CowbellClient client = getClient(context);

		JSONObject response = ((JSONObject) new APIRequestHandler().execute(context, client, new AuthenticateUser(username, password)));
		logger.fine("Authentication response received");
		return UserFactory.fromCowbellJSON(response.getJSONObject("result"), client);
	}

	@Override
	public boolean logout(Context context) throws Exception {
		return false;
	}

	@Override
	public boolean register(Context context) {
		return false;
	}

}
