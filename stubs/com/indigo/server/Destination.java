/* Stand-in for the trading server's destination, com.indigo.server.Destination. Only its attribute keys are
 * used: the names of the children of a "/Destination" config. The key text is not visible in this code base;
 * "Order Direction" is this stand-in's choice. */
package com.indigo.server;

public class Destination {

    public enum DestinationAttribute {
        /** Child whose value "OUT" marks a firm. */
        ORDER_DIRECTION("Order Direction");

        private final String key;

        private DestinationAttribute(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
