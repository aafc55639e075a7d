/* Stand-in for the trading server's shared data table reached through com.indigo.sahara.communicator.ZConnection
 * (its type is not named by the callers). Only the firm list is used; without a trading server it is empty. */
package com.indigo.sahara.communicator;

public class RemoteTable {

    RemoteTable() {
    }

    /** The firms (outbound destinations) the trading server knows; none here. */
    public String[] getFirms() {
        return new String[0];
    }
}
