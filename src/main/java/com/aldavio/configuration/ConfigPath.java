/*
 * Identifies one configuration instance by description path and instance name. It serves as a hash
 * key, a Serializable value and a JDBC SQLData struct of SQL type CONFIG_INFO. The two-argument
 * constructor rejects null fields through Util.assertNotNull. The no-argument constructor and
 * setters let readSQL fill the fields.
 */
package com.aldavio.configuration;

import com.aldavio.library.util.Util;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.HashSet;
import java.util.Set;

public class ConfigPath implements Serializable, SQLData {

    private static final long serialVersionUID = 1L;

    private String configDescriptionPath;

    private String instanceName;

    /**
     * Transient, so it is not serialized. Neither equals, hashCode nor the SQL mapping uses it.
     * setConnection and setConn both assign it.
     */
    private transient Connection conn;

    public ConfigPath(String configDescriptionPath, String instanceName) {
        Util.assertNotNull(configDescriptionPath, "configDescriptionPath cannot be null");
        Util.assertNotNull(instanceName, "Config Instance cannot be null");
        this.configDescriptionPath = configDescriptionPath;
        this.instanceName = instanceName;
    }

    public ConfigPath() {
        // Do nothing
    }

    public void setConnection(Connection con) {
        this.conn = con;
    }

    public String getConfigDescriptionPath() {
        return configDescriptionPath;
    }

    public Connection getConn() {
        return conn;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public void setConfigDescriptionPath(String configDescriptionPath) {
        this.configDescriptionPath = configDescriptionPath;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Both fields must be set before a path is compared or hashed, because equals and hashCode
     * dereference them.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigPath)) {
            return false;
        }
        ConfigPath configPath = (ConfigPath) obj;
        return this.configDescriptionPath.equals(configPath.configDescriptionPath)
                && this.instanceName.equals(configPath.instanceName);
    }

    /**
     * Computed as 17 + 31·h(path) + 31·h(name), which is symmetric. For example, field hashes 1
     * and 2 give 17 + 31 + 62 = 110 in either order, and equals still tells the two paths apart.
     */
    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode += 31 * this.configDescriptionPath.hashCode();
        hashCode += 31 * this.instanceName.hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        return configDescriptionPath + "!" + instanceName;
    }

    @Override
    public String getSQLTypeName() throws SQLException {
        return "CONFIG_INFO";
    }

    /**
     * Reads in the same order writeSQL writes, description path first and instance name second.
     */
    @Override
    public void readSQL(SQLInput stream, String typeName) throws SQLException {
        this.configDescriptionPath = stream.readString();
        this.instanceName = stream.readString();
    }

    @Override
    public void writeSQL(SQLOutput stream) throws SQLException {
        stream.writeString(this.configDescriptionPath);
        stream.writeString(this.instanceName);
    }

    /**
     * Built from each config's key and id. Configs with equal key and id collapse to one path.
     */
    public static Set<ConfigPath> getConfigPaths(Set<Config> configs) {
        Set<ConfigPath> configPaths = new HashSet<ConfigPath>();
        for (Config config : configs) {
            configPaths.add(new ConfigPath(config.getKey(), config.getId()));
        }
        return configPaths;
    }

}
