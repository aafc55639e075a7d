/*
 * Keeps configuration objects, property sets and user accounts in a database reached through the
 * JDBC URL, user and password given at creation, and moves them to and from XML dumps. Each method
 * that touches the database opens its own connection with auto-commit off and runs its statements
 * as one transaction. It commits, rolls back on a SQLException or runtime exception, and closes
 * the connection, so no connection is shared between calls. Objects pass through encode
 * (XMLEncoder) on the way in, and through checkStoredXml and then decode (XMLDecoder) on the way
 * out; the check admits only the elements, attributes, classes and methods listed in the static
 * sets. Exports collect rows with query and serialise them with writeDump, while imports parse
 * with readDump and write through insertConfig, link and insertRow.
 */
package com.indigo.utils.properties;

import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.XMLOutputFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.aldavio.admin.data.UserBean;
import com.aldavio.config.ConfigInfo;
import com.indigo.utils.Base64;
import com.indigo.utils.Log;
import com.indigo.web.servlet.config.MultipleUserInfoBean;

/**
 * The configuration store in the database given by a JDBC URL, user and password.
 * <p>
 * Objects are kept in CONFIG (TYPE, NAME, DATA = the object as XMLEncoder XML) and belong to the
 * users linked to them in USERXCONFIGTBL; "GLOBAL" is the pseudo user of the global objects. Stored
 * property sets are CONFIG rows of TYPE 'properties' whose DATA is java.util.prefs export XML and
 * whose NAME is their category ("server", "user", "appserver", ...). Accounts are kept in USERS and
 * USERINFO; passwords are stored Base64-encoded (USERINFO.PASSWORD), the form the login reads.
 * <p>
 * Dumps (export and import) are XML:
 * <code>&lt;configdump&gt;&lt;table name="T"&gt;&lt;row&gt;&lt;column name="C"&gt;value&lt;/column&gt;...</code>,
 * a null value being a missing column element.
 */
public class ConfigUtil implements IConfigUtil {

    private static final String CLASS_NAME = ConfigUtil.class.getName();

    /**
     * User ID under which global objects are linked. loadObjects with a null user returns the
     * holders other than this one, and performMigration reads and writes the environment settings
     * under it.
     */
    private static final String GLOBAL = "GLOBAL";

    /**
     * TYPE of stored property sets. performMigration uses the same text as the NAME of the
     * environment settings.
     */
    private static final String PROPERTIES_TYPE = "properties";

    /**
     * Separator of the roles in USERINFO.ROLES: join writes roles with it and toUserBean splits on
     * it, so a role that itself contains a comma comes back as two roles.
     */
    private static final String ROLES_SEPARATOR = ",";

    private static final String CUSTOM_COLUMN_TABLE = "CUSTOMCOLUMNTBL";

    /** The tables a dump may hold, in the order they are filled on import. */
    private static final List<String> DUMP_TABLES = Arrays.asList("USERS", "CONFIG", "USERINFO", "USERXCONFIGTBL",
            CUSTOM_COLUMN_TABLE);

    /**
     * The classes the stored objects are made of: configurations with their permissions and values
     * (as the editors set them, mapping tables with their column editors' value providers), the
     * environment settings and the migration states. Stored XML that
     * names another class is not decoded.
     */
    private static final Set<String> STORED_CLASSES = new HashSet<>(Arrays.asList("boolean", "byte", "char", "short",
            "int", "long", "float", "double", "java.lang.Object", "java.lang.String", "java.lang.Boolean", "java.lang.Byte",
            "java.lang.Character", "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float",
            "java.lang.Double", "java.lang.Enum", "java.util.List",
            "java.util.Map", "java.util.Set", "java.util.ArrayList", "java.util.LinkedList", "java.util.Vector",
            "java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap", "java.util.Hashtable", "java.util.HashSet",
            "java.util.LinkedHashSet", "java.util.TreeSet", "java.util.Date", "java.util.concurrent.TimeUnit",
            "java.sql.Date", "java.sql.Time", "java.sql.Timestamp", "java.awt.Color",
            "com.aldavio.configuration.Config", "com.aldavio.configuration.Config$STATUS",
            "com.aldavio.configuration.Permissions", "com.aldavio.configuration.Permissions$PERMISSION",
            "com.aldavio.configuration.ConfigPath", "com.aldavio.configuration.data.Link",
            "com.aldavio.configuration.data.ConfigMigrationStatus", "com.aldavio.configuration.data.CheckBoxListAllConfigBean",
            "com.aldavio.configuration.data.CheckBoxListWithAllOptionConfigBean",
            "com.aldavio.configuration.ui.editor.mapping.data.MappingData",
            "com.aldavio.configuration.ui.editor.mapping.data.MetaData",
            "com.aldavio.configuration.ui.editor.mapping.data.MetaData$ColumnData",
            "com.aldavio.configuration.ui.editor.mapping.data.GridData",
            "com.aldavio.configuration.ui.editor.mapping.data.GridData$Row",
            "com.aldavio.configuration.ui.editor.mapping.gui.AlternateMapping",
            "com.aldavio.configuration.ui.editor.mapping.gui.DestinationsValueprovider",
            "com.aldavio.configuration.ui.editor.mapping.gui.MappingValueProvider",
            "com.aldavio.configuration.ui.table.AttributesDataCollection", "com.aldavio.utils.role.PropertyAccessTableData",
            EnvironmentProperties.class.getName()));

    /**
     * The methods XMLEncoder names for those classes: adding to lists and sets, putting in maps, enum
     * constants, and the read methods of their properties (which it calls to refer to a value one returns).
     */
    private static final Set<String> STORED_METHODS = storedMethods();

    /** The elements and attributes XMLEncoder writes. */
    private static final Set<String> STORED_ELEMENTS = new HashSet<>(Arrays.asList("java", "object", "void", "array", "class",
            "null", "string", "boolean", "byte", "char", "short", "int", "long", "float", "double"));

    /**
     * Attribute names checkStoredXml accepts. A class attribute is checked against STORED_CLASSES
     * and a method attribute against STORED_METHODS; the others are checked only by name, so the
     * value of property="name" is not examined.
     */
    private static final Set<String> STORED_ATTRIBUTES = new HashSet<>(Arrays.asList("version", "class", "id", "idref",
            "property", "method", "index", "length", "code"));

    /**
     * Connection settings that connect uses on every call; the three getters also hand them out
     * unchanged.
     */
    private final String dbUrl;

    private final String dbUser;

    private final String dbPassword;

    /** One stored row of an object together with a user it is assigned to. */
    public static class UserConfigBean {

        private final String userId;

        private final String data;

        public UserConfigBean(String userId, String data) {
            this.userId = userId;
            this.data = data;
        }

        public String getUserId() {
            return userId;
        }

        /** @return the stored text (for property sets: java.util.prefs export XML) */
        public String getData() {
            return data;
        }
    }

    /** A stored property set. */
    public static class PropertiesBean {

        private final Properties properties;

        public PropertiesBean(Properties properties) {
            this.properties = properties;
        }

        public Properties getProperties() {
            return properties;
        }
    }

    /**
     * Protected, so that outside subclasses instances come from getInstance, which checks the URL
     * first.
     */
    protected ConfigUtil(String dbUrl, String dbUser, String dbPassword) {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    /**
     * @throws IllegalArgumentException when no database URL is given
     */
    public static ConfigUtil getInstance(String dbUrl, String dbUser, String dbPassword) {
        // A blank URL is rejected here, before any connection is tried, so the error names the
        // missing setting rather than failing inside DriverManager.
        if (dbUrl == null || dbUrl.trim().length() == 0) {
            throw new IllegalArgumentException("No database URL given for the configuration store");
        }
        return new ConfigUtil(dbUrl, dbUser, dbPassword);
    }

    /** @return the store of the database set by DB_URL, DB_User and DB_Password (PropertyFile or system) */
    public static ConfigUtil getDefaultInstance() {
        // getInstance throws IllegalArgumentException when DB_URL comes back null or blank.
        PropertyFile pf = PropertyFile.getInstance();
        return getInstance(pf.getProperty("DB_URL"), pf.getProperty("DB_User"), pf.getProperty("DB_Password"));
    }

    @Override
    public String getUserDB() {
        return dbUrl;
    }

    @Override
    public String getUserDBUsr() {
        return dbUser;
    }

    @Override
    public String getUserDBPwd() {
        return dbPassword;
    }

    // ------------------------------------------------------------------ objects

    @Override
    public Object loadObject(String user, String type, String name) throws Exception {
        // Only a row linked to the user is found. With several matching rows, the first one the
        // database returns is used, since the query has no ORDER BY. No row gives null.
        String data = null;
        Connection c = connect();
        try (PreparedStatement ps = c.prepareStatement("SELECT DATA FROM CONFIG WHERE TYPE = ? AND NAME = ?"
                + " AND ID IN (SELECT CONFIGID FROM USERXCONFIGTBL WHERE USERID = ?)")) {
            ps.setString(1, type);
            ps.setString(2, name);
            ps.setString(3, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    data = rs.getString(1);
                }
            }
            // Even read-only calls commit, ending the transaction that setAutoCommit(false) opened
            // before the connection is closed.
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        // Decoding runs after the connection is closed, so XML that is rejected or cannot be read
        // throws without needing a rollback.
        return data == null ? null : decode(data);
    }

    /**
     * Stores the object under the type and name. The row assigned to the user is updated; else a
     * row of that type and name is updated and assigned to the user; else a new row is added.
     */
    @Override
    public void saveObject(String user, String type, String name, Object object) throws Exception {
        // Encoding happens before connecting, so an object XMLEncoder cannot write fails without
        // touching the database.
        String data = encode(object);
        Connection c = connect();
        try {
            // The first choice is a row the user already holds. Otherwise any row of that type and
            // name is taken (the lowest ID) and shared, and the UPDATE below changes its DATA for
            // every user linked to it. Example: if GLOBAL holds row 5 for t/n and user u saves
            // t/n, row 5 is updated and linked to u.
            Integer id = findConfigId(c, type, name, user);
            if (id == null) {
                id = findConfigId(c, type, name, null);
            }
            if (id == null) {
                // A new row is added; insertConfig returns its generated ID for the link below.
                id = insertConfig(c, type, name, data);
            } else {
                try (PreparedStatement ps = c.prepareStatement("UPDATE CONFIG SET DATA = ? WHERE ID = ?")) {
                    ps.setString(1, data);
                    ps.setInt(2, id);
                    ps.executeUpdate();
                }
            }
            // link adds the assignment only when it is missing, so saving twice leaves a single
            // USERXCONFIGTBL row.
            link(c, user, id);
            c.commit();
            Log.debug(CLASS_NAME, "saveObject", "Saved " + type + "/" + name + " for " + user);
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    /**
     * Takes the object of the type and name away from the user; a row that no user holds any more
     * is deleted.
     */
    public void deleteObject(String user, String type, String name) throws SQLException {
        Connection c = connect();
        try {
            Integer id;
            // Each pass removes one of the user's links to a row of that type and name, so the
            // lookup at last returns null and the loop ends. A user linked to two such rows takes
            // two passes.
            while ((id = findConfigId(c, type, name, user)) != null) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM USERXCONFIGTBL WHERE USERID = ? AND CONFIGID = ?")) {
                    ps.setString(1, user);
                    ps.setInt(2, id);
                    ps.executeUpdate();
                }
                // The NOT IN subquery keeps the row while another user, GLOBAL included, still
                // holds it.
                try (PreparedStatement ps = c.prepareStatement(
                        "DELETE FROM CONFIG WHERE ID = ? AND ID NOT IN (SELECT CONFIGID FROM USERXCONFIGTBL)")) {
                    ps.setInt(1, id);
                    ps.executeUpdate();
                }
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    @Override
    public List loadObjects(List<ConfigInfo> infos, String user) throws Exception {
        List<UserConfigBean> beans = new ArrayList<>();
        // A null user selects every holder except GLOBAL; any other user selects only that user.
        // Rows come ordered by user and then by row ID.
        String sql = "SELECT X.USERID, C.DATA FROM CONFIG C JOIN USERXCONFIGTBL X ON X.CONFIGID = C.ID"
                + " WHERE C.TYPE = ? AND C.NAME = ? AND " + (user == null ? "X.USERID <> ?" : "X.USERID = ?")
                + " ORDER BY X.USERID, C.ID";
        Connection c = connect();
        // The one prepared statement is reused for every type and name pair, and all three
        // parameters are set again before each execution.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (ConfigInfo info : infos) {
                // Each id of an info is used as a NAME together with that info's TYPE; an info
                // without ids adds nothing.
                for (String name : info.getIds()) {
                    ps.setString(1, info.getType());
                    ps.setString(2, name);
                    ps.setString(3, user == null ? GLOBAL : user);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            beans.add(new UserConfigBean(rs.getString(1), rs.getString(2)));
                        }
                    }
                }
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        // The list holds the raw stored text, not decoded objects, and a name with no matching row
        // adds no entry.
        return beans;
    }

    /**
     * @param category the NAME of the property sets ("server" or "user")
     * @return the property sets of that category assigned to the user
     */
    public PropertiesBean[] getPropertiesBeans(String category, String userId) throws Exception {
        List<PropertiesBean> beans = new ArrayList<>();
        Connection c = connect();
        // Only the user's own links count, so rows linked to GLOBAL alone are not returned for
        // another user.
        try (PreparedStatement ps = c.prepareStatement("SELECT C.DATA FROM CONFIG C JOIN USERXCONFIGTBL X ON X.CONFIGID = C.ID"
                + " WHERE C.TYPE = ? AND C.NAME = ? AND X.USERID = ? ORDER BY C.ID")) {
            ps.setString(1, PROPERTIES_TYPE);
            ps.setString(2, category);
            ps.setString(3, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each DATA is parsed as preferences XML; a null or blank DATA gives an empty
                    // Properties.
                    beans.add(new PropertiesBean(parsePreferences(rs.getString(1))));
                }
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        return beans.toArray(new PropertiesBean[beans.size()]);
    }

    // ------------------------------------------------------------------ users

    @Override
    public String[] getUserIDs() throws SQLException {
        // Each of these readers opens its own connection through queryStrings.
        return queryStrings("SELECT USERID FROM USERS ORDER BY USERID");
    }

    @Override
    public String[] getLoginIDs() throws SQLException {
        // Accounts without a LOGINID are left out.
        return queryStrings("SELECT LOGINID FROM USERINFO WHERE LOGINID IS NOT NULL ORDER BY LOGINID");
    }

    @Override
    public UserBean getUser(String userId) throws SQLException {
        Connection c = connect();
        // Reads USERINFO only, so an ID present in USERS without a USERINFO row gives null.
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM USERINFO WHERE USERID = ?")) {
            ps.setString(1, userId);
            UserBean bean = null;
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    bean = toUserBean(rs);
                }
            }
            c.commit();
            return bean;
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    @Override
    public boolean createReplaceUser(UserBean user) throws SQLException {
        Connection c = connect();
        try {
            // Existence is judged by USERS. writeUser inserts there only for a new user, and in
            // both cases rewrites the USERINFO row.
            boolean exists = userExists(c, user.getUserID());
            writeUser(c, user, exists);
            c.commit();
            Log.info(CLASS_NAME, "createReplaceUser", (exists ? "Replaced" : "Created") + " user " + user.getUserID());
            // True only when the user was created; false when an existing one was replaced.
            return !exists;
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    @Override
    public boolean createUpdateUser(MultipleUserInfoBean user, boolean update) throws SQLException {
        Connection c = connect();
        try {
            boolean exists = userExists(c, user.getUserID());
            // An existing user with update false leaves everything unchanged and returns false.
            // Otherwise the result is true, for a create as well as an update.
            if (exists && !update) {
                // Nothing was written yet, so a direct rollback is enough, and the finally block
                // still closes the connection.
                c.rollback();
                return false;
            }
            writeUser(c, user, exists);
            c.commit();
            Log.info(CLASS_NAME, "createUpdateUser", (exists ? "Updated" : "Created") + " user " + user.getUserID());
            return true;
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    /** Deletes the account and its assignments. */
    @Override
    public void deleteUser(MultipleUserInfoBean user) throws SQLException {
        Connection c = connect();
        try {
            // The assignments and the USERINFO row are deleted before the USERS row they belong
            // to.
            for (String table : new String[] {"USERXCONFIGTBL", "USERINFO", "USERS"}) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE USERID = ?")) {
                    ps.setString(1, user.getUserID());
                    ps.executeUpdate();
                }
            }
            c.commit();
            Log.info(CLASS_NAME, "deleteUser", "Deleted user " + user.getUserID());
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    @Override
    public void updateUserPassword(String[] userIds, String newPassword) throws SQLException {
        Connection c = connect();
        // The same encoded password is written for each listed ID. An ID without a USERINFO row
        // updates nothing and raises no error.
        try (PreparedStatement ps = c.prepareStatement("UPDATE USERINFO SET PASSWORD = ? WHERE USERID = ?")) {
            for (String id : userIds) {
                ps.setString(1, encodePassword(newPassword));
                ps.setString(2, id);
                ps.executeUpdate();
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    @Override
    public Map<String, Integer> getTableColumnsSizeMap(String table) throws SQLException {
        Map<String, Integer> sizes = new HashMap<>();
        Connection c = connect();
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + checkIdentifier(table) + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                int type = md.getColumnType(i);
                int size = md.getPrecision(i);
                boolean character = type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR || type == Types.NCHAR;
                if (character && size > 0 && size < Integer.MAX_VALUE) {
                    sizes.put(md.getColumnName(i).toUpperCase(Locale.ROOT), size);
                }
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        return sizes;
    }

    // ------------------------------------------------------------------ export

    @Override
    public InputStream exportTablesToStream() throws Exception {
        // LinkedHashMap keeps the DUMP_TABLES order in the dump, which is the order importTables
        // fills the tables in.
        Map<String, List<Map<String, String>>> dump = new LinkedHashMap<>();
        Connection c = connect();
        try {
            for (String table : DUMP_TABLES) {
                // Tables this database lacks are left out of the dump instead of failing the
                // export.
                if (tableExists(c, table)) {
                    dump.put(table, query(c, "SELECT * FROM " + table));
                }
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        return writeDump(dump);
    }

    @Override
    public InputStream exportUserConfigToStream(String userId) throws Exception {
        Map<String, List<Map<String, String>>> dump = new LinkedHashMap<>();
        Connection c = connect();
        try {
            // Only the user's CONFIG rows and links are written. importUserConfig later reads just
            // the CONFIG table of such a dump.
            dump.put("CONFIG", query(c, "SELECT * FROM CONFIG WHERE ID IN (SELECT CONFIGID FROM USERXCONFIGTBL WHERE USERID = ?)"
                    + " ORDER BY ID", userId));
            dump.put("USERXCONFIGTBL", query(c, "SELECT * FROM USERXCONFIGTBL WHERE USERID = ?", userId));
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        return writeDump(dump);
    }

    @Override
    public InputStream exportUserCustomColumnToStream(String userId) throws Exception {
        Map<String, List<Map<String, String>>> dump = new LinkedHashMap<>();
        Connection c = connect();
        try {
            // Same single-table form that importUserCustomColumn expects.
            dump.put(CUSTOM_COLUMN_TABLE, query(c, "SELECT * FROM " + CUSTOM_COLUMN_TABLE + " WHERE USERID = ?", userId));
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        return writeDump(dump);
    }

    // ------------------------------------------------------------------ import

    /**
     * Replaces the content of each table the dump holds. CONFIG rows get new IDs; the references to
     * them in USERINFO.PROPERTIESCONFIGID and USERXCONFIGTBL.CONFIGID follow.
     */
    @Override
    public void importTables(InputStream in) throws Exception {
        // The whole dump is parsed before connecting, so malformed XML or an unknown table fails
        // before any row is deleted.
        Map<String, List<Map<String, String>>> dump = readDump(in);
        Connection c = connect();
        try {
            // Clearing in reverse DUMP_TABLES order removes the CUSTOMCOLUMNTBL, USERXCONFIGTBL
            // and USERINFO rows before the CONFIG and USERS rows whose IDs they hold. Only tables
            // present in the dump are cleared; the others keep their rows.
            List<String> reverse = new ArrayList<>(DUMP_TABLES);
            java.util.Collections.reverse(reverse);
            for (String table : reverse) {
                if (dump.containsKey(table)) {
                    try (Statement st = c.createStatement()) {
                        st.executeUpdate("DELETE FROM " + table);
                    }
                }
            }
            // Maps each dump CONFIG ID to the ID the database generated for it, both as text.
            // CONFIG comes before USERINFO and USERXCONFIGTBL in DUMP_TABLES, so the map is
            // complete before their rows are remapped.
            Map<String, String> newIds = new HashMap<>();
            for (String table : DUMP_TABLES) {
                List<Map<String, String>> rows = dump.get(table);
                if (rows == null) {
                    continue;
                }
                for (Map<String, String> row : rows) {
                    if ("CONFIG".equals(table)) {
                        // The dump's ID is not inserted; the new row gets a generated one, so dump
                        // ID 7 may become 42.
                        int id = insertConfig(c, row.get("TYPE"), row.get("NAME"), row.get("DATA"));
                        newIds.put(row.get("ID"), String.valueOf(id));
                        continue;
                    }
                    Map<String, String> values = new LinkedHashMap<>(row);
                    // remap changes only values found among the old IDs, and a reference to an ID
                    // outside the dump keeps its value. Continuing the example, CONFIGID 7 becomes
                    // 42.
                    remap(values, "PROPERTIESCONFIGID", newIds);
                    remap(values, "CONFIGID", newIds);
                    insertRow(c, table, values);
                }
            }
            // The deletes and inserts commit together, and a failure at any row rolls them all
            // back.
            c.commit();
            Log.notice(CLASS_NAME, "importTables", "Imported tables " + dump.keySet());
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    /**
     * After a dump of another install was imported: points the stored environment settings
     * (environment.global/properties) at this install's root.
     */
    @Override
    public void performMigration(String currentRootDir) throws Exception {
        // The settings are looked up as TYPE environment.global and NAME properties among GLOBAL's
        // rows. Anything else stored there, or a null root, leaves the store unchanged.
        Object stored = loadObject(GLOBAL, "environment.global", PROPERTIES_TYPE);
        if (!(stored instanceof EnvironmentProperties) || currentRootDir == null) {
            Log.notice(CLASS_NAME, "performMigration", "No environment settings to migrate");
            return;
        }
        EnvironmentProperties env = (EnvironmentProperties) stored;
        // Saves only when the root differs. The save goes through saveObject, which updates
        // GLOBAL's row; the load and the save run as separate transactions.
        if (!currentRootDir.equals(env.getDbHome())) {
            Log.notice(CLASS_NAME, "performMigration", "Changing the install root from " + env.getDbHome() + " to " + currentRootDir);
            env.setDbHome(currentRootDir);
            saveObject(GLOBAL, "environment.global", PROPERTIES_TYPE, env);
        }
    }

    @Override
    public void importUserConfig(InputStream in, String userId) throws Exception {
        importUserConfig(in, userId, true);
    }

    @Override
    public void importUserConfigWithoutUserProperties(InputStream in, String userId) throws Exception {
        importUserConfig(in, userId, false);
    }

    /**
     * Assigns each object of the dump to the user: an object already stored under its type and name
     * is assigned as it is, another one is added. A property set replaces the user's set of the same
     * name; a stored set with the same content is shared rather than copied.
     */
    private void importUserConfig(InputStream in, String userId, boolean withProperties) throws Exception {
        // Only the dump's CONFIG table is used; each object is linked to userId, not to the users
        // named in the dump.
        List<Map<String, String>> rows = readDump(in).get("CONFIG");
        if (rows == null) {
            throw new Exception("The dump holds no configurations");
        }
        Connection c = connect();
        try {
            for (Map<String, String> row : rows) {
                String type = row.get("TYPE");
                String name = row.get("NAME");
                Integer id;
                // Property sets are recognised by TYPE ignoring case. With withProperties false
                // they are skipped, and the user's current sets stay.
                if (PROPERTIES_TYPE.equalsIgnoreCase(type)) {
                    if (!withProperties) {
                        continue;
                    }
                    // Drops the user's links to every set of that name before linking the imported
                    // one, so each set in the dump replaces the user's sets of that name. The
                    // unlinked rows stay in CONFIG.
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM USERXCONFIGTBL WHERE USERID = ? AND CONFIGID IN"
                            + " (SELECT ID FROM CONFIG WHERE TYPE = ? AND NAME = ?)")) {
                        ps.setString(1, userId);
                        ps.setString(2, type);
                        ps.setString(3, name);
                        ps.executeUpdate();
                    }
                    // A stored set with the same NAME and identical DATA text is linked instead of
                    // copied; otherwise a new row is added.
                    id = findPropertySet(c, name, row.get("DATA"));
                    if (id == null) {
                        id = insertConfig(c, type, name, row.get("DATA"));
                    }
                } else {
                    // For other objects, any stored row of the type and name is linked as it is,
                    // keeping its stored DATA rather than the dump's. Only a missing object is
                    // inserted from the dump.
                    id = findConfigId(c, type, name, null);
                    if (id == null) {
                        id = insertConfig(c, type, name, row.get("DATA"));
                    }
                }
                // link skips an assignment the user already has, so importing the same dump twice
                // adds no duplicate links.
                link(c, userId, id);
            }
            c.commit();
            Log.notice(CLASS_NAME, "importUserConfig", "Imported " + rows.size() + " configurations for " + userId);
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    @Override
    public void importUserCustomColumn(InputStream in, String userId) throws Exception {
        List<Map<String, String>> rows = readDump(in).get(CUSTOM_COLUMN_TABLE);
        if (rows == null) {
            throw new Exception("The dump holds no custom columns");
        }
        Connection c = connect();
        try {
            // The user's existing custom columns are deleted first, so the import replaces them.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + CUSTOM_COLUMN_TABLE + " WHERE USERID = ?")) {
                ps.setString(1, userId);
                ps.executeUpdate();
            }
            for (Map<String, String> row : rows) {
                Map<String, String> values = new LinkedHashMap<>(row);
                // USERID is overwritten with the target user, so a dump exported for one user can
                // be imported for another.
                values.put("USERID", userId);
                insertRow(c, CUSTOM_COLUMN_TABLE, values);
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
    }

    // ------------------------------------------------------------------ JDBC helpers

    private Connection connect() throws SQLException {
        // Auto-commit is turned off so that each method's statements commit or roll back as one
        // unit.
        Connection c = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        c.setAutoCommit(false);
        return c;
    }

    /**
     * Failures of rollback and close are logged rather than thrown, so they do not replace the
     * exception the caller is rethrowing.
     */
    private static void rollback(Connection c) {
        try {
            c.rollback();
        } catch (SQLException e) {
            Log.error(CLASS_NAME, "rollback", "Rollback failed", e);
        }
    }

    private static void close(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            Log.error(CLASS_NAME, "close", "Closing the connection failed", e);
        }
    }

    /** @return the ID of a CONFIG row of the type and name (assigned to the user, unless null) */
    private static Integer findConfigId(Connection c, String type, String name, String user) throws SQLException {
        // With a null user, any row of the type and name matches. ORDER BY ID makes the lowest
        // matching ID the one returned.
        String sql = "SELECT ID FROM CONFIG WHERE TYPE = ? AND NAME = ?"
                + (user == null ? "" : " AND ID IN (SELECT CONFIGID FROM USERXCONFIGTBL WHERE USERID = ?)") + " ORDER BY ID";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, type);
            ps.setString(2, name);
            if (user != null) {
                ps.setString(3, user);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
            }
        }
    }

    /** @return the ID of a stored property set of the name with the same content, or null */
    private static Integer findPropertySet(Connection c, String name, String data) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT ID, DATA FROM CONFIG WHERE TYPE = ? AND NAME = ? ORDER BY ID")) {
            ps.setString(1, PROPERTIES_TYPE);
            ps.setString(2, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String stored = rs.getString(2);
                    // Matches on exact text, so the same entries written in another order or with
                    // other spacing count as a different set. A null DATA matches only null.
                    if (stored == null ? data == null : stored.equals(data)) {
                        return rs.getInt(1);
                    }
                }
            }
        }
        return null;
    }

    private static int insertConfig(Connection c, String type, String name, String data) throws SQLException {
        // RETURN_GENERATED_KEYS lets the database assign ID. The key is read by the column name
        // ID, and a missing key raises an error instead of returning 0.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO CONFIG (TYPE, NAME, DATA) VALUES (?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, type);
            ps.setString(2, name);
            ps.setString(3, data);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("No ID was generated for the new CONFIG row " + type + "/" + name);
                }
                return keys.getInt("ID");
            }
        }
    }

    /** Assigns the CONFIG row to the user, unless it is already. */
    private static void link(Connection c, String user, int configId) throws SQLException {
        // INSERT … SELECT adds one row per CONFIG row with that ID, and only while no such link
        // exists yet. An ID missing from CONFIG inserts nothing.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO USERXCONFIGTBL (USERID, CONFIGID) SELECT ?, ? FROM CONFIG"
                + " WHERE ID = ? AND NOT EXISTS (SELECT 1 FROM USERXCONFIGTBL WHERE USERID = ? AND CONFIGID = ?)")) {
            ps.setString(1, user);
            ps.setInt(2, configId);
            ps.setInt(3, configId);
            ps.setString(4, user);
            ps.setInt(5, configId);
            ps.executeUpdate();
        }
    }

    /**
     * Runs the fixed query on its own connection and returns the first column of each row; no rows
     * give an empty array.
     */
    private String[] queryStrings(String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        Connection c = connect();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            c.commit();
        } catch (SQLException | RuntimeException e) {
            rollback(c);
            throw e;
        } finally {
            close(c);
        }
        return values.toArray(new String[values.size()]);
    }

    private static boolean userExists(Connection c, String userId) throws SQLException {
        // A user counts as existing when USERS has the ID, whether or not USERINFO has a row for
        // it.
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM USERS WHERE USERID = ?")) {
            ps.setString(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Replaces the whole USERINFO row by a delete followed by an insert, so every column is taken
     * from the bean. A new user also gets a USERS row first.
     */
    private static void writeUser(Connection c, UserBean user, boolean exists) throws SQLException {
        String id = user.getUserID();
        if (!exists) {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO USERS (USERID) VALUES (?)")) {
                ps.setString(1, id);
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM USERINFO WHERE USERID = ?")) {
            ps.setString(1, id);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO USERINFO (USERID, LOGINID, FIRSTNAME, LASTNAME, SUBID, COMPID,"
                + " USRLEVEL, PASSWORD, EMAIL, ROLES, USERAUTH, CONNECT, PROPERTIESCONFIGID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, user.getLoginID());
            ps.setString(3, user.getFirstName());
            ps.setString(4, user.getLastName());
            ps.setString(5, user.getSubID());
            ps.setString(6, user.getCompID());
            ps.setString(7, user.getUsrLevel());
            ps.setString(8, encodePassword(user.getPassword()));
            ps.setString(9, user.getEmail());
            // Roles are joined with commas, so {admin, edit} becomes "admin,edit"; null or no
            // roles give "".
            ps.setString(10, join(user.getRoles()));
            ps.setString(11, user.getUserAuth());
            ps.setBoolean(12, user.isBasketServerClient());
            ps.setInt(13, user.getPropertiesConfigID());
            ps.executeUpdate();
        }
    }

    private static UserBean toUserBean(ResultSet rs) throws SQLException {
        // Null text columns become "" through nz, except EMAIL, which keeps null.
        UserBean bean = new UserBean();
        bean.setSubID(nz(rs.getString("USERID")));
        bean.setLoginID(nz(rs.getString("LOGINID")));
        bean.setFirstName(nz(rs.getString("FIRSTNAME")));
        bean.setLastName(nz(rs.getString("LASTNAME")));
        bean.setCompID(nz(rs.getString("COMPID")));
        bean.setUsrLevel(nz(rs.getString("USRLEVEL")));
        bean.setPassword(decodePassword(rs.getString("PASSWORD")));
        // The confirmation field gets the same decoded text, so both fields match.
        bean.setConfirmPassword(bean.getPassword());
        bean.setEmail(rs.getString("EMAIL"));
        String roles = rs.getString("ROLES");
        // An empty or null ROLES gives an empty array, not the [""] that split would return for
        // "".
        bean.setRoles(roles == null || roles.length() == 0 ? new String[0] : roles.split(ROLES_SEPARATOR));
        bean.setUserAuth(nz(rs.getString("USERAUTH")));
        bean.setBasketServerClient(rs.getBoolean("CONNECT"));
        // getInt returns 0 for SQL NULL, so wasNull tells a missing ID (-1) apart from a real 0.
        int propertiesId = rs.getInt("PROPERTIESCONFIGID");
        bean.setPropertiesConfigID(rs.wasNull() ? -1 : propertiesId);
        return bean;
    }

    private static String encodePassword(String password) {
        // The password is encoded from its UTF-8 bytes, so "abc" is stored as "YWJj"; null stays
        // null.
        return password == null ? null : Base64.encode(password.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the stored password decoded; "" when none is stored or it is not Base64 */
    private static String decodePassword(String stored) {
        if (stored == null) {
            return "";
        }
        try {
            return Base64.decodeString(stored);
        } catch (IllegalArgumentException e) {
            Log.warning(CLASS_NAME, "decodePassword", "A stored password is not Base64-encoded");
            return "";
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String join(String[] values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String v : values) {
                if (sb.length() > 0) {
                    sb.append(ROLES_SEPARATOR);
                }
                sb.append(v);
            }
        }
        return sb.toString();
    }

    private static String checkIdentifier(String name) throws SQLException {
        // Accepts a letter or underscore followed by letters, digits and underscores, since the
        // name is concatenated into SQL. USER_INFO2 passes; "MY-TABLE" and "" fail.
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new SQLException("Not a table name: " + name);
        }
        return name;
    }

    private static boolean tableExists(Connection c, String table) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        // Metadata lookups compare names exactly, so the name is tried as given and then in lower
        // case, for databases that store unquoted names in lower case.
        for (String name : new String[] {table, table.toLowerCase(Locale.ROOT)}) {
            try (ResultSet rs = md.getTables(null, null, name, new String[] {"TABLE"})) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the rows as maps of upper-case column name to text; null values are left out */
    private static List<Map<String, String>> query(Connection c, String sql, String... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // params are bound in order to the ? marks; a plain SELECT * needs none.
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String value = rs.getString(i);
                        if (value != null) {
                            // Upper-casing matches readDump's column names and insertRow's keys.
                            // Leaving nulls out turns a NULL into a missing column element in the
                            // dump, and on import that column is then not named in the INSERT.
                            row.put(md.getColumnName(i).toUpperCase(Locale.ROOT), value);
                        }
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Inserts a dump row; only the values of columns the table has are used, each converted to the
     * column's type.
     */
    private static void insertRow(Connection c, String table, Map<String, String> values) throws SQLException {
        Map<String, Integer> types = new LinkedHashMap<>();
        // WHERE 1 = 0 fetches the column names and SQL types without rows. The table name only
        // ever comes from DUMP_TABLES or CUSTOM_COLUMN_TABLE in the import methods.
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                types.put(md.getColumnName(i).toUpperCase(Locale.ROOT), md.getColumnType(i));
            }
        }
        List<String> columns = new ArrayList<>();
        // Dump columns the table lacks are dropped, and columns missing from the dump are not
        // named, so they take the table's default. Example: {ID:3, X:y} on a table without X gives
        // INSERT INTO T (ID) VALUES (?).
        for (String column : values.keySet()) {
            if (types.containsKey(column)) {
                columns.add(column);
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i));
            marks.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") VALUES (").append(marks).append(')');
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < columns.size(); i++) {
                // setObject with the column's SQL type asks the driver to convert the dump text,
                // such as "3" for an INTEGER column.
                ps.setObject(i + 1, values.get(columns.get(i)), types.get(columns.get(i)));
            }
            ps.executeUpdate();
        }
    }

    private static void remap(Map<String, String> values, String column, Map<String, String> newIds) {
        // Only values found among the old IDs are replaced.
        String newId = newIds.get(values.get(column));
        if (newId != null) {
            values.put(column, newId);
        }
    }

    // ------------------------------------------------------------------ XML

    private static String encode(Object object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // XMLEncoder reports write problems to its exception listener instead of throwing, so
        // Listener collects them and check raises the first one. Close writes the closing tags, so
        // check runs and the bytes are read only after it.
        Listener listener = new Listener();
        // UTF-8 with an XML declaration and no indentation; the bytes are read back as UTF-8 text
        // below.
        XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0);
        encoder.setExceptionListener(listener);
        encoder.writeObject(object);
        encoder.close();
        listener.check("Cannot write " + (object == null ? null : object.getClass().getName()) + " as XML");
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Object decode(String data) throws Exception {
        // The XML is checked before any decoding, so nothing named in a rejected document is
        // created or called.
        checkStoredXml(data);
        // The thread's context class loader resolves the stored classes, falling back to this
        // class's loader when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ConfigUtil.class.getClassLoader();
        }
        Listener listener = new Listener();
        Object object;
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), null,
                listener, loader)) {
            object = decoder.readObject();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new Exception("The stored XML holds no object", e);
        }
        // Problems XMLDecoder reported to the listener while reading come out here, after the
        // decoder is closed.
        listener.check("Cannot read the stored XML");
        return object;
    }

    private static Set<String> storedMethods() {
        // add and put fill collections and maps, and valueOf creates enum constants; XMLEncoder
        // writes these as method names.
        Set<String> methods = new HashSet<>(Arrays.asList("add", "put", "valueOf"));
        // Runs during class initialisation, after STORED_CLASSES, which is declared first, is
        // filled. Primitive names have no dot and are skipped.
        for (String name : STORED_CLASSES) {
            if (name.indexOf('.') < 0) {
                continue;
            }
            try {
                // Classes are loaded without being initialised. A listed class that cannot be
                // found or introspected makes ConfigUtil itself fail to initialise.
                for (PropertyDescriptor p : Introspector.getBeanInfo(Class.forName(name, false, ConfigUtil.class.getClassLoader()))
                        .getPropertyDescriptors()) {
                    if (p.getReadMethod() != null) {
                        methods.add(p.getReadMethod().getName());
                    }
                }
            } catch (ClassNotFoundException | IntrospectionException e) {
                throw new IllegalStateException("Cannot read the properties of " + name, e);
            }
        }
        // Every class inherits the read method getClass from Object; removing it means stored XML
        // cannot name it.
        methods.remove("getClass");
        return methods;
    }

    /**
     * @throws Exception when the XML holds a DTD, an element or attribute XMLEncoder does not write, or
     *         names a class or method other than those of the stored objects
     */
    private static void checkStoredXml(String data) throws Exception {
        XMLInputFactory f = XMLInputFactory.newInstance();
        // DTD support and external entities are turned off, and any DTD event is rejected below.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
        XMLStreamReader r = f.createXMLStreamReader(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        try {
            while (r.hasNext()) {
                int event = r.next();
                if (event == XMLStreamConstants.DTD) {
                    throw new Exception("The stored XML holds a DTD");
                }
                if (event != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                String element = r.getLocalName();
                if (!STORED_ELEMENTS.contains(element)) {
                    throw new Exception("The stored XML holds the element " + element);
                }
                for (int i = 0; i < r.getAttributeCount(); i++) {
                    String name = r.getAttributeLocalName(i);
                    String value = r.getAttributeValue(i);
                    boolean known;
                    // A class attribute is accepted on the root java element only when it names
                    // XMLDecoder, as XMLEncoder writes there; on any other element it must be one
                    // of STORED_CLASSES. So object class="java.util.HashMap" passes.
                    if ("class".equals(name)) {
                        known = "java".equals(element) ? XMLDecoder.class.getName().equals(value) : STORED_CLASSES.contains(value);
                    } else {
                        // Other attributes must have a known name, and a method attribute must
                        // also name one of STORED_METHODS. So method="put" passes and
                        // method="clear" fails.
                        known = STORED_ATTRIBUTES.contains(name) && (!"method".equals(name) || STORED_METHODS.contains(value));
                    }
                    if (!known) {
                        throw new Exception("The stored XML names " + name + " " + value);
                    }
                }
                // The text of a class element names a class too and gets the same check;
                // getElementText moves the reader past the element's end tag.
                if ("class".equals(element)) {
                    String value = r.getElementText().trim();
                    if (!STORED_CLASSES.contains(value)) {
                        throw new Exception("The stored XML names class " + value);
                    }
                }
            }
        } finally {
            r.close();
        }
    }

    /** Keeps the first exception XMLEncoder or XMLDecoder reports. */
    private static final class Listener implements ExceptionListener {

        private Exception first;

        @Override
        public void exceptionThrown(Exception e) {
            // Only the first exception is kept; later ones are ignored.
            if (first == null) {
                first = e;
            }
        }

        void check(String message) throws Exception {
            if (first != null) {
                // The message carries the first exception's text, and the exception itself becomes
                // the cause.
                throw new Exception(message + ": " + first, first);
            }
        }
    }

    /** Reads the entries of java.util.prefs export XML. */
    private static Properties parsePreferences(String xml) throws Exception {
        Properties props = new Properties();
        // Null or blank data gives an empty Properties without parsing.
        if (xml == null || xml.trim().length() == 0) {
            return props;
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // setFeature throws when the parser lacks one of these features, so parsing fails rather
        // than going ahead without the setting.
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        f.setExpandEntityReferences(false);
        // Every entry element is read, whatever its parent node, so entries of nested nodes land
        // in one flat Properties, and a repeated key keeps its last value.
        NodeList entries = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            // A missing key or value attribute reads as "", as DOM getAttribute returns for an
            // absent attribute.
            props.setProperty(e.getAttribute("key"), e.getAttribute("value"));
        }
        return props;
    }

    private static InputStream writeDump(Map<String, List<Map<String, String>>> dump) throws XMLStreamException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes to memory and returns a stream over the bytes, so the caller reads the dump after
        // the connection is closed.
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement("configdump");
        for (Map.Entry<String, List<Map<String, String>>> table : dump.entrySet()) {
            w.writeStartElement("table");
            w.writeAttribute("name", table.getKey());
            for (Map<String, String> row : table.getValue()) {
                w.writeStartElement("row");
                for (Map.Entry<String, String> column : row.entrySet()) {
                    w.writeStartElement("column");
                    w.writeAttribute("name", column.getKey());
                    // Only non-null values reach here, because query leaves nulls out of its rows.
                    w.writeCharacters(column.getValue());
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndDocument();
        w.close();
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** @return the dump's rows by upper-case table name; only the tables a dump may hold are read */
    private static Map<String, List<Map<String, String>>> readDump(InputStream in) throws XMLStreamException {
        XMLInputFactory f = XMLInputFactory.newInstance();
        // DTD support and external entities are turned off before parsing.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader r = f.createXMLStreamReader(in);
        Map<String, List<Map<String, String>>> dump = new LinkedHashMap<>();
        List<Map<String, String>> rows = null;
        Map<String, String> row = null;
        boolean isDump = false;
        try {
            while (r.hasNext()) {
                // Only start tags matter and end tags are not tracked, so each row or column is
                // attached to the latest table or row seen.
                if (r.next() != XMLStreamConstants.START_ELEMENT) {
                    continue;
                }
                String element = r.getLocalName();
                if ("configdump".equals(element)) {
                    // Tables count only after a configdump start tag, and a document without one
                    // is rejected below.
                    isDump = true;
                } else if ("table".equals(element) && isDump) {
                    // The name is upper-cased, so table="config" reads as CONFIG. A missing name
                    // becomes "NULL" through String.valueOf and is rejected as unknown.
                    String table = String.valueOf(r.getAttributeValue(null, "name")).toUpperCase(Locale.ROOT);
                    if (!DUMP_TABLES.contains(table)) {
                        throw new XMLStreamException("Unknown table in the dump: " + table);
                    }
                    rows = new ArrayList<>();
                    // A table listed twice replaces its earlier rows.
                    dump.put(table, rows);
                } else if ("row".equals(element) && rows != null) {
                    row = new LinkedHashMap<>();
                    rows.add(row);
                } else if ("column".equals(element) && row != null) {
                    String column = String.valueOf(r.getAttributeValue(null, "name")).toUpperCase(Locale.ROOT);
                    // getElementText fails when the column holds child elements; a repeated column
                    // name keeps its last value.
                    row.put(column, r.getElementText());
                }
            }
        } finally {
            r.close();
        }
        // XML that never opens configdump, such as a document whose only element has another name,
        // is rejected.
        if (!isDump) {
            throw new XMLStreamException("Not a configuration dump");
        }
        return dump;
    }
}
