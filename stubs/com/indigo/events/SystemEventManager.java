/* Stand-in for the host server's system-event hub, com.indigo.events.SystemEventManager. It keeps the
 * registered DB-engine listeners; no DB-engine watchdog runs here, so no status event is sent to them. */
package com.indigo.events;

import com.indigo.utils.DBEngineListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemEventManager {

    private static final SystemEventManager INSTANCE = new SystemEventManager();

    private final List<DBEngineListener> dbEngineListeners = new CopyOnWriteArrayList<DBEngineListener>();

    private SystemEventManager() {
    }

    public static SystemEventManager getInstance() {
        return INSTANCE;
    }

    public void registerDBEngineListener(DBEngineListener listener) {
        if (listener != null && !dbEngineListeners.contains(listener)) {
            dbEngineListeners.add(listener);
        }
    }

    public void unregisterDBEngineListener(DBEngineListener listener) {
        dbEngineListeners.remove(listener);
    }
}
