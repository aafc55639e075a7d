/* Stand-in for the host client launcher's server address, com.aldavio.clientstartup.BasketServerDescriptor:
 * host and RMI port of an application server, handed to the launcher. */
package com.aldavio.clientstartup;

import java.io.Serializable;

public class BasketServerDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    // read by the launcher
    private final String host;
    private final int port;

    public BasketServerDescriptor(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
