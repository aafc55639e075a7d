package com.indigo.utils.properties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The process-wide property store. A process fills it with {@link #init(Properties)} and
 * {@link #setProperty(String, String)}; a key it does not hold is looked up in the system
 * properties, so settings can also be given with -Dkey=value.
 * <p>
 * It also records whether this process is a client or a server, and has getters for the well-known
 * keys: install root ("Root"), naming provider ("java.naming.provider.url"), basket server hosts and
 * ports ("BasketServer_HOST", "BasketServer_PORT": comma lists), the SMF table ("SMF_TABLE") and RMI
 * over SSL ("RMI_SSL", "SSL_KEY_STORE_FILE", "SSL_KEY_STORE_PASSWORD").
 */
public final class PropertyFile {

    public static final String ROOT = "Root";
    public static final String NAMING_PROVIDER = "java.naming.provider.url";
    public static final String BASKET_SERVER_HOST = "BasketServer_HOST";
    public static final String BASKET_SERVER_PORT = "BasketServer_PORT";
    public static final String SMF_TABLE = "SMF_TABLE";
    public static final String RMI_SSL = "RMI_SSL";
    public static final String SSL_KEY_STORE_FILE = "SSL_KEY_STORE_FILE";
    public static final String SSL_KEY_STORE_PASSWORD = "SSL_KEY_STORE_PASSWORD";

    private static final PropertyFile INSTANCE = new PropertyFile();

    private final Properties properties = new Properties();

    private boolean initialized;

    private boolean client;

    private boolean server;

    private PropertyFile() {
    }

    public static PropertyFile getInstance() {
        return INSTANCE;
    }

    /**
     * @return true for "true", "yes", "y" or "1" in any case, surrounding spaces ignored; false
     *         for anything else and for null
     */
    public static boolean isTrue(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "y".equalsIgnoreCase(v) || "1".equals(v);
    }

    /** Replaces the properties of this store with the given ones. */
    public synchronized void init(Properties props) {
        properties.clear();
        if (props != null) {
            properties.putAll(props);
        }
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized boolean isClient() {
        return client;
    }

    public synchronized void setIsClient(boolean client) {
        this.client = client;
    }

    public synchronized boolean isServer() {
        return server;
    }

    public synchronized void setIsServer(boolean server) {
        this.server = server;
    }

    /** @return the value of the key, from this store or else the system properties; null when neither has it */
    public synchronized String getProperty(String key) {
        String value = properties.getProperty(key);
        return value != null ? value : System.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    /** Same as {@link #getProperty(String)}: null when the key is not set. */
    public String getString(String key) {
        return getProperty(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null || value.trim().length() == 0 ? defaultValue : isTrue(value);
    }

    /** Sets the key; a null value removes it. */
    public synchronized void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    /** @return the install root directory, or the working directory when "Root" is not set */
    public String getRootDir() {
        return getProperty(ROOT, System.getProperty("user.dir"));
    }

    public String getNamingProvider() {
        return getProperty(NAMING_PROVIDER);
    }

    public String getSmfTable() {
        return getProperty(SMF_TABLE);
    }

    /** @return the basket server hosts, in the order configured; empty when none is set */
    public String[] getBasketServerHosts() {
        return split(getProperty(BASKET_SERVER_HOST));
    }

    /**
     * @return the basket server ports, in the order of the hosts
     * @throws NumberFormatException when a port is not a number
     */
    public int[] getBasketServerPorts() {
        String[] parts = split(getProperty(BASKET_SERVER_PORT));
        int[] ports = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ports[i] = Integer.parseInt(parts[i]);
        }
        return ports;
    }

    public boolean isRmiSsl() {
        return isTrue(getProperty(RMI_SSL));
    }

    /** @return the SSL key store, by default &lt;root&gt;/conf/ssl/rmi_jms_ssl_keystore */
    public String getSSLKeyStoreFile() {
        String file = getProperty(SSL_KEY_STORE_FILE);
        if (file != null) {
            return file;
        }
        return getRootDir() + File.separator + "conf" + File.separator + "ssl" + File.separator + "rmi_jms_ssl_keystore";
    }

    public String getSSLKeyStorePassword() {
        return getProperty(SSL_KEY_STORE_PASSWORD);
    }

    /** Lists the properties this store holds (not the system properties), sorted by key. */
    @Override
    public synchronized String toString() {
        return new TreeMap<Object, Object>(properties).toString();
    }

    private static String[] split(String list) {
        List<String> parts = new ArrayList<>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (s.trim().length() > 0) {
                    parts.add(s.trim());
                }
            }
        }
        return parts.toArray(new String[parts.size()]);
    }
}
