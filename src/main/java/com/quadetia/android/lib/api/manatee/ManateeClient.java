/*
 * Implements QuadetiaClient for the relay service with fixed connection details: the endpoint and
 * port getters return the first host constant and 443, and the art getters return null and 0. The
 * staging switch is inert, because useStaging stores nothing and isStaging always reports false.
 * The overload that takes a session ID forwards to the three-argument call.
 */
package com.quadetia.android.lib.api.manatee;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;

import java.io.IOException;
import java.text.DateFormat;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuadetiaClient for the relay service. The host and port come from fixed constants and never
 * from configuration.
 */
public class ManateeClient implements QuadetiaClient {
	
	private static final Logger logger = Logger.getLogger(ManateeClient.class
			.getName());
	
	private static final String API_ENDPOINT_LIVE = "relay1.service.example";
	private static final String API_ENDPOINT_ALT1 = "relay2.service.example";
	private static final String API_ENDPOINT_ALT2 = "relay3.service.example";
	
	private static final int API_PORT_TCP = 443;
	private static final int API_PORT_HTTP = 80;
	
	@Override
	public JSONObject callRemoteMethod(String method, JSONObject args,
			boolean useHttps) throws FaultCode, JSONException, IOException {
		return null;
	}
	
	@Override
	public JSONObject callRemoteMethod(String method, String sessionId, JSONObject args,
			boolean useHttps) throws FaultCode, JSONException, IOException {
		// The sessionId parameter is not forwarded; only method, args and the HTTPS flag reach the
		// other overload.
		return callRemoteMethod(method, args, useHttps);
	}
	
	@Override
	public boolean isStaging() {
		// NO-OP
		return false;
	}

	@Override
	public void useStaging(boolean useStaging) {
		// NO-OP	
	}
	
	public DateFormat getDateFormat() {
		// NO-OP
		return null;
	}

	@Override
	public CharSequence getEndpoint() {
		return API_ENDPOINT_LIVE;
	}
	
	public int getPort() {
		return API_PORT_TCP;
	}
	
	public CharSequence getArtEndpoint() {
		return null;
	}

	public int getArtPort() {
		return 0;
	}
}
