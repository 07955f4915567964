package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/**
 * Interface that documents a method in the Quadetia API. Implementations of this interface are
 * passed to the <code>APIR</code>equest<code>H</code>andler's <code>execute()</code> method to make
 * a request to the API.  Implementations will know how to pass necessary arguments to the API
 * method and how to process the results and return them in a consumer-friendly format. The method
 * <code>execute()</code> will return null if the API method specifies no return value.
 * 
 * For example, the following would execute the API method <code>pingPong</code>:
 * 
 * <pre>
 * return new APIRequestHandler&lt;Void>().execute(context, new APIMethod<Void>() {
 *     public Void execute(Context context, long mobileId, String sessionID) {
 *         // take no arguments
 *         JSONObject args = new JSONObject();
 *         // make the actual request
 *         client.callRemoteMethod("pingPong", sessionId, args, false);
 *         // this method returns no value
 *         return null;
 *     }
 * }
 * </pre>
 * 
 * @param <T> the type of the return value of the API method
 */
public interface APIMethod<T> {
    /**
     * Executes an API call to the Quadetia server, hiding error handling and logic from the
     * consumer. The actual API call is determined by the implementing class's implementation of
     * this method.
     * 
     * @param ctx Context the call is being called from.
     * @param mobileId the mobileID previously returned from the registerMobile method
     * @param sessionId the sessionID returned from the startSession method
     * @return Consumer-friendly information returned from the API.
     * @throws FaultCode if a well-formed response from the API indicated some sort of faulty
     *             request (bogus sessionID, etc)
     * @throws JSONException if the response from the API cannot be understood or was malformed
     *             (both are unlikely)
     * @throws IOException if the response from the API is interrupted due to a network failure
     */
    default T execute(Context ctx, long mobileId, String sessionId) throws FaultCode, JSONException, IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is a Cowbell method");
    }

    /**
     * The Cowbell form: the client carries the session, so the method is run against it.
     */
    default T execute(Context ctx, QuadetiaClient client) throws FaultCode, JSONException, IOException {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is a Quadetia method");
    }
}
