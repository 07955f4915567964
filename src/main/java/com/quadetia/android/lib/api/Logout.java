/*
 * Ends the current session by calling "sessionLogout" with the session id and no arguments; the
 * response is discarded and null is returned.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

class Logout implements APIMethod<Void> {

    public Logout() {}

    public Void execute(Context context, long mobileId, String sessionId) throws JSONException, IOException, FaultCode {
        QuadetiaClientFactory quadetiaClientFactory = new QuadetiaClientFactory();
        QuadetiaClient quadetiaClient = quadetiaClientFactory.getQuadetiaClient(context);
        quadetiaClient.callRemoteMethod("sessionLogout", sessionId, null, false);
        return null;
    }
}
