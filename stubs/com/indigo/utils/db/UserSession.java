/* Stand-in for the host's session helper com.indigo.utils.db.UserSession: reads a user's stored properties
 * from the CONFIG table of the local database (through DB_URL / DB_User / DB_Password). They are the CONFIG
 * row of the given type named after the user, holding a java.util.Properties in java.beans.XMLEncoder form,
 * as ConfigUtil stores objects. */
package com.indigo.utils.db;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;

public class UserSession {

    private static final String LOAD = "SELECT DATA FROM CONFIG WHERE TYPE = ? AND NAME = ?";

    private UserSession() {
    }

    /**
     * @return the stored properties, or null when the user has none
     */
    public static Properties fetchPropertiesFromConfig(String type, String subId) throws Exception {
        String xml;
        Connection connection = UserTable.connect(System.getProperty("DB_URL"), System.getProperty("DB_User"),
                System.getProperty("DB_Password"));
        try {
            PreparedStatement statement = connection.prepareStatement(LOAD);
            try {
                statement.setString(1, type);
                statement.setString(2, subId);
                ResultSet rs = statement.executeQuery();
                xml = rs.next() ? rs.getString("DATA") : null;
            } finally {
                statement.close();
            }
        } finally {
            connection.close();
        }
        if (xml == null) {
            return null;
        }
        XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        try {
            Object stored = decoder.readObject();
            if (!(stored instanceof Map)) {
                throw new IllegalStateException("The " + type + " entry of " + subId + " holds no properties");
            }
            Properties properties = new Properties();
            properties.putAll((Map<?, ?>) stored);
            return properties;
        } finally {
            decoder.close();
        }
    }
}
