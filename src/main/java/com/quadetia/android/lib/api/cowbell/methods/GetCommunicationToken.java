/*
 * Requests a token from the remote getCommunicationToken method, deriving its secretKey argument
 * from the client's session ID, so it needs a CowbellClient, the type that supplies that ID.
 */
package com.quadetia.android.lib.api.cowbell.methods;

import android.content.Context;

import com.quadetia.android.lib.api.APIMethod;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;
import com.quadetia.android.lib.api.cowbell.CowbellClient;
import com.quadetia.android.lib.util.Encryption;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for the getCommunicationToken API method.
 *
 */
public class GetCommunicationToken implements APIMethod<JSONObject> {

    /* (non-Javadoc)
     * @see com.quadetia.android.lib.api.APIMethod#execute(android.content.Context, com.quadetia.android.lib.api.QuadetiaClient)
     */
    @Override
    public JSONObject execute(Context context, QuadetiaClient client) throws FaultCode, JSONException, IOException {
        CowbellClient gclient = (CowbellClient) client;
        // A null client passes the cast and is rejected here with an IOException before any
        // request is built.
        if (gclient == null) {
            throw new IOException("Invalid client provided, must be of type QuadetiaCowbellClient; aborting.");
        }
        JSONObject args = new JSONObject();
        // The key is Encryption.MD5 applied to this client's current session ID, so it follows
        // whatever session the client holds at call time.
        args.put("secretKey", Encryption.MD5(gclient.getSessionID()));
        JSONObject response = gclient.callRemoteMethod("getCommunicationToken", args, true);
        return response;
    }

}
