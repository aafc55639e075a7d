package com.aldavio.io;

import com.indigo.utils.Log;
import com.aldavio.utils.rmi.RMIUtil;

import java.rmi.Remote;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server process's registry of named service objects. Objects put here are found by name in
 * this process; remote objects are also exported and bound under the same name in the process's
 * RMI registry (the one on port "remoteAuthenticationPort"), where clients look them up.
 */
public class RegistrySource {

    private static final String CLASS_NAME = RegistrySource.class.getName();

    private static final String RMI_REGISTRY_PORT_PROPERTY = "remoteAuthenticationPort";

    private static final String RMI_REGISTRY_HOST = "localhost";

    private static final RegistrySource INSTANCE = new RegistrySource();

    private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

    /** The remote objects exported here (and so to be unexported on removal). */
    private final Set<Remote> exported = java.util.Collections.newSetFromMap(new ConcurrentHashMap<Remote, Boolean>());

    private RegistrySource() {
    }

    public static RegistrySource getRegistry() {
        return INSTANCE;
    }

    public void put(String name, Object object) {
        objects.put(name, object);
        if (object instanceof Remote) {
            bind(name, (Remote) object);
        }
    }

    /**
     * The object put under the name in this process, or null.
     */
    public Object get(String name) {
        return objects.get(name);
    }

    public void remove(String name) {
        Object object = objects.remove(name);
        if (object instanceof Remote) {
            unbind(name, (Remote) object);
        }
    }

    private void bind(String name, Remote object) {
        Integer port = Integer.getInteger(RMI_REGISTRY_PORT_PROPERTY);
        if (port == null) {
            Log.info(CLASS_NAME, "bind", "No RMI registry port set, " + name + " is available in this process only");
            return;
        }
        try {
            Remote stub;
            try {
                stub = RMIUtil.exportObject(object, 0);
                exported.add(object);
            } catch (ExportException e) {
                // Exported already (for example a UnicastRemoteObject).
                stub = RemoteObject.toStub(object);
            }
            RMIUtil.getRegistry(RMI_REGISTRY_HOST, port).rebind(name, stub);
            Log.info(CLASS_NAME, "bind", "Bound " + name + " in the RMI registry on port " + port);
        } catch (Exception e) {
            Log.warning(CLASS_NAME, "bind", "Could not bind " + name + " in the RMI registry on port " + port + ": " + e.getMessage());
        }
    }

    private void unbind(String name, Remote object) {
        Integer port = Integer.getInteger(RMI_REGISTRY_PORT_PROPERTY);
        try {
            if (port != null) {
                RMIUtil.getRegistry(RMI_REGISTRY_HOST, port).unbind(name);
            }
        } catch (Exception e) {
            Log.info(CLASS_NAME, "unbind", "Could not unbind " + name + ": " + e.getMessage());
        }
        if (exported.remove(object)) {
            try {
                UnicastRemoteObject.unexportObject(object, true);
            } catch (Exception e) {
                Log.info(CLASS_NAME, "unbind", "Could not unexport " + name + ": " + e.getMessage());
            }
        }
    }
}
