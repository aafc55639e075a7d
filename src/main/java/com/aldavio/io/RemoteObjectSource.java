package com.aldavio.io;

import com.indigo.utils.Log;
import com.aldavio.utils.rmi.RMIUtil;

/**
 * Finds a named service object: in this process when it was put into the {@link RegistrySource}
 * here, otherwise in the server's RMI registry at the "ServerHost" and "ServerPort" system
 * properties.
 */
public class RemoteObjectSource {

    private static final String CLASS_NAME = RemoteObjectSource.class.getName();

    private static final String SERVER_HOST_PROPERTY = "ServerHost";

    private static final String SERVER_PORT_PROPERTY = "ServerPort";

    private RemoteObjectSource() {
    }

    /**
     * The object (or its RMI stub) bound under the name, or null when there is none or it does not
     * implement the given interface.
     */
    public static Object getRemoteObject(String name, Class<?> remoteInterface) {
        Object object = RegistrySource.getRegistry().get(name);
        if (object == null) {
            object = lookup(name);
        }
        if (object != null && remoteInterface != null && !remoteInterface.isInstance(object)) {
            Log.error(CLASS_NAME, "getRemoteObject", name + " is not a " + remoteInterface.getName());
            return null;
        }
        return object;
    }

    private static Object lookup(String name) {
        String host = System.getProperty(SERVER_HOST_PROPERTY);
        String port = System.getProperty(SERVER_PORT_PROPERTY);
        if (host == null || port == null) {
            Log.error(CLASS_NAME, "lookup", "Cannot look up " + name + ": " + SERVER_HOST_PROPERTY + " / " + SERVER_PORT_PROPERTY + " not set");
            return null;
        }
        try {
            return RMIUtil.getRegistry(host, Integer.parseInt(port.trim())).lookup(name);
        } catch (Exception e) {
            Log.error(CLASS_NAME, "lookup", "Failed looking up " + name + " at " + host + ":" + port + ": " + e.getMessage());
            return null;
        }
    }
}
