/*
 * Confirms a credit-card subscription by posting the token, session ID and two fixed fields to
 * "payByCreditCardConfirm", returning the reply only when its bSuccess equals "1". Unlike the
 * charge step, errors are not mapped to fault codes: an "error" entry always becomes a
 * JSONException with the server message.
 */
package com.quadetia.android.lib.api.payments;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeUserByCreditCardConfirm {

	private static final Logger logger = Logger.getLogger(SubscribeUserByCreditCardConfirm.class
			.getName());
	
	public JSONObject execute(final Context context, final String sessionId, final String token) throws FaultCode, JSONException, IOException {
		List<BasicNameValuePair> rawData = new ArrayList<BasicNameValuePair>(4);
		rawData.add(new BasicNameValuePair("token", token));
		rawData.add(new BasicNameValuePair("sessionID", sessionId));
		rawData.add(new BasicNameValuePair("callbackUrl", "json"));
		rawData.add(new BasicNameValuePair("source", "android"));
		logger.info("Sending credit card confirmation.");
		
		PaymentClientFactory paymentFactory = new PaymentClientFactory();
		JSONObject obj = paymentFactory.getPaymentClient(context).callRemoteMethod("payByCreditCardConfirm", sessionId, rawData);
		if(obj != null) {
			try {
				logger.info("Received: " + obj.toString());
				
				// We'll look for this, just to make sure it worked.
				boolean success = obj.getString("bSuccess").equals("1") ? true : false;
				// bSuccess "0" throws JSONException("bSuccess 0"), sending control to the catch.
				if(!success) throw new JSONException("bSuccess " + obj.getString("bSuccess"));
					
			} catch(JSONException e) {
				// A bSuccess that is missing or other than "1", with no "error" key, rethrows the
				// original exception.
				if(obj.has("error")) {
					// Only the first entry's message is used and its errorID is not read, so every
					// server error reaches the caller as the same exception type.
					JSONArray arr = obj.getJSONArray("error");
					JSONObject errorObj = arr.getJSONObject(0);
					String errorMessage = errorObj.getString("message");
	
					throw new JSONException(errorMessage);
				} else {
					throw e;
				}
			}
		}
		
		return obj;
	}

}
