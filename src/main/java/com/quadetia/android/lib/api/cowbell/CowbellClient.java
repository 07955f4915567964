/*
 * Sends Cowbell API calls as JSON POSTs and turns replies that carry a fault into FaultCode
 * exceptions. Factory creates one client on first use and hands it to every caller, so the session
 * id and token set on it are shared by all of them. callRemoteMethod copies both into a request
 * header under the client's lock. It builds the URL from the endpoint and the method name, lets
 * NetworkUtil.applyHostSetting swap the host when a system property names one, and parses the
 * reply body as JSON.
 */
package com.quadetia.android.lib.api.cowbell;

import android.content.Context;

import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.QuadetiaClient;
import com.quadetia.android.lib.util.HttpClientFactory;
import com.quadetia.android.lib.util.NetworkUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client for the Cowbell API. It carries its own session id and communication token, and
 * every caller shares the one instance that the factory hands out.
 */
public class CowbellClient implements QuadetiaClient {

    /**
     * Ends in "?" so that the appended method name becomes the query string.
     */
    private static final String API_ENDPOINT = "api.quadetia.com/cowbell.php?";
    private static final String ART_ENDPOINT = "http://images.example/static/";

    private static final Logger logger = Logger.getLogger(CowbellClient.class.getName());
    /**
     * One header object, added to every request this client posts.
     */
    private static final BasicHeader contentEncoding = new BasicHeader("Content-Encoding", "text/json");

    public static class Factory {
        /**
         * Created on the first build() under the Factory.class lock and kept from then on; the
         * Context argument is not used.
         */
        private static CowbellClient instance;

        public CowbellClient build(Context context) {
            synchronized (Factory.class) {
                if (instance == null) {
                    instance = new CowbellClient();
                }
                return instance;
            }
        }
    }

    /**
     * Guarded by the client's monitor, like authToken: the setters are synchronized, and
     * callRemoteMethod copies both inside synchronized (this).
     */
    private String sessionID = "";
    private String authToken = "";

    private CowbellClient() {
    }

    public synchronized String getSessionID() {
        return sessionID;
    }

    public synchronized void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public synchronized void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * The format of the users' dates of birth (TSDOB).
     */
    public DateFormat getBirthdayFormat() {
        // A new format on each call, because SimpleDateFormat keeps mutable state and is not
        // thread-safe; Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public CharSequence getEndpoint() {
        return API_ENDPOINT;
    }

    @Override
    public CharSequence getArtEndpoint() {
        // The art URL is plain HTTP, so a quadetia.http property, if set, replaces its host.
        return NetworkUtil.applyHostSetting(ART_ENDPOINT, false);
    }

    @Override
    public boolean isStaging() {
        return false;
    }

    @Override
    public void useStaging(boolean useStaging) {
        // The Cowbell API has no staging host.
    }

    @Override
    public JSONObject callRemoteMethod(String methodName, String sessionId, JSONObject args, boolean useHttps) throws FaultCode, JSONException, IOException {
        // Stores the id on the shared client, so later calls from any caller also send it.
        setSessionID(sessionId);
        return callRemoteMethod(methodName, args, useHttps);
    }

    /**
     * Posts {"header":{"session","token"},"method","parameters"} and returns the whole reply; a
     * reply with a fault is thrown as FaultCode.
     */
    @Override
    public JSONObject callRemoteMethod(String methodName, JSONObject args, boolean useHttps) throws FaultCode, JSONException, IOException {
        final JSONObject header = new JSONObject();
        synchronized (this) {
            header.put("session", sessionID);
            header.put("token", authToken);
        }
        final JSONObject request = new JSONObject();
        request.put("header", header);
        request.put("method", methodName);
        // org.json drops a key put with null, so JSONObject.NULL keeps parameters in the request
        // as a JSON null.
        request.put("parameters", args == null ? JSONObject.NULL : args);

        final HttpPost httpPost = new HttpPost(NetworkUtil.applyHostSetting((useHttps ? "https" : "http") + "://" + getEndpoint() + methodName, useHttps));
        httpPost.addHeader(contentEncoding);
        httpPost.setEntity(new StringEntity(request.toString(), "utf-8"));
        // BasicResponseHandler throws HttpResponseException, an IOException, for any status of 300
        // or more, so only a 2xx body reaches the parser.
        final String responseBody = new HttpClientFactory().getHttpClient().execute(httpPost, new BasicResponseHandler());
        final JSONObject response = new JSONObject(responseBody);
        // A fault is logged and then thrown; a reply without one is returned whole.
        if (response.has("fault")) {
            logger.warning(methodName + " faulted: " + response.getJSONObject("fault"));
            throw FaultCode.factory(response.getJSONObject("fault"));
        }
        return response;
    }
}
