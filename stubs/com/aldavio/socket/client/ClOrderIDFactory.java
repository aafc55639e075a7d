/* Stand-in for the trading client's order-id factory, com.aldavio.socket.client.ClOrderIDFactory.
 * The project uses the ids only as unique keys; random UUIDs serve. */
package com.aldavio.socket.client;

import java.util.UUID;

public class ClOrderIDFactory {

    private ClOrderIDFactory() {
    }

    public static String getUniqueClOrderID() {
        return UUID.randomUUID().toString();
    }
}
