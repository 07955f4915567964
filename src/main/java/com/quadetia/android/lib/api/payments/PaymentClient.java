package com.quadetia.android.lib.api.payments;

import com.quadetia.android.lib.api.FaultCode;

import java.io.IOException;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport for the payments API. Callers pass a method name and form parameters, and they get the
 * parsed JSON reply.
 */
public interface PaymentClient {
	
	/**
	 * Communicate with the payments api.
	 * @param method api method name
	 * @param sessionId session ID of the user
	 * @param parameters for uploading
	 * @return JSONObject with the result
	 * @throws FaultCode Any faults thrown by the API
	 * @throws JSONException Any issues parsing JSON
	 * @throws IOException Any issues with HTTP(S)
	 */
	public JSONObject callRemoteMethod(final String method, final String sessionId,
			List<BasicNameValuePair> parameters) throws FaultCode, JSONException, IOException;

	/**
	 * Enable or disable using a staging server instead of the real
	 * server.
	 * 
	 * @param useStaging Flag to turn staging server on or off.
	 */
	public void useStaging(boolean useStaging);
	
}
