/*
 * Starts a TestServer once for all tests, with a trader1 user added to the reset database, and
 * signs admin in through WebstartClient. Each test then looks up one remote object by its registry
 * name and calls it from the client side. The authenticator, the admin service and the config
 * service are checked for accepting admin and refusing others, and CONFIG_REMOTE_SERVICE is
 * checked for its two service interfaces, one of which supplies the server memory that
 * MemoryPropertyValidator compares against.
 */
package com.aldavio.configuration.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.admin.commons.IRemoteService;
import com.aldavio.admin.data.UserBean;
import com.aldavio.admin.data.WireResult;
import com.aldavio.admin.services.IUserManagementService;
import com.aldavio.admin.ui.editors.propertyvalidators.MemoryPropertyValidator;
import com.aldavio.clientstartup.AldavioPasswordService;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.IUserAuthenticator;
import com.aldavio.clientstartup.PMStatusMessage.PMStatusCode;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.remote.commons.IConfigRemoteService;
import com.aldavio.configuration.remote.commons.RemoteServiceFactory;
import com.aldavio.configuration.remote.services.IRemoteMemoryService;
import com.aldavio.configuration.remote.services.ISecurityMasterRemoteService;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.webstart.ConfigService;
import com.aldavio.configuration.webstart.ConfigWebstartProcessUtil;
import com.aldavio.utils.role.Role;
import com.indigo.base.Security;
import com.indigo.utils.WireMethod;
import com.indigo.zclasses.UserProfile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J8: the four remote objects the server binds in its RMI registry, called from a client JVM; J14: the remote config
 * services behind CONFIG_REMOTE_SERVICE (the server's memory for the memory-setting validator, the security master).
 */
class ExportedRemoteObjectsTest {

    /**
     * Shared by all tests: the server is started in startServer and closed in stopServer.
     */
    private static TestServer server;
    /**
     * admin's client-side config manager, returned by the login in startServer.
     */
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        TestDatabase.reset();
        try (Connection connection = TestDatabase.connect()) {
            // trader1 gets only the TRADER role, and the authenticator test expects it to be
            // refused as unauthorized.
            insert(connection, "INSERT INTO USERS (USERID) VALUES (?)", "trader1");
            insert(connection, "INSERT INTO USERINFO (USERID, LOGINID, SUBID, PASSWORD, ROLES) VALUES (?, ?, ?, ?, ?)",
                    "trader1", "trader1", "trader1", "dHJhZGVy", "TRADER");
        }
        server = TestServer.start();
        // This also makes admin a logged-in user, which the config service test relies on when it
        // calls as admin.
        configManager = WebstartClient.login(server, "admin", "admin");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void theAuthenticatorLetsInAdminsWithTheirProfileAndRefusesWrongPasswordsAndTraders() throws Exception {
        IUserAuthenticator authenticator = (IUserAuthenticator) ConfigWebstartProcessUtil.lookupRemoteObject("ConfigUserAuthenticator");

        // Each password argument is hashAndHex of a string that starts with the user id.
        AuthenticationResult admin = authenticator.authenticate("admin", AldavioPasswordService.hashAndHex("adminadmin"),
                Collections.emptySet(), "client", false, true);
        // A successful login returns a profile with admin's sub id, the SUPER ADMIN role and
        // password management turned on.
        assertTrue(admin.isAuthenticated());
        assertEquals(PMStatusCode.LOGIN_SUCCESSFUL, admin.getPMStatusMessage().getPMStatusCode());
        assertEquals("admin", admin.getUserProfile().getSubId());
        assertEquals(List.of("SUPER ADMIN"), admin.getUserProfile().getRoles());
        assertTrue(admin.getUserProfile().isPasswordManagementEnabled());

        AuthenticationResult wrong = authenticator.authenticate("admin", AldavioPasswordService.hashAndHex("adminwrong"),
                Collections.emptySet(), "client", false, false);
        assertFalse(wrong.isAuthenticated());
        assertEquals(PMStatusCode.INVALID_USER_PASSWORD, wrong.getPMStatusMessage().getPMStatusCode());
        // A wrong password returns no profile at all.
        assertNull(wrong.getUserProfile());

        AuthenticationResult trader = authenticator.authenticate("trader1", AldavioPasswordService.hashAndHex("trader1trader"),
                Collections.emptySet(), "client", false, false);
        assertFalse(trader.isAuthenticated());
        assertEquals(PMStatusCode.UNAUTHORIZED_USER, trader.getPMStatusMessage().getPMStatusCode());
    }

    @Test
    void theAdminServiceSignsInUsersAndRunsAdminOperations() throws Throwable {
        IRemoteService adminService = (IRemoteService) ConfigWebstartProcessUtil.lookupRemoteObject("REMOTE_ADMIN_SERVICE");

        // authenticateUser takes the plain password and returns null for a wrong one rather than
        // throwing.
        UserProfile profile = adminService.authenticateUser("admin", "admin");
        assertEquals(List.of(new Role("SUPER ADMIN")), profile.getRoles());
        assertNull(adminService.authenticateUser("admin", "wrong"));
        assertTrue(adminService.getAdminInterfaces().contains(IUserManagementService.class));

        // getUsers is sent as a WireMethod with a single boolean argument, true, and the calling
        // user set; the result data is a list of UserBean.
        WireMethod getUsers = new WireMethod("getUsers", "getUsers", new Class<?>[] { boolean.class }, new Object[] { true });
        getUsers.setCurrentUser("admin");
        WireResult result = (WireResult) adminService.execute(getUsers);
        Set<String> users = new HashSet<>();
        for (Object user : (List<?>) result.getResultData()) {
            users.add(((UserBean) user).getUserID());
        }
        assertTrue(users.contains("admin"), "users: " + users);
    }

    @Test
    void theConfigServiceRunsConfigManagerCallsForLoggedInUsersOnly() throws Throwable {
        // The login's proxy carries loadConfig to the server, as the Roles config coming back
        // shows.
        assertNotNull(configManager.loadConfig(new ConfigPath("/Roles", "Roles")), "a call through the client's proxy");

        ConfigService configService = (ConfigService) ConfigWebstartProcessUtil.lookupRemoteObject("CONFIG_SERVICE");
        WireMethod getAllUsers = new WireMethod("getAllUsers", "getAllUsers", new Class<?>[0], new Object[0]);
        assertTrue(((Set<?>) configService.execute("admin", getAllUsers)).contains("admin"));
        // For a user who is not logged in, execute throws, and the message names that user.
        Exception notLoggedIn = assertThrows(Exception.class, () -> configService.execute("nobody", getAllUsers));
        assertTrue(notLoggedIn.getMessage().contains("nobody"), notLoggedIn.getMessage());
    }

    @Test
    void theRemoteConfigServicesTellTheServersMemoryToTheMemoryValidator() throws Throwable {
        IConfigRemoteService remote = (IConfigRemoteService) ConfigWebstartProcessUtil.lookupRemoteObject("CONFIG_REMOTE_SERVICE");
        // Exactly the memory and security master interfaces are offered.
        assertEquals(new HashSet<>(Arrays.asList(IRemoteMemoryService.class, ISecurityMasterRemoteService.class)),
                remote.getRemoteInterfaces());

        Object service = RemoteServiceFactory.getInstance().getRemoteService();
        // The server's total physical memory, returned as a Long, must be positive for the limit
        // check below.
        long memory = (Long) ((IRemoteMemoryService) service).getTotalPhysicalMemory();
        assertTrue(memory > 0, "server memory " + memory);

        MemoryPropertyValidator validator = new MemoryPropertyValidator();
        // 512M passes; a trailing comma is rejected, and so is a size that overflows a long.
        assertNull(validator.validate(memorySetting("512M")));
        assertNotNull(validator.validate(memorySetting("512,")), "a comma is no unit");
        assertNotNull(validator.validate(memorySetting("9999999999G")), "a size that overflows a long is too big");
        // One gigabyte more than the server's memory in whole gigabytes: memory divided by 1024³,
        // rounded down, plus one, so a server with 16.5 GB gets 17G and is rejected with the
        // exceeds message.
        String tooMuch = validator.validate(memorySetting((memory / (1024L * 1024L * 1024L) + 1) + "G"));
        assertTrue(tooMuch != null && tooMuch.startsWith("Cannot set memory settings that exceeds"), tooMuch);

        // getData is sent with a query text as its only argument, and only the Security[] result
        // type is checked.
        WireMethod query = new WireMethod("getData", "getData", new Class<?>[] { String.class }, new Object[] { "SYMBOL = 'X'" });
        assertTrue(((ISecurityMasterRemoteService) service).invokeSecurityMaster(query) instanceof Security[]);
    }

    /**
     * A config keyed jboss.maxmemory whose value is the memory text passed to the validator.
     */
    private static Config memorySetting(String value) {
        Config config = new Config();
        config.setKey("jboss.maxmemory");
        config.setValue(value);
        return config;
    }

    /**
     * Binds each value as a string to its 1-based placeholder and runs the statement once.
     */
    private static void insert(Connection connection, String sql, String... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }
}
