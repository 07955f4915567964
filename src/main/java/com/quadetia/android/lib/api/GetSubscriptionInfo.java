/*
 * Fetches subscription state through userGetSubscriptionInfo. It combines the userId passed in
 * with three fields read from result into a SubscriptionInfo.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch subscription info for the specified user
 */
public class GetSubscriptionInfo implements APIMethod<SubscriptionInfo> {

    private final long userId;

    public GetSubscriptionInfo(long userId) {
        this.userId = userId;
    }

    @Override
    public SubscriptionInfo execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("userID", userId);
        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        JSONObject result = factory
        .getQuadetiaClient(context)
        .callRemoteMethod("userGetSubscriptionInfo",
                          sessionId, args, false).getJSONObject("result");

        // getBoolean and getInt throw JSONException when a field is missing or cannot be
        // converted, so a partial reply produces no SubscriptionInfo. isAnywhere, subscriptionID
        // and subscriptionExpires are all required.
        SubscriptionInfo info = new SubscriptionInfo(userId, result.getBoolean("isAnywhere"),
                result.getInt("subscriptionID"), result.getInt("subscriptionExpires"));
        return info;
    }

}
