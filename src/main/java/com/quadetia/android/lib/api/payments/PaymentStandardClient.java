/*
 * Sends payment API calls as URL-encoded form POSTs and turns the replies into JSON. The base URL
 * depends on a staging flag that is read once from default shared preferences at construction, can
 * be changed through useStaging, and is read and written only under the instance lock.
 * callRemoteMethod appends the method name to that base URL, posts the parameters, parses the
 * body, falls back to JSONRecover on malformed JSON, and turns a "fault" object into a FaultCode.
 */
package com.quadetia.android.lib.api.payments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.util.JSONRecover;
import com.quadetia.android.lib.util.HttpClientFactory;
import com.quadetia.android.lib.util.NetworkUtil;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStandardClient implements PaymentClient {
	/**
	 * Each code is a distinct power of two, from 8 up to 512.
	 */
	public static final int FAULT_USER_ALREADY_PREMIUM = 8;
	public static final int FAULT_INVALID_CODE = 16;
	public static final int FAULT_NO_CODE = 32;
	public static final int FAULT_ALREADY_REDEEMED = 64;
	public static final int FAULT_INVALID_CREDIT_CARD_INFO = 128;
	public static final int FAULT_MISSING_FIRST_OR_LAST_NAME = 256;
	public static final int FAULT_MISSING_ADDRESS = 512;

	private static final Logger logger = Logger.getLogger(PaymentStandardClient.class.getName());
	private static final String API_ENDPOINT_LIVE = "https://pay.service.example/";
	private static final String API_ENDPOINT_STAGING = "https://staging-pay.service.example/";
	
	private boolean useStaging;
	
	PaymentStandardClient(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final String useStagingStr = sp.getString(context.getString(R.string.debugging_mode_selected), "live");
		// Only the exact value "live", which is also the default when the preference is unset,
		// selects the live endpoint; any other stored string turns staging on.
		useStaging = useStagingStr.contentEquals("live") ? false : true;

	    logger.config("Using staging? " + useStagingStr);
	}

	public synchronized String getEndpoint() {
		return useStaging ? API_ENDPOINT_STAGING : API_ENDPOINT_LIVE;
	}
	
	@Override
	public synchronized void useStaging(boolean useStaging) {
		this.useStaging = useStaging;
	    logger.config("Using staging? " + useStaging);
	}
	
	public synchronized boolean isStaging() {
		return this.useStaging;
	}
	
	@Override
	public JSONObject callRemoteMethod(final String method, String sessionId, 
			List<BasicNameValuePair> parameters) throws FaultCode, JSONException, IOException {
		final StringBuilder sb = new StringBuilder();
	    sb.append(getEndpoint());
	    sb.append(method);
	    final HttpPost httpPost = new HttpPost(NetworkUtil.applyHostSetting(sb.toString(), true));
	    final ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    String responseBody = "";
	    try {
			// If encoding the parameters throws, the error is only logged and the POST is still
			// sent.
			httpPost.setEntity(new UrlEncodedFormEntity(parameters));
	    } catch (final Exception e) {
	    	logger.severe(e.getClass().getSimpleName() + " caught adding header or setting entity: " + e.getMessage());
	    }
		JSONObject obj = null;
		try {
			final HttpClient httpClient = new HttpClientFactory().getHttpClient();
	    	// BasicResponseHandler returns the body as a string and throws HttpResponseException,
	    	// an IOException, for status 300 or above, which propagates to the caller.
	    	responseBody = httpClient.execute(httpPost, responseHandler);
	    	obj = new JSONObject(responseBody);
	    } catch(final JSONException jse) {
			logger.warning("caught JSONException for " + method + ", attempting recovery...");
	    	final JSONRecover jsonRecover = new JSONRecover();
	    	// Recovery runs on the raw body; when it returns null, the original parse exception is
	    	// rethrown.
	    	obj = jsonRecover.recover(responseBody);
	    	if(obj == null)
	    		throw jse;
	    }
	    // A reply {"fault":{"code":5,"message":"m"}} becomes FaultCode(5, "m"); a fault lacking
	    // either key throws JSONException instead.
	    if (obj.has("fault")) {
	        final JSONObject faultObj = obj.getJSONObject("fault");
	        throw new FaultCode(faultObj.getInt("code"), faultObj.getString("message"));
	    }
	    return obj;
	}
}
