/*
 * Creates a new account. The constructor normalizes the input and splits the display name; execute
 * sends the data to "registerUser" and maps the response into a Result with an error code and
 * message. If that call throws IOException, it logs in with the same credentials through
 * APIRequestHandler. When the returned user matches, it reports success, which covers a
 * registration the server completed even though the call failed.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser implements APIMethod<RegisterUser.Result> {

    /**
     * Length limits published for callers; this class does not check them.
     */
    public static final int MIN_USERNAME_LENGTH = 5;
    public static final int MAX_USERNAME_LENGTH = 32;
    public static final int MIN_PASSWORD_LENGTH = 5;
    public static final int MAX_PASSWORD_LENGTH = 32;

    private static final Logger logger = Logger.getLogger(RegisterUser.class.getName());

    public final String username;
    public final String password;
    public final String email;
    public final String name;
    public final String firstName;
    public final String lastName;
    public final LoggedInUser.Sex sex;
    public final String birthDate;

    public class Result {

        /**
         * Each error constant is a distinct power of two.
         */
        public static final int ERROR_UNKNOWN = 1;
        public static final int ERROR_EMAIL_TAKEN = 2;
        public static final int ERROR_USERNAME_TAKEN = 4;
        public static final int ERROR_PASSWD_LENGTH = 8;
        public static final int ERROR_MISSING_FNAME = 32;
        public static final int ERROR_MISSING_LNAME = 16;
        public static final int ERROR_USERNAME_LENGTH = 64;
        public static final int ERROR_USERNAME_INVALIDCHARS = 128;
        public static final int ERROR_INVALID_EMAIL = 256;
        public static final int ERROR_AGE_TOO_YOUNG = 512;

        public final long userId;       // user id of new user
        public final long userTrackingId;
        public final int errorCode;     // error code or 0 (zero) if no error
        public final String errorMsg;   // error message or empty string if zero (no) error

        public Result(long userId, long userTrackingId, int errorCode, String errorMsg) {
            this.userId = userId;
            this.userTrackingId = userTrackingId;
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }
    }

    RegisterUser(String username, String password, String email, String name, String birthDate, LoggedInUser.Sex sex) {
        // The username is trimmed and lowercased, the email is only lowercased, and the password
        // is kept as given.
        this.username = username.trim().toLowerCase();
        this.password = password;
        this.email = email.toLowerCase();
        this.name = name;
        this.birthDate = birthDate;
        this.sex = sex;
        // Splits at the last space: "Ann Marie Lee" gives first name "Ann Marie" and last name
        // "Lee". A name without a space leaves both empty, and a trailing space gives an empty
        // last name.
        int lastSpacePos = name.lastIndexOf(" ");
        if (lastSpacePos > -1) {
            firstName = name.substring(0, lastSpacePos);
            lastName = name.substring(++lastSpacePos, name.length());
        } else {
            firstName = "";
            lastName = "";
        }
    }

    public Result execute(Context context, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        JSONObject argsObj = new JSONObject();
        argsObj.put("username", username);
        argsObj.put("password", password);
        argsObj.put("firstName", firstName);
        argsObj.put("lastName", lastName);
        argsObj.put("emailAddress", email);
        argsObj.put("birthday", birthDate);
        // Sex.toString sends "M" for MALE and "F" for every other value; a null sex throws
        // NullPointerException here.
        argsObj.put("sex", sex.toString());

        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        try {
            JSONObject quadetiaResult = quadetiaClient.callRemoteMethod("registerUser", sessionId, argsObj, true);
            JSONObject result = quadetiaResult.getJSONObject("result");
            // Missing fields fall back to user id 0, tracking id 0, error code 0 and an empty
            // message.
            return new Result(result.optLong("userID", 0), result.optLong("userTrackingID", 0), result.optInt("errorCode", 0), result.optString("errorMsg", ""));
        } catch (IOException ioe) {
            logger.warning(ioe.getClass().getSimpleName() + " caught registering user: " + ioe.getMessage() + " attempting to recover...");
            try {
                APIRequestHandler<Login.Result> apiRequestHandler = new APIRequestHandler<>();
                Login.Result res = apiRequestHandler.execute(context, new Login(username, password));
                // Accepts the recovery only for a positive user id whose username equals the
                // requested username or email, ignoring case.
                if (res.user.getUserId() > 0 &&
                        (username.equalsIgnoreCase(res.user.getUsername()) || email.equalsIgnoreCase(res.user.getUsername()))) {
                    return new RegisterUser.Result(res.user.getUserId(), res.userTrackingId, 0, "");
                }
            } catch (Exception e) {
                // noop and just rethrow ioe caught above
            }
            // Any failure during recovery is dropped, and the original IOException reaches the
            // caller.
            throw ioe;
        }
    }

}
