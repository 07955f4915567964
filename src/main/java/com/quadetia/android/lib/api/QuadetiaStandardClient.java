package com.quadetia.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.api.util.JSONRecover;
import com.quadetia.android.lib.util.HttpClientFactory;
import com.quadetia.android.lib.util.NetworkUtil;

import java.io.IOException;
import java.util.logging.Logger;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client class provides a layer of abstraction between the logic class and
 * the actual communication with the Quadetia servers.
 *
 * This is the standard client.
 */
public class QuadetiaStandardClient implements QuadetiaClient {
    public static final String ACTION_LOGGED_IN = "com.quadetia.android.action.LOGGED_IN";
    public static final String ACTION_LOGGED_OUT = "com.quadetia.android.action.LOGGED_OUT";
    public static final String EXTRA_RELOGIN_FAILED = "reloginFailed";
    public static final String DATETIME_FORMAT = "yyyy-MM-dd H:m:s";

    // Fault codes
    public static final int FAULT_SESSION = 8;
    /**
     * These match the numbers the server sends in a fault. Several are not single bits, so compare
     * them for equality and never combine them as flags.
     */
    public static final int FAULT_AUTH_REQUIRED = 16;
    public static final int FAULT_AUTH_FAILED = 32;
    public static final int FAULT_STREAM = 64;
    public static final int FAULT_NO_RECS = 16384;
    public static final int FAULT_TRIAL_REQUIRED_NOT_STARTED = 131071;
    public static final int FAULT_TRIAL_PLAYS_EXCEEDED = 131072;
    public static final int FAULT_TRIAL_EXPIRED = 131073;
    public static final int FAULT_FREE_MODE_DISABLED = 65536;
    public static final int FAULT_SUBSCRIPTION_EXPIRED = 34;
    public static final int FAULT_DUPE_PLAYLIST_NAME = 33;

    /**
     * Both end in "?" so that the appended method name becomes the query string.
     */
    private static final String API_ENDPOINT_LIVE = "api.quadetia.com/ws.php?";
    private static final String API_ENDPOINT_STAGING = "staging.api.quadetia.com/ws.php?";

    private static final Logger logger = Logger.getLogger(QuadetiaStandardClient.class.getName());
    private static final BasicHeader contentEncoding = new BasicHeader("Content-Encoding", "text/json");

    /**
     * After construction, read and written only through the synchronized methods below.
     */
    private boolean useStaging;

    /**
     * Package-private, so code outside this package obtains a client through
     * QuadetiaClientFactory.
     */
    QuadetiaStandardClient(Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String staging = settings.getString(context.getString(R.string.debugging_mode_selected), "live");
        // Any setting other than "live" selects staging. A missing preference defaults to live.
        this.useStaging = !staging.contentEquals("live");
        logger.config("Using staging? " + staging);
    }

    /* (non-Javadoc)
     * @see com.quadetia.android.lib.api.QuadetiaClient#getEndpoint()
     */
    @Override
    public synchronized String getEndpoint() {
         return this.useStaging ? API_ENDPOINT_STAGING : API_ENDPOINT_LIVE;
    }

    /* (non-Javadoc)
     * @see com.quadetia.android.lib.api.QuadetiaClient#useStaging(boolean)
     */
    @Override
    public synchronized void useStaging(boolean useStaging) {
        this.useStaging = useStaging;
        logger.config("Using staging? " + useStaging);
    }

    /* (non-Javadoc)
     * @see com.quadetia.android.lib.api.QuadetiaClient#isStaging()
     */
    @Override
    public synchronized boolean isStaging() {
        return useStaging;
    }

    /**
     * The actual communication method.  Takes a method string and some json arguments and
     * packages up a JSONObject request for the server.  The POST response JSON is converted into
     * a JSONObject.  If any error or fault occurs interrupting this process, an explanative exception
     * is thrown.
     *
     * @param methodName
     *            The string of the method to be called
     * @param sessionId
     *            The session id, empty for none
     * @param args
     *            The arguments to be sent to the server
     * @param useHttps
     *            Using HTTPS or HTTP; requests that carry a session id always use HTTPS
     * @return The parsed response from the server
     * @throws FaultCode
     *             if the response from the server includes a fault
     * @throws JSONException
     *             if something goes wrong with json (most likely a bad response from the server)
     * @throws IOException
     */
    @Override
    public JSONObject callRemoteMethod(String methodName, String sessionId, JSONObject args, boolean useHttps) throws FaultCode, JSONException, IOException {
        JSONObject header = new JSONObject();
        JSONObject request = new JSONObject();
        // An empty session id sends an empty header. A null one throws NullPointerException here.
        if (!sessionId.equals("")) {
            header.put("sessionID", sessionId);
        }
        request.put("header", header);
        request.put("method", methodName);
        request.put("parameters", args);
        String data = request.toString();

        // Any request carrying a session id goes over HTTPS, whatever useHttps says.
        boolean secure = useHttps || !sessionId.equals("");
        // The URL is scheme, endpoint, method name and "&android", so the query reads e.g.
        // "songAbout&android". The setting quadetia.http(s), host:port, replaces the host.
        HttpPost httpPost = new HttpPost(NetworkUtil.applyHostSetting(new StringBuilder(secure ? "https" : "http").append("://").append(getEndpoint()).append(methodName).append("&android").toString(), secure));
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseBody = "";
        try {
        	httpPost.addHeader(contentEncoding);
    		httpPost.setEntity(new StringEntity(data, "utf-8"));
        }
        catch (Exception e) {
        	logger.severe(e.getClass().getSimpleName() + " caught adding header or setting entity: " + e.getMessage());
        }

        JSONObject response;
        try {
            // BasicResponseHandler throws HttpResponseException, an IOException, for status 300 or
            // above. Error statuses therefore never reach JSON parsing.
            responseBody = new HttpClientFactory().getHttpClient().execute(httpPost, responseHandler);
            response = new JSONObject(responseBody);
        } catch (JSONException jse) {
            // Only parse failures reach here. The raw body goes to JSONRecover, and the original
            // exception is rethrown when recovery returns null.
            logger.warning("caught JSONException for " + methodName +", attempting recovery...");
            response = new JSONRecover().recover(responseBody);
            if (response == null) { throw jse; }
        }

        // A fault takes precedence over any other content and is thrown as FaultCode, so callers
        // only ever receive fault-free responses.
        if (response.has("fault")) {
            FaultCode fc = FaultCode.factory(response.getJSONObject("fault"));
            throw fc;
        }
        return response;
    }
}
