/* Stand-in for the host client launcher's helper com.aldavio.clientstartup.webstartup.JnlpUtil:
 * this machine's IP addresses and host name, read from the JDK. */
package com.aldavio.clientstartup.webstartup;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public class JnlpUtil {

    private JnlpUtil() {
    }

    /** The addresses of all network interfaces that are up (empty if they cannot be read). */
    public static Set<String> getLocalIpSet() {
        Set<String> ips = new LinkedHashSet<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return ips;
            }
            for (NetworkInterface nif : Collections.list(interfaces)) {
                if (nif.isUp()) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        ips.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces readable: an empty set
        }
        return ips;
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
