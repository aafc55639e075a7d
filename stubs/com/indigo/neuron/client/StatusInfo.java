/* Stand-in for the host trading client's DB-engine status record, com.indigo.neuron.client.StatusInfo.
 * Status 0 means the database is down, 2 that it is up again (ConfigManagerImpl.onDBEngineStatusEvent). */
package com.indigo.neuron.client;

import java.io.Serializable;

public class StatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int status;

    public StatusInfo(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
