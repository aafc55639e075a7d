/* Stand-in for the host basket server's host monitor, com.indigo.basketserver.HostMonitor:
 * reports this machine's address through the JDK. */
package com.indigo.basketserver;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostMonitor {

    private HostMonitor() {
    }

    public static InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}
