/*
 * Stand-in for the Oracle client's oracle.sql.ArrayDescriptor: names the PostgreSQL element type of an Oracle
 * collection type of the configuration schema (CONFIG_INFO_ARRAY of config_info rows, USERID_ARRAY of varchar).
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {

    private final String elementType;

    private ArrayDescriptor(String elementType) {
        this.elementType = elementType;
    }

    public static ArrayDescriptor createDescriptor(String name, Connection connection) throws SQLException {
        if (name.equalsIgnoreCase("CONFIG_INFO_ARRAY")) {
            return new ArrayDescriptor("config_info");
        }
        if (name.equalsIgnoreCase("USERID_ARRAY")) {
            return new ArrayDescriptor("varchar");
        }
        throw new SQLException("Unknown collection type: " + name);
    }

    public String getElementType() {
        return elementType;
    }
}
