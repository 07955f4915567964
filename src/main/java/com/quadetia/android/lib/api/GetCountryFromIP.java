/*
 * Looks up a country for this device's local IP address through the remote getCountryFromIP method
 * and wraps the result object in a Country. The address is read once, in the constructor, so an
 * existing instance keeps that address even if the network changes; execute sends it with the
 * session ID.
 */
package com.quadetia.android.lib.api;

import android.content.Context;

import com.quadetia.android.lib.util.NetworkUtil;

import java.io.IOException;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCountryFromIP implements APIMethod<Country>{
    private final String ip;

    public GetCountryFromIP() throws SocketException {
        super();
        // Reading the address here makes construction throw the checked SocketException, which
        // callers handle before execute can run.
        this.ip = NetworkUtil.getLocalIpAddress();
    }

    @Override
    public Country execute(Context context, long mobileId, String sessionId)
            throws FaultCode, JSONException, IOException {
        JSONObject args = new JSONObject();
        args.put("ip", ip);
        args.put("sessionID", sessionId);

        QuadetiaClientFactory factory = new QuadetiaClientFactory();
        QuadetiaClient client = factory.getQuadetiaClient(context);

        JSONObject response = client.callRemoteMethod("getCountryFromIP", sessionId, args, false);

        JSONObject country = response.getJSONObject("result");

        return new Country(country);
    }



}
