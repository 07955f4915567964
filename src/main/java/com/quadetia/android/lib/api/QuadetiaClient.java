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
}
