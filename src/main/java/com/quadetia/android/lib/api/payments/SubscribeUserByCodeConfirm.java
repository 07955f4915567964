/*
 * Confirms a redeemed promo code by posting the token, session ID and two fixed fields to
 * "payByPromoCodeConfirm" and returning the client's reply as it is.
 */
package com.quadetia.android.lib.api.payments;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeUserByCodeConfirm {

	private static final Logger logger = Logger.getLogger(SubscribeUserByCodeConfirm.class
			.getName());
	
	public JSONObject execute(final Context context, final String sessionId, final String token) throws FaultCode, JSONException, IOException {
		List<BasicNameValuePair> rawData = new ArrayList<BasicNameValuePair>(3);
		rawData.add(new BasicNameValuePair("token", token));
		rawData.add(new BasicNameValuePair("sessionID", sessionId));
		rawData.add(new BasicNameValuePair("callbackUrl", "json"));
		rawData.add(new BasicNameValuePair("source", "android"));
		logger.info("Sending promo code confirmation.");
		
		PaymentClientFactory paymentFactory = new PaymentClientFactory();
		// No bSuccess or error check happens here; only a "fault" object, handled inside the
		// client, becomes an exception, so callers get any other reply, or null, unexamined.
		JSONObject obj = paymentFactory.getPaymentClient(context).callRemoteMethod("payByPromoCodeConfirm", sessionId, rawData);
		if(obj != null) logger.info("Received: " + obj.toString());
		
		return obj;
	}

}
