/*
 * Redeems a promo code for a session by posting six form fields to the payment method
 * "payByPromoCode" through the shared PaymentClient, and returns the token from the reply. Replies
 * missing the expected keys are mapped from the first "error" entry onto PaymentStandardClient
 * fault codes, and unmapped IDs surface as JSONException.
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

public class SubscribeUserByCode {

	private static final Logger logger = Logger.getLogger(SubscribeUserByCode.class
			.getName());
	
	public String execute(final Context context, final String sessionId, final String code, final String bExtend) throws FaultCode, JSONException, IOException {
		
		List<BasicNameValuePair> rawData = new ArrayList<BasicNameValuePair>(6);
		rawData.add(new BasicNameValuePair("code", code));
		rawData.add(new BasicNameValuePair("callbackMethod", ""));
		rawData.add(new BasicNameValuePair("callbackUrl", "json"));
		rawData.add(new BasicNameValuePair("bExtend", bExtend));
		rawData.add(new BasicNameValuePair("bCancelRecurring", "1"));
		rawData.add(new BasicNameValuePair("sessionID", sessionId));
		logger.info("Sending promo code request.");
		
		PaymentClientFactory paymentFactory = new PaymentClientFactory();
		// A reply carrying a "fault" object has already been turned into a FaultCode inside the
		// client.
		JSONObject obj = paymentFactory.getPaymentClient(context).callRemoteMethod("payByPromoCode", sessionId, rawData);
		
		// Stays empty only when the client returns null.
		String token = ""; 
		if(obj != null) {
			try {
				// getString throws when bSuccess or token is absent, moving control to the error
				// mapping below; the value of bSuccess does not change the outcome.
				logger.info("Received: " + obj.toString());
				// We'll look for this, just to make sure it worked.
				@SuppressWarnings("unused")
				boolean success = obj.getString("bSuccess").equals("1") ? true : false;
				
				// There's always a token assuming it worked.
				token = obj.getString("token");
						
			} catch(JSONException e) {
				if(obj.has("error")) {
					// Only the first error entry is checked; an empty array or a missing errorID
					// or message throws JSONException here.
					JSONArray arr = obj.getJSONArray("error");
					JSONObject errorObj = arr.getJSONObject(0);
					String errorID = errorObj.getString("errorID");
					String errorMessage = errorObj.getString("message");
					
					// For example, errorID "PC-02" throws FaultCode(16), FAULT_INVALID_CODE, while
					// an unlisted ID throws JSONException carrying the server message.
					if(errorID.contentEquals("GS-02")) {
						throw new FaultCode(PaymentStandardClient.FAULT_USER_ALREADY_PREMIUM);
					} else if(errorID.contentEquals("PC-02")) {
						throw new FaultCode(PaymentStandardClient.FAULT_INVALID_CODE);
					} else if(errorID.contentEquals("PC-01")) {
						throw new FaultCode(PaymentStandardClient.FAULT_NO_CODE);
					} else if(errorID.contentEquals("PC-03")) {
						throw new FaultCode(PaymentStandardClient.FAULT_ALREADY_REDEEMED);
					} else {
						throw new JSONException(errorMessage);
					}
				} else {
					throw e;
				}
			}
		}
		
		return token;
	}

}
