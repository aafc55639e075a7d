/*
 * Part of the stand-in for the Oracle JDBC client: wraps a PostgreSQL connection and the statements and result
 * sets it hands out, so that the project's Oracle JDBC code runs unchanged:
 * - registerOutParameter(i, -10) (Oracle's CURSOR) registers a PostgreSQL refcursor (Types.OTHER);
 * - a call with a cursor runs inside a transaction (PostgreSQL keeps refcursors only until commit), which is
 *   committed and given back to auto-commit when the statement closes;
 * - executeQuery() on such a call executes it and returns the cursor;
 * - oracle.sql.ARRAY parameters become PostgreSQL arrays, CLOB parameters and DATA reads go through text.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.rowset.serial.SerialClob;

import oracle.sql.ARRAY;

public class OracleJdbcProxy implements InvocationHandler {

    public static final int CURSOR = -10;

    private final Object target;
    private final Connection connection;
    private boolean cursorCall;
    private boolean restoreAutoCommit;

    private OracleJdbcProxy(Object target, Connection connection) {
        this.target = target;
        this.connection = connection;
    }

    public static Connection wrap(Connection connection) {
        return (Connection) wrap(connection, connection, Connection.class);
    }

    private static Object wrap(Object target, Connection connection, Class<?> type) {
        return Proxy.newProxyInstance(OracleJdbcProxy.class.getClassLoader(), new Class<?>[] {type},
                new OracleJdbcProxy(target, connection));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("unwrap") && args[0] == Connection.class) {
            return connection;
        }
        if (name.equals("registerOutParameter") && args.length == 2 && args[1].equals(CURSOR)) {
            cursorCall = true;
            args = new Object[] {args[0], Types.OTHER};
        } else if (name.equals("setArray") && args[1] instanceof ARRAY) {
            args = new Object[] {args[0], ((ARRAY) args[1]).toSqlArray(connection)};
        } else if (name.equals("setClob") && args.length == 2 && args[1] instanceof Clob) {
            Clob clob = (Clob) args[1];
            ((PreparedStatement) target).setString((Integer) args[0], clob.getSubString(1, (int) clob.length()));
            return null;
        }
        if (cursorCall && name.startsWith("execute")) {
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
                restoreAutoCommit = true;
            }
            if (name.equals("executeQuery")) {
                ((CallableStatement) target).execute();
                return wrap(((CallableStatement) target).getObject(1), connection, ResultSet.class);
            }
        }
        if (name.equals("getClob") && target instanceof ResultSet) {
            String text = args[0] instanceof String ? ((ResultSet) target).getString((String) args[0])
                    : ((ResultSet) target).getString((Integer) args[0]);
            return text == null ? null : new SerialClob(text.toCharArray());
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (name.equals("close") && restoreAutoCommit) {
            restoreAutoCommit = false;
            connection.commit();
            connection.setAutoCommit(true);
        }
        if (result instanceof CallableStatement) {
            return wrap(result, connection, CallableStatement.class);
        }
        if (result instanceof PreparedStatement) {
            return wrap(result, connection, PreparedStatement.class);
        }
        if (result instanceof Statement) {
            return wrap(result, connection, Statement.class);
        }
        if (result instanceof ResultSet) {
            return wrap(result, connection, ResultSet.class);
        }
        return result;
    }
}
