/*
 * Stand-in for the Oracle client's oracle.sql.ARRAY: holds the elements of a collection parameter; the
 * statements of the Oracle-driver stand-in bind it as a PostgreSQL array of the descriptor's element type.
 * SQLData elements (ConfigPath, SQL type CONFIG_INFO) become row literals of the attributes they write.
 */
package oracle.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ARRAY implements Array {

    private final ArrayDescriptor descriptor;
    private final Object[] elements;

    /**
     * The connection argument is ignored in this stub, unlike Oracle's ARRAY, which is tied to the
     * connection it is built on.
     */
    public ARRAY(ArrayDescriptor descriptor, Connection connection, Object elements) throws SQLException {
        this.descriptor = descriptor;
        this.elements = (Object[]) elements;
    }

    public Array toSqlArray(Connection connection) throws SQLException {
        Object[] values = new Object[elements.length];
        for (int i = 0; i < elements.length; i++) {
            values[i] = elements[i] instanceof SQLData ? toRowLiteral((SQLData) elements[i]) : elements[i];
        }
        return connection.createArrayOf(descriptor.getElementType(), values);
    }

    private static String toRowLiteral(SQLData data) throws SQLException {
        final List<Object> attributes = new ArrayList<>();
        SQLOutput output = (SQLOutput) Proxy.newProxyInstance(ARRAY.class.getClassLoader(), new Class<?>[] {SQLOutput.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        attributes.add(args[0]);
                        return null;
                    }
                });
        data.writeSQL(output);
        StringBuilder literal = new StringBuilder("(");
        for (Object attribute : attributes) {
            if (literal.length() > 1) {
                literal.append(',');
            }
            if (attribute != null) {
                literal.append('"').append(attribute.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return literal.append(')').toString();
    }
    @Override
    public String getBaseTypeName() {
        return descriptor.getElementType();
    }

    /**
     * Throws in this stub, whereas Oracle's ARRAY returns the SQL type code of its elements.
     */
    @Override
    public int getBaseType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getArray() {
        return elements.clone();
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) {
        return getArray();
    }

    @Override
    public Object getArray(long index, int count) {
        return java.util.Arrays.copyOfRange(elements, (int) index - 1, (int) index - 1 + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) {
        return getArray(index, count);
    }

    /**
     * Every getResultSet variant throws here, whereas Oracle's ARRAY returns the elements as a
     * result set of index and value rows.
     */
    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void free() {
    }
}
