package com.aldavio.utils.rmi;

import com.indigo.utils.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * RMI registry lookup and creation and object export, over SSL sockets when RMI SSL is enabled.
 */
public class RMIUtil {

    private static final String CLASS_NAME = RMIUtil.class.getName();

    private static volatile boolean rmiSslEnabled = false;

    private RMIUtil() {
    }

    public static void setRmiSslEnabled(boolean enabled) {
        rmiSslEnabled = enabled;
    }

    public static boolean isRmiSslEnabled() {
        return rmiSslEnabled;
    }

    /**
     * Makes the key store the process's SSL identity and trust store (a self-signed server key is
     * thereby trusted), for the SSL sockets of RMI and all other default SSL connections.
     */
    public static synchronized void setSslKeystore(String keystoreFile, String password) throws Exception {
        char[] passwordChars = password == null ? null : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, passwordChars);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passwordChars);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        SSLContext.setDefault(sslContext);
        Log.info(CLASS_NAME, "setSslKeystore", "SSL key store set: " + keystoreFile);
    }

    public static Registry getRegistry(String host, int port) throws RemoteException {
        if (rmiSslEnabled) {
            return LocateRegistry.getRegistry(host, port, new SslRMIClientSocketFactory());
        }
        return LocateRegistry.getRegistry(host, port);
    }

    /**
     * Creates a registry in this process, listening on the port (on all interfaces; the host is
     * for logging only). Throws when the port is already in use.
     */
    public static Registry createRegistry(String host, int port) throws RemoteException {
        Log.info(CLASS_NAME, "createRegistry", "Creating RMI registry for " + host + ":" + port + (rmiSslEnabled ? " (SSL)" : ""));
        if (rmiSslEnabled) {
            return LocateRegistry.createRegistry(port, new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
        }
        return LocateRegistry.createRegistry(port);
    }

    /**
     * Exports the object on the port (0 for any free port) and returns its stub.
     */
    public static Remote exportObject(Remote object, int port) throws RemoteException {
        if (rmiSslEnabled) {
            return UnicastRemoteObject.exportObject(object, port, new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
        }
        return UnicastRemoteObject.exportObject(object, port);
    }
}
