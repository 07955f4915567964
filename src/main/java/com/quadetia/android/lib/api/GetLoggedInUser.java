/*
 * Fetches current account details for the session through the remote sessionGetUserInfo method and
 * builds a new LoggedInUser from them. The response has no login time, so it is copied from the
 * user that UserManager currently returns.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class GetLoggedInUser implements APIMethod<LoggedInUser> {

    @Override
    public LoggedInUser execute(Context context, long mobileId, String sessionId)
            throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("sessionID", sessionId);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        QuadetiaClient client = factory.getQuadetiaClient(context);

        JSONObject info = client.callRemoteMethod("sessionGetUserInfo", sessionId, args, false).getJSONObject("result");

        long loggedInTime = UserManager.getInstance().getLoggedInUser(context).getLoginTime();

        // Fields read with the get methods throw JSONException when missing, while sex and
        // birthday use opt reads and tolerate absence. birthday arrives in seconds and is
        // multiplied by 1000L so the product is a long (for example 86400 becomes 86400000); a
        // missing birthday gives 0.
        LoggedInUser user = new LoggedInUser(
                info.getLong("userID"),
                info.getString("username"),
                info.getString("emailAddress"),
                info.getBoolean("isPremium"),
                info.getInt("subscriptionExpires"),
                info.getBoolean("wasVIP"),
                info.getInt("subscriptionID"),
                info.getBoolean("isRecurring"),
                info.getInt("dateNextCheck"),
                info.getBoolean("isPlus"),
                loggedInTime,
                LoggedInUser.Sex.sexValue(info.optString("sex")),
                info.optInt("birthday", 0)*1000L,
                false);

        return user;
    }
}
