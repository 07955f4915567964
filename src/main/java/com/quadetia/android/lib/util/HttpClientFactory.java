/*
 * Hands out HTTP clients that share one thread-safe connection manager and one parameter set. Both
 * are created lazily on the first call, with timeouts in milliseconds: 30 seconds to connect and
 * 15 seconds to read.
 */
package com.quadetia.android.lib.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    private static ThreadSafeClientConnManager connectionManager;
    private static HttpParams params;

    private static final int HTTP_CONNECT_TIMEOUT = 30000;
    private static final int HTTP_READ_TIMEOUT = 15000;

    public HttpClient getHttpClient() {
        // Locking on the class object rather than the instance serializes the lazy setup across
        // all factory instances, since the shared fields are static.
        synchronized (this.getClass()) {
            if (connectionManager == null) {
                // A temporary default client supplies the default parameters and the standard
                // scheme registry used to build the pooled manager.
                DefaultHttpClient tmpClient = new DefaultHttpClient();
                params = tmpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(params,
                        HTTP_CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(params, HTTP_READ_TIMEOUT);
                connectionManager = new ThreadSafeClientConnManager(params,
                        tmpClient.getConnectionManager().getSchemeRegistry());
            }

            return new DefaultHttpClient(connectionManager, params);
        }
    }
}
