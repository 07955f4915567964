/*
 * Signs a user in over the remote API. It sends the mobile id, the trimmed username and a token
 * from genToken to "sessionLoginExte", then builds a LoggedInUser from the response's result
 * object. The new session id from the response header is stored in the shared
 * APIRequestHandler.envVars and committed, so later calls can use it. Result returns the user
 * together with the token that was sent and the tracking id.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.util.Encryption;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class Login implements APIMethod<Login.Result> {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final String username;

    private final String token;

    Login(String username, String token) {
        this.username = username.trim();
        this.token = token;
    }

    public static String genToken(String username, String password) {
        // Hashes the trimmed, lowercased username followed by the hash of the trimmed password, so
        // case and spacing in the username don't change the token, while case in the password
        // does.
        return Encryption.MD5(username.trim().toLowerCase() + Encryption.MD5(password.trim()));
    }

    class Result {
        public final LoggedInUser user;
        public final String token;
        public final long userTrackingId;
        private Result(LoggedInUser user, String token, long userTrackingId) {
            this.user = user;
            this.token = token;
            this.userTrackingId = userTrackingId;
        }
    }

    public Result execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("mobileID", mobileId);
        args.put("username", username);
        args.put("token", token);
        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        JSONObject quadetiaResult = quadetiaClient.callRemoteMethod("sessionLoginExte", sessionId, args, false);
        JSONObject result = quadetiaResult.optJSONObject("result");
        // loginTime is the device clock at the moment of the response. The birthday arrives in
        // seconds and is scaled to milliseconds; when it is missing it becomes 0 and then a null
        // Date. A missing sex becomes "" and then null.
        final LoggedInUser user = new LoggedInUser(
                result.getLong("userID"),
                username,    // the username as entered, not one from the response
                result.getString("emailAddress"),
                result.getBoolean("isPremium"),
                result.getInt("subscriptionExpires"),
                result.getBoolean("wasVIP"),
                result.getInt("subscriptionID"),
                result.getBoolean("isRecurring"),
                result.getInt("dateNextCheck"),
                result.getBoolean("isPlus"),
                System.currentTimeMillis(),
                LoggedInUser.Sex.sexValue(result.optString("sex")),
                1000L * result.optInt("birthday", 0),
                false);
        // Runs after the user object is built, so a response missing a required user field throws
        // before the session id is saved.
        String sessionID = quadetiaResult.getJSONObject("header").getString("sessionID");
        EnvVars envVars = APIRequestHandler.envVars;
        envVars.setSessionId(sessionID);
        envVars.commit(context);
        logger.warning("username " + username + ", userId " + user.getUserId() + " successfully logged-in");
        return new Result(user, token, result.getLong("userTrackingID"));
    }
}
