package com.quadetia.android.lib.api;

import android.content.Context;

import java.io.IOException;
import java.util.logging.Logger;

import org.json.JSONException;

/**
 * Executes an implementation of an APIMethod that documents a call to the Quadetia API.
 * Wraps up all error handling and control flow such that the executed APIMethod needs only take
 * parameters and parse the response. In order to use this class and the <code>APIMethod</code>
 * interface, consider the following example:
 * 
 * <pre>
 * QuadetiaUser user = (QuadetiaUser) data; // class with getPin() as an accessor for the
 * // PIN
 * return new APIRequestHandler&lt;Boolean>().execute(context, new APIMethod&lt;Boolean>() {
 *     public Boolean execute(Context ctx, long mobileId, String sessionID) {
 *         // takes the PIN as an argument
 *         JSONObject args = new JSONObject();
 *         args.put("pin", user.getPin());
 *         // make the actual call to the API
 *         client.callRemoteMethod("confirmtapatapassword", sessionId, args);
 *         // if the PIN was invalid, a fault code would be thrown and we would never get here
 *         return true;
 *     }
 * }
 * </pre>
 * 
 * @param <T> the type of the return value of the API method implemented by the preceding
 *            <code>APIMethod</code>
 */
public class APIRequestHandler <T> {
    
    public static final boolean USE_MOCK_API = false;
    
    private static final Logger logger = Logger.getLogger(APIRequestHandler.class.getName());
    /**
     * Guards the lazy creation of envVars, the session and registration setup, and the fault
     * recovery below, so that concurrent requests start only one session and register the device
     * only once.
     */
    private static final Object initLock = new Object();
    
    static EnvVars envVars;
    /**
     * Only execute() checks this flag; executeRegardless() ignores it.
     */
    public static synchronized void setoffline(boolean isOffline) { APIRequestHandler.isOffline = isOffline; }
	private static boolean isOffline = false;
	
    /**
     * Executes an API call to the Quadetia server, hiding error handling and logic from the
     * consumer. User login, session control, and network errors are handled here. The actual API
     * call is determined by the <code>APIMethod</code> implementation being executed.
     * 
     * @param ctx The context the call is being called from.
     * @param apiMethod The implementation of APIMethod that will do the actual requesting and
     *            response-parsing
     * @return Consumer-friendly information returned from the API.
     * @throws FaultCode if a well-formed response from the API indicated some sort of faulty
     *             request (bogus sessionID, invalid PIN, etc)
     * @throws JSONException if the response from the API cannot be understood or was malformed
     *             (both are unlikely)
     * @throws IOException if the response from the API is interrupted due to a network failure
     */
    public T execute(Context ctx, APIMethod<T> apiMethod) throws FaultCode, JSONException,
            IOException {
    	
    	// When offline, execute() fails at once with an IOException. The retry loop never runs, so
    	// no network attempt is made.
    	synchronized (getClass())
    	{
    		if (isOffline)
    			throw new IOException("application is offline or disconnected");
    	}

    	// All online requests go through the same path as executeRegardless().
    	return executeRegardless(ctx,  apiMethod);
    }
    
    /**
     * Runs a Cowbell method against its client, which carries the session itself. Network errors
     * get 3 retries, as in executeRegardless.
     */
    public <R> R execute(Context ctx, QuadetiaClient client, APIMethod<R> apiMethod) throws FaultCode, JSONException, IOException {
        synchronized (getClass()) {
            if (isOffline)
                throw new IOException("application is offline or disconnected");
        }
        int networkRetries = 0;
        while (true) {
            try {
                return apiMethod.execute(ctx, client);
            } catch (IOException e) {
                if (++networkRetries > 3) {
                    throw e;
                }
                logger.warning(e.getClass().getSimpleName() + " caught issuing API request for "
                        + apiMethod.getClass().getSimpleName() + ": " + e.getMessage()
                        + "; retry attempt # " + networkRetries + "...");
            }
        }
    }

    /**
     * Makes sure a session ID, mobile ID and country exist before calling apiMethod. Network
     * errors get 3 retries (4 attempts in all), and one retry follows recovery from fault 16 or 8.
     */
    public T executeRegardless(Context ctx, APIMethod<T> apiMethod) throws FaultCode, JSONException, IOException {
    	
    	// ensure our sessionID and mobileID are set
    	synchronized (initLock)
    	{
	        // Built from the application context, so the shared static instance does not hold on
	        // to the caller's context.
	        if (envVars == null)
	            envVars = new EnvVars(ctx.getApplicationContext());
	
	        // An empty session ID is the default EnvVars reads when none is stored. StartSession
	        // gets 0 and "" because no IDs exist yet.
	        if (envVars.getSessionId().equals(""))
	        {
	        	logger.info("getting a new session...");
	            final StartSession.Result res = (new StartSession()).execute(ctx, 0, "");
	            envVars.setSessionId(res.sessionId);
	        }
	        // This runs after the session step because RegisterMobile is sent the session ID. A
	        // mobile ID of 0 means the device is not yet registered.
	        if (envVars.getMobileId() == 0)
	        {
	        	logger.info("registering the device...");
	        	final RegisterMobile.Result result = (new RegisterMobile()).execute(ctx, 0, envVars.getSessionId());
	            envVars.setMobileId(result.mobileId);
	            envVars.setCountry(result.country);
	        }
	        // Country stays null when the stored value failed to parse and no registration ran, so
	        // it is looked up by IP instead.
	        if (envVars.getCountry() == null) {
	           Country country = new GetCountryFromIP().execute(ctx, 0, envVars.getSessionId());
	           envVars.setCountry(country);
	        }
	
	        // commit() writes only if a setter ran, so calling it on every request costs nothing
	        // once setup is done.
	        envVars.commit(ctx);
    	}
        
        // Counts IOExceptions over the whole call, including those thrown by StartSession or
        // relogin during fault recovery.
        int networkRetries = 0;
        // Only one fault recovery is allowed per call. The next FaultCode of any code is rethrown.
        boolean didRetryOnFault = false;
        T result = null;
        final Context appCtx = ctx.getApplicationContext();
        while(true) {
            try {
                // network errors raised while recovering from a fault are retried as well
                try {
                	// The IDs are read again on each pass, so a retry uses a session renewed by
                	// recovery.
                	result = apiMethod.execute(ctx, envVars.getMobileId(), envVars.getSessionId());
                	return result;
                } catch (FaultCode fc) {
                    if (didRetryOnFault) {
                        logger.warning("retries exceeded; rethrowing fault code: " + fc.getCode());
                        throw fc;
                    }
                    didRetryOnFault = true;
                    // Code 16 is handled as "user not logged in".
                    if (fc.getCode() == QuadetiaStandardClient.FAULT_AUTH_REQUIRED) {
                        logger.warning(apiMethod.getClass().getSimpleName() + " failed b/c user not logged-in, attemping to recover...");
                        // The login time is taken before waiting on the lock. If another thread
                        // logged in again meanwhile, the times differ and this thread only
                        // retries.
                        final long lastLoginTime = UserManager.getInstance().getLoggedInUser(appCtx).getLoginTime();
                        synchronized(initLock) {
                        	// A user ID above 0 means a user is logged in to the app. Otherwise
                        	// the call is still retried once and any second fault is rethrown.
                        	if ((UserManager.getInstance().getLoggedInUser(appCtx).getUserId() > 0) && 
                        		(lastLoginTime == UserManager.getInstance().getLoggedInUser(appCtx).getLoginTime()))
                        	{
	                            UserManager.getInstance().reloginUsingToken(appCtx);
                        	}
                        	else
                        	{
                        		logger.warning("but won't because the user isn't logged-in to the app");
                        	}
                        }
                    } else if (fc.getCode() == QuadetiaStandardClient.FAULT_SESSION) {
                        logger.warning(apiMethod.getClass().getSimpleName() + " failed b/c of session error, restarting session...");
                        // The old ID is captured before the lock. If another thread already
                        // renewed the session, the comparison fails and the retry uses the new ID.
                        final String oldSessionId = envVars.getSessionId();
                        // renew session via a start session call
                        synchronized(initLock) {
                        	if (oldSessionId.equals(envVars.getSessionId())) {
	                            // The stale session ID is passed along with the current mobile ID.
	                            final StartSession.Result res = (new StartSession()).execute(ctx,
	                                    envVars.getMobileId(), envVars.getSessionId());
	                            envVars.setSessionId(res.sessionId);
	                            // The new session is persisted before the relogin, which relies on
	                            // it.
	                            envVars.commit(appCtx);
	
	                            // relogin user
	                            UserManager.getInstance().reloginUsingToken(appCtx);
                        	}
                        }
                    } else {
                        // Any other code is not recoverable and is thrown on its first occurrence.
                        throw fc;
                    }
                }
            } catch (IOException e) {
                // Example: the 1st, 2nd and 3rd failures retry, and the 4th (count 4 > 3) is
                // thrown.
                if (++networkRetries > 3) {
                    // max retries reached
                    throw e;
                }

                logger.warning(e.getClass().getSimpleName() + " caught issuing API request for "
                        + apiMethod.getClass().getSimpleName() + ": " + e.getMessage()
                        + "; retry attempt # " + networkRetries + "...");
            }
        }
    }

    /**
     * Returns an immutable instance of all the environment variables used for API requests. This
     * instance is just informational - changing this object will not affect anything in the
     * communication to the API.
     * 
     * @param ctx Context to retrieve necessary environment variables.
     * @return the immutable environment variables used during communication to the API.
     */
    public final static EnvVars.Info getEnvVarsInfo(Context ctx) {
        // May run before any request, in which case the values are the stored ones: an empty
        // session, mobile ID 0, or a null country.
        synchronized (initLock) {
            if (envVars == null)
                envVars = new EnvVars(ctx.getApplicationContext());
        }

        return new EnvVars.Info(envVars.getMobileId(), envVars.getSessionId(), envVars
                .getCountry());
    }
}
