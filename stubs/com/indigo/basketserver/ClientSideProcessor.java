/* Stand-in for the client end of the host basket server's push channel, com.indigo.basketserver.ClientSideProcessor.
 * It keeps the registered listeners; no basket server runs here, so no object is ever pushed to them. */
package com.indigo.basketserver;

import com.indigo.utils.ObjectListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientSideProcessor {

    private static final ClientSideProcessor INSTANCE = new ClientSideProcessor();

    private final List<ObjectListener> listeners = new CopyOnWriteArrayList<ObjectListener>();

    private ClientSideProcessor() {
    }

    public static ClientSideProcessor getInstance() {
        return INSTANCE;
    }

    public void addObjectListener(ObjectListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeObjectListener(ObjectListener listener) {
        listeners.remove(listener);
    }
}
