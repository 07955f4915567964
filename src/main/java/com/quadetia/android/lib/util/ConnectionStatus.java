/*
 * Application subclasses implement this to report offline or disconnected state.
 */
package com.quadetia.android.lib.util;

import android.app.Application;

public abstract class ConnectionStatus extends Application {
    
    abstract public boolean isOfflineOrDisconnected();

}
