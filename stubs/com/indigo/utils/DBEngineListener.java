/* Stand-in for the host server's DB-engine listener interface, com.indigo.utils.DBEngineListener. */
package com.indigo.utils;

import com.indigo.neuron.client.StatusInfo;

public interface DBEngineListener {

    void exceptionThrown(DBEngineEvent e);

    /** Status 0: the database is down; 2: it is up again. */
    void onDBEngineStatusEvent(StatusInfo statusInfo);
}
