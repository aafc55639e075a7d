package com.indigo.utils.properties;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The settings of the active environment that the install scripts need: memory sizes of the
 * processes, archive retention, the hosts and the install root. It is stored with XMLEncoder
 * (type "environment.global", name "properties") and handed to the Ant scripts as properties by
 * {@link #getAsProperties()}.
 */
public class EnvironmentProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    private String basketserverMemory;
    private String basketserverMetaspaceMemory;
    private String clientMemory;
    private String clientMetaspaceMemory;
    private String trademonitorMemory;
    private String jbossMemory;
    private String daysToRetainArchive;
    private String dbBoxIP;
    private String fixBoxIP;
    private String webHostName;
    private String dbHome;

    public EnvironmentProperties() {
    }

    public String getBasketserverMemory() {
        return basketserverMemory;
    }

    public void setBasketserverMemory(String basketserverMemory) {
        this.basketserverMemory = basketserverMemory;
    }

    public String getBasketserverMetaspaceMemory() {
        return basketserverMetaspaceMemory;
    }

    public void setBasketserverMetaspaceMemory(String basketserverMetaspaceMemory) {
        this.basketserverMetaspaceMemory = basketserverMetaspaceMemory;
    }

    public String getClientMemory() {
        return clientMemory;
    }

    public void setClientMemory(String clientMemory) {
        this.clientMemory = clientMemory;
    }

    public String getClientMetaspaceMemory() {
        return clientMetaspaceMemory;
    }

    public void setClientMetaspaceMemory(String clientMetaspaceMemory) {
        this.clientMetaspaceMemory = clientMetaspaceMemory;
    }

    public String getTrademonitorMemory() {
        return trademonitorMemory;
    }

    public void setTrademonitorMemory(String trademonitorMemory) {
        this.trademonitorMemory = trademonitorMemory;
    }

    public String getJbossMemory() {
        return jbossMemory;
    }

    public void setJbossMemory(String jbossMemory) {
        this.jbossMemory = jbossMemory;
    }

    public String getDaysToRetainArchive() {
        return daysToRetainArchive;
    }

    public void setDaysToRetainArchive(String daysToRetainArchive) {
        this.daysToRetainArchive = daysToRetainArchive;
    }

    public String getDbBoxIP() {
        return dbBoxIP;
    }

    public void setDbBoxIP(String dbBoxIP) {
        this.dbBoxIP = dbBoxIP;
    }

    public String getFixBoxIP() {
        return fixBoxIP;
    }

    public void setFixBoxIP(String fixBoxIP) {
        this.fixBoxIP = fixBoxIP;
    }

    public String getWebHostName() {
        return webHostName;
    }

    public void setWebHostName(String webHostName) {
        this.webHostName = webHostName;
    }

    /** @return the install root of the server (the environment's SERVER_ROOT) */
    public String getDbHome() {
        return dbHome;
    }

    public void setDbHome(String dbHome) {
        this.dbHome = dbHome;
    }

    /**
     * The settings under the property names of the install scripts; settings that are not set are
     * left out.
     */
    public Properties getAsProperties() {
        Properties p = new Properties();
        put(p, "basketserver.maxmemory", basketserverMemory);
        put(p, "basketserver.maxMetaspaceMemory", basketserverMetaspaceMemory);
        put(p, "client.maxmemory", clientMemory);
        put(p, "client.maxMetaspaceMemory", clientMetaspaceMemory);
        put(p, "trademonitor.maxmemory", trademonitorMemory);
        put(p, "jboss.maxmemory", jbossMemory);
        put(p, "days.to.retain.archive", daysToRetainArchive);
        put(p, "db.box.ip", dbBoxIP);
        put(p, "fix.box.ip", fixBoxIP);
        put(p, "web.host.name", webHostName);
        put(p, "db.server.home", dbHome);
        return p;
    }

    /**
     * The names of the jars deployed in &lt;install root&gt;/lib/external.war, sorted; empty when
     * the install root is not set or has no such directory.
     */
    public Set<String> getJarSet() {
        Set<String> jars = new TreeSet<>();
        if (dbHome == null) {
            return jars;
        }
        File dir = new File(dbHome + File.separator + "lib" + File.separator + "external.war");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".jar")) {
                    jars.add(f.getName());
                }
            }
        }
        return jars;
    }

    /**
     * Formats the jar names as JNLP resource entries, one <code>&lt;jar href="external/NAME"/&gt;</code>
     * a line; "" for no jars.
     */
    public static String formatForJNLP(Set<String> jars) {
        StringBuilder sb = new StringBuilder();
        if (jars != null) {
            for (String jar : jars) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append("<jar href=\"external/").append(jar).append("\"/>");
            }
        }
        return sb.toString();
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }
}
