package com.quadetia.android.lib.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    /**
     * @return the device's first IPv4 address that is not a loopback one, or null if it has none.
     */
    public static String getLocalIpAddress() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            for (Enumeration<InetAddress> addrs = en.nextElement().getInetAddresses(); addrs.hasMoreElements();) {
                final InetAddress addr = addrs.nextElement();
                if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * The setting quadetia.http or quadetia.https (host:port), where it is set, replaces the host
     * of the url; unset, the url stays as the code names it.
     *
     * @param https whether the url is reached over HTTPS, which quadetia.https serves
     */
    public static String applyHostSetting(String url, boolean https) {
        return url.replaceFirst("(?<=//)[^/]*", System.getProperty(https ? "quadetia.https" : "quadetia.http", "$0"));
    }
}
