/*
 * Signs a user in by sending the username and password to authenticateUser and returning the
 * client's reply.
 */
package com.quadetia.android.lib.api.cowbell.methods;

import android.content.Context;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the authenticateUser API method.
 *
 * @see com.quadetia.android.lib.api.APIMethod
 * @see com.quadetia.android.lib.api.cowbell.methods.InitiateSession
 *
 */
public class AuthenticateUser implements APIMethod<JSONObject> {

    private final String username;
    private final String password;

    public AuthenticateUser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode,
        JSONException, IOException {
        // A null username or password is left out of the arguments, since org.json drops keys put
        // with null.
        JSONObject args = new JSONObject();
        args.put("username", username);
        args.put("password", password);
        // The password travels, so the call goes over HTTPS.
        JSONObject response = client.callRemoteMethod("authenticateUser", args, true);
        // The reply is returned unread; nothing here stores a token or session from it in the
        // client.
        return response;
    }
}
