package com.indigo.utils.properties;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import com.aldavio.admin.data.UserBean;
import com.aldavio.config.ConfigInfo;
import com.indigo.web.servlet.config.MultipleUserInfoBean;

/**
 * The database layer of the configuration store: objects kept as XML in CONFIG and assigned to
 * users through USERXCONFIGTBL, the user accounts (USERS, USERINFO), and the export and import of
 * these tables.
 */
public interface IConfigUtil {

    /**
     * The preferences node that stored property sets (TYPE 'properties', java.util.prefs export
     * XML) are imported into to read them: /com/indigo/utils/properties of the user root.
     */
    Preferences CONFIG_PREFERENCES = Preferences.userNodeForPackage(IConfigUtil.class);

    /** @return the object stored under the type and name for the user, or null when there is none */
    Object loadObject(String user, String type, String name) throws Exception;

    /** Stores the object (as XMLEncoder XML) under the type and name, assigned to the user. */
    void saveObject(String user, String type, String name, Object object) throws Exception;

    /**
     * @param user the user the rows must be assigned to, or null for any user
     * @return one ConfigUtil.UserConfigBean per stored row (and user it is assigned to) whose type
     *         and name match one of the infos
     */
    List loadObjects(List<ConfigInfo> infos, String user) throws Exception;

    String[] getUserIDs() throws SQLException;

    String[] getLoginIDs() throws SQLException;

    /** @return the account of the user, or null when there is none */
    UserBean getUser(String userId) throws SQLException;

    /** @return true when the user was created, false when an existing one was replaced */
    boolean createReplaceUser(UserBean user) throws SQLException;

    /**
     * Creates the user, or updates it when it exists and <code>update</code> is true.
     *
     * @return true when the account was written
     */
    boolean createUpdateUser(MultipleUserInfoBean user, boolean update) throws SQLException;

    void deleteUser(MultipleUserInfoBean user) throws SQLException;

    void updateUserPassword(String[] userIds, String newPassword) throws SQLException;

    /** @return the maximum length of each character column of the table, by upper-case column name */
    Map<String, Integer> getTableColumnsSizeMap(String table) throws SQLException;

    /** @return an XML dump of all configuration tables */
    InputStream exportTablesToStream() throws Exception;

    /** @return an XML dump of the configurations assigned to the user */
    InputStream exportUserConfigToStream(String userId) throws Exception;

    /** @return an XML dump of the user's custom columns (table CUSTOMCOLUMNTBL) */
    InputStream exportUserCustomColumnToStream(String userId) throws Exception;

    /** Replaces the tables held in the dump with its content. */
    void importTables(InputStream in) throws Exception;

    /** Points the stored environment settings at this install's root after an import. */
    void performMigration(String currentRootDir) throws Exception;

    /** Assigns the configurations of a user dump, its property sets included, to the user. */
    void importUserConfig(InputStream in, String userId) throws Exception;

    /** Assigns the configurations of a user dump, except its property sets, to the user. */
    void importUserConfigWithoutUserProperties(InputStream in, String userId) throws Exception;

    /** Replaces the user's custom columns with those of a custom column dump. */
    void importUserCustomColumn(InputStream in, String userId) throws Exception;

    String getUserDB();

    String getUserDBUsr();

    String getUserDBPwd();
}
