/*
 * Range failure tied to a named server, kept so callers can tell which server failed.
 */
package com.quadetia.android.lib.player.datasource;

public class RangeRequestException extends RangeNotSatisfiableException {
    private final String serverName;

    RangeRequestException(String server) {
        super(server + " isn't fulfilling ranged requests properly");
        serverName = server;
    }

    public String getServerName() {
        return serverName;
    }
}
