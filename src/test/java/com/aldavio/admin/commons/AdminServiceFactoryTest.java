/*
 * Checks, for a client logged in to a freshly started test server, that the client-side factories
 * reach that server: the admin service proxy, the remote config service, the shared object
 * collection, and the start-up check that creates and deletes /Users configs. The database is
 * reset and the server started once for all three tests, and the SUPER ADMIN role is set before
 * any admin service is called.
 */
package com.aldavio.admin.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.admin.data.UserBean;
import com.aldavio.admin.services.IAdminService;
import com.aldavio.admin.services.IExportImportService;
import com.aldavio.admin.services.IFlatFileService;
import com.aldavio.admin.services.IUserManagementService;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.remote.commons.RemoteServiceFactory;
import com.aldavio.configuration.remote.services.IRemoteMemoryService;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigSharedObjectCollectionFactory;
import com.aldavio.utils.ISharedObjectCollection;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J49: the service factories other modules use in a Web Start client: the admin services, the remote config services
 * (both over RMI) and the shared object collection (over the servlet), against the real server.
 */
class AdminServiceFactoryTest {

    private static TestServer server;
    private static IConfigManager configManager;

    @BeforeAll
    static void clientOfTheServer() throws Exception {
        TestDatabase.reset();
        server = TestServer.start();
        configManager = WebstartClient.login(server, "admin", "admin");
        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void theAdminServiceProxyRunsTheServersAdminServices() throws Throwable {
        IAdminService admin = AdminServiceFactory.getInstance().getAdminService();
        // A single proxy has to implement all three admin interfaces; the failure message lists
        // the interfaces the factory reports.
        assertTrue(admin instanceof IUserManagementService && admin instanceof IFlatFileService && admin instanceof IExportImportService,
                "one proxy for every admin service: " + AdminServiceFactory.getInstance().getAdminServiceInterfaces());

        List<String> logins = new ArrayList<>();
        // The result data is a list of UserBean; the login ids are collected so that the assertion
        // message can show them all.
        for (Object user : (List<?>) ((IUserManagementService) admin).getUsers(false).getResultData()) {
            logins.add(((UserBean) user).getLoginID());
        }
        // The admin user must be among them, since the client logged in as admin.
        assertTrue(logins.contains("admin"), "the server's users: " + logins);
    }

    @Test
    void theRemoteConfigServiceProxyAndTheSharedObjectCollectionReachTheServer() throws Exception {
        Object memory = ((IRemoteMemoryService) RemoteServiceFactory.getInstance().getRemoteService()).getTotalPhysicalMemory();
        // A Long above zero shows that the value came from the server and was not left empty.
        assertTrue(memory instanceof Long && (Long) memory > 0, "the server box's memory: " + memory);

        ISharedObjectCollection shared = ConfigSharedObjectCollectionFactory.getSharedObjectCollection();
        assertNotNull(shared);
        assertTrue(shared.toString().contains("SharedObjectCollection"), "answered by the server's collection: " + shared);
    }

    @Test
    void theClientStartUpCheckOfUserConfigsWorksThroughTheServer() throws Exception {
        // The user row is inserted straight into the table, so the user exists without any /Users
        // config.
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO USERS VALUES ('newcomer')");
        }
        // The description's default config, saved under the id "gone", gives a /Users config whose
        // user has no row in USERS.
        Config gone = configManager.getConfigDescription("/Users").getDefaultConfig();
        gone.setId("gone");
        configManager.saveConfig(gone);

        // The check is run once, and then both effects are read back through the server.
        GlobalPropertiesManager.verifyUserConfigs(configManager);

        Set<String> ids = new HashSet<>();
        for (Config user : configManager.loadConfigs("/Users")) {
            ids.add(user.getId());
        }
        assertTrue(ids.contains("newcomer"), "a user without a config gets one: " + ids);
        assertEquals(false, ids.contains("gone"), "the config of a user who is no more is deleted: " + ids);
        // The config of the logged-in admin user must survive the check.
        assertNotNull(configManager.loadConfig(new ConfigPath("/Users", "admin")));
    }
}
