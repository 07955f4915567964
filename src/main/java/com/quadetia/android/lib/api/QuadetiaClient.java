package com.quadetia.android.lib.api;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is only the API; obtain an implementation
 * from a QuadetiaClientFactory object.
 */
public interface QuadetiaClient {
	/**
	 * An empty sessionId means no session. The standard client forces HTTPS whenever one is given.
	 */
	public JSONObject callRemoteMethod(String methodName, String sessionId, JSONObject args, boolean useHttps) throws FaultCode, JSONException, IOException;

	public CharSequence getEndpoint();

	public boolean isStaging();

	public void useStaging(boolean useStaging);

	/**
	 * The form for clients that carry their own session, such as the Cowbell client.
	 */
	public default JSONObject callRemoteMethod(String methodName, JSONObject args, boolean useHttps) throws FaultCode, JSONException, IOException {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " needs a session id");
	}

	public default int getPort() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no port");
	}

	public default CharSequence getArtEndpoint() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " has no art endpoint");
	}
}
