/*
 * Submits a credit-card subscription: card, name and address fields plus billing options are
 * posted as form parameters to "payByCreditCard", and the reply is returned once bSuccess equals
 * "1". Otherwise the first entry of the reply's "error" array is mapped onto a
 * PaymentStandardClient fault code, and unknown IDs become a JSONException holding the server
 * message.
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

public class SubscribeUserByCreditCard {

	private static final Logger logger = Logger.getLogger(SubscribeUserByCreditCard.class
			.getName());
	
	public JSONObject execute(final Context context, final String sessionId, final String anywhere,
			final String country, final String fName,
			final String cardType, final String expMonth, final String expYear,
			final String cardNumber, final String secCode,
			final String recurring, final String vipPackage,
			final String address1, final String city, final String state, final String region,
			final String zip, final String bExtend, final String vipToken) throws FaultCode, JSONException, IOException {
		
		// Twenty-one fields are added in all, each sent as passed with no checking in this method.
		List<BasicNameValuePair> rawData = new ArrayList<BasicNameValuePair>(24);
		rawData.add(new BasicNameValuePair("anywhere", anywhere));
		rawData.add(new BasicNameValuePair("fName", fName));
		rawData.add(new BasicNameValuePair("expMonth", expMonth));
		rawData.add(new BasicNameValuePair("expYear", expYear));
		rawData.add(new BasicNameValuePair("cardNumber", cardNumber));
		rawData.add(new BasicNameValuePair("secCode", secCode));
		
		rawData.add(new BasicNameValuePair("address1", address1));
		rawData.add(new BasicNameValuePair("country", country));
		rawData.add(new BasicNameValuePair("cardType", cardType));
		rawData.add(new BasicNameValuePair("recurring", recurring));
		rawData.add(new BasicNameValuePair("city", city));
		rawData.add(new BasicNameValuePair("state", state));
		rawData.add(new BasicNameValuePair("zip", zip));
		rawData.add(new BasicNameValuePair("region", region));
		rawData.add(new BasicNameValuePair("vipToken", vipToken));
		
		rawData.add(new BasicNameValuePair("bExtend", bExtend));
		rawData.add(new BasicNameValuePair("vipPackage", vipPackage));
		
		// These four are fixed: bCancelRecurring "1", the session, the "json" callback URL and an
		// empty callback method.
		rawData.add(new BasicNameValuePair("bCancelRecurring", "1"));
		rawData.add(new BasicNameValuePair("sessionID", sessionId));
		rawData.add(new BasicNameValuePair("callbackUrl", "json"));
		rawData.add(new BasicNameValuePair("callbackMethod", ""));
		
		logger.info("Sending credit card information.");
		
		PaymentClientFactory paymentFactory = new PaymentClientFactory();
		// A "fault" object in the reply is thrown as FaultCode inside the client, before the
		// bSuccess check runs.
		JSONObject obj = paymentFactory.getPaymentClient(context).callRemoteMethod("payByCreditCard", sessionId, rawData);
		if(obj != null) {
			// A bSuccess that is missing or other than "1" sends the reply into the error mapping
			// below.
			try {
				logger.info("Received: " + obj.toString());
				// We'll look for this, just to make sure it worked.
				boolean success = obj.getString("bSuccess").equals("1") ? true : false;
				// For bSuccess "0" this throws JSONException("bSuccess 0"), which the catch below
				// maps through "error" or rethrows.
				if(!success) throw new JSONException("bSuccess " + obj.getString("bSuccess"));
						
			} catch(JSONException e) {
				if(obj.has("error")) {
					JSONArray arr = obj.getJSONArray("error");
					// Only the first error entry counts; an empty array or a missing errorID or
					// message throws JSONException from these lookups.
					JSONObject errorObj = arr.getJSONObject(0);
					String errorID = errorObj.getString("errorID");
					String errorMessage = errorObj.getString("message");
					
					// For example, errorID "CC-04" throws FaultCode(512), FAULT_MISSING_ADDRESS;
					// each branch compares one whole ID, so their order does not matter.
					if(errorID.contentEquals("GS-02")) {
						throw new FaultCode(PaymentStandardClient.FAULT_USER_ALREADY_PREMIUM);
					} else if(errorID.contentEquals("CC-0003002")) {
						throw new FaultCode(PaymentStandardClient.FAULT_INVALID_CREDIT_CARD_INFO);
					} else if(errorID.contentEquals("CC-01")) {		
						throw new FaultCode(PaymentStandardClient.FAULT_MISSING_FIRST_OR_LAST_NAME);
					} else if(errorID.contentEquals("CC-04")) {		
						throw new FaultCode(PaymentStandardClient.FAULT_MISSING_ADDRESS);
					} else {
						throw new JSONException(errorMessage);
					}
				} else {
					// Without an "error" key the caught exception is rethrown, which is the
					// bSuccess one when bSuccess was present but not "1".
					throw e;
				}
			}
		}
		
		return obj;
	}

}
