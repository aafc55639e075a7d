/* Stand-in for the host trading client's connection to its server, com.indigo.sahara.communicator.ZConnection.
 * No trading client session exists in this program: there is no signed-in trading user (getUserProfile()
 * returns null, and callers fall back to their own user) and the server's remote table is empty. */
package com.indigo.sahara.communicator;

import com.indigo.zclasses.UserProfile;

public class ZConnection {

    private static final ZConnection INSTANCE = new ZConnection();

    private final RemoteTable remoteTable = new RemoteTable();

    private ZConnection() {
    }

    public static ZConnection getInstance() {
        return INSTANCE;
    }

    /** The trading user signed in through this connection; null, as no trading session runs here. */
    public UserProfile getUserProfile() {
        return null;
    }

    public RemoteTable getRemoteTable() {
        return remoteTable;
    }
}
