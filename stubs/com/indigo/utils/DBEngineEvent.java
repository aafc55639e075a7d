/* Stand-in for the host server's DB-engine error event, com.indigo.utils.DBEngineEvent. */
package com.indigo.utils;

import java.util.EventObject;

public class DBEngineEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public DBEngineEvent(Object source) {
        super(source);
    }
}
