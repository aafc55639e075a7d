/*
 * Starts a basket-server process against the test database, creates an RMI registry on a free
 * local port, and checks what ConfigRemoteObjectsHandler binds into and removes from both that RMI
 * registry and the in-process RegistrySource registry. The setup runs once for the class, so both
 * tests share the registry, the PropertyFile singleton and the process code. Each test sets the
 * properties it relies on and calls removeConfigRMIObjectsFromRegistry before it returns.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.migration.ConfigMigrationManagerProxy;
import com.aldavio.configuration.migration.PropertiesMigrationManager;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.io.RegistrySource;
import com.indigo.utils.properties.PropertyFile;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J9: a server process (here a basket server) puts its config services into its registry, from where clients reach
 * them over RMI, and takes the config manager and migration manager out again.
 */
class ConfigRemoteObjectsHandlerTest {

    /**
     * Created once in setup and read by both tests, which look at its bindings through list() and
     * lookup.
     */
    private static Registry rmiRegistry;

    @BeforeAll
    static void setUpServerProcess() throws Exception {
        // The database is reset and made the config store before anything asks for a config
        // manager, and the empty Properties give a known set of properties that the tests then add
        // to.
        TestDatabase.reset();
        TestDatabase.useAsConfigStore();
        PropertyFile.getInstance().init(new Properties());
        // The tests exercise the server side, so the process is set up as a basket server before
        // any handler call.
        PropertyFile.getInstance().setIsServer(true);
        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.BASKET_SERVER);
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed before
        // createRegistry so the registry can take that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Stubs are pinned to the loopback address, and the registry's port is published as
        // remoteAuthenticationPort.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("remoteAuthenticationPort", String.valueOf(port));
        rmiRegistry = LocateRegistry.createRegistry(port);
    }

    @Test
    void theConfigServicesAreBoundForClientsAndTheManagersRemovedAgain() throws Exception {
        // With the default RMI export off the handler binds CONFIG_MANAGER itself; the second test
        // shows that with it on nothing is bound under that name.
        PropertyFile.getInstance().setProperty("DEFAULT_CONFIG_RMI_EXPORT", "false");
        ConfigRemoteObjectsHandler.addConfigRMIObjectsToRegistry();

        // containsAll tolerates extra bindings; when it fails, the message prints the names
        // actually bound.
        assertTrue(Arrays.asList(rmiRegistry.list()).containsAll(List.of("CONFIG_MANAGER", "REMOTE_ADMIN_SERVICE",
                "CONFIG_REMOTE_SERVICE", "CONFIG_MIGRATION_MANAGER")), Arrays.toString(rmiRegistry.list()));
        // The lookup returns an RMI stub, so getAllUsers crosses the RMI boundary and reads from
        // the reset test database, which holds an admin user.
        IConfigManager remoteManager = (IConfigManager) rmiRegistry.lookup("CONFIG_MANAGER");
        assertTrue(remoteManager.getAllUsers().contains("admin"), "a call through the RMI stub reaches the store");

        // Removal has to clear the RMI registry and the in-process RegistrySource alike, as the
        // next three assertions check.
        ConfigRemoteObjectsHandler.removeConfigRMIObjectsFromRegistry();
        assertFalse(Arrays.asList(rmiRegistry.list()).contains("CONFIG_MANAGER"));
        assertFalse(Arrays.asList(rmiRegistry.list()).contains("CONFIG_MIGRATION_MANAGER"));
        assertNull(RegistrySource.getRegistry().get("CONFIG_MANAGER"));

        // a server asking for its config or migration manager when none is registered registers it and returns it
        assertTrue(ConfigManagerProxy.getConfigManager() instanceof ConfigManagerImpl);
        // The second call returns the very instance the first call registered, so the manager is
        // created once.
        assertSame(RegistrySource.getRegistry().get("CONFIG_MANAGER"), ConfigManagerProxy.getConfigManager());
        assertTrue(ConfigMigrationManagerProxy.getConfigMigrationManager() instanceof PropertiesMigrationManager);
        // Removes what the proxy calls registered, so the other test starts without them.
        ConfigRemoteObjectsHandler.removeConfigRMIObjectsFromRegistry();
    }

    @Test
    void withTheCachedConfigManagerEnabledTheCachedOneIsRegisteredAndByDefaultNone() throws Exception {
        // Both tests set DEFAULT_CONFIG_RMI_EXPORT themselves, because the PropertyFile singleton
        // keeps values from test to test.
        PropertyFile.getInstance().setProperty("DEFAULT_CONFIG_RMI_EXPORT", "false");
        PropertyFile.getInstance().setProperty("ENABLE_CACHED_CONFIG_MANAGER", "true");
        ConfigRemoteObjectsHandler.addConfigRMIObjectsToRegistry();
        // The cached flag changes which implementation is registered under CONFIG_MANAGER, not
        // whether one is.
        assertTrue(RegistrySource.getRegistry().get("CONFIG_MANAGER") instanceof CachedConfigManager);
        ConfigRemoteObjectsHandler.removeConfigRMIObjectsFromRegistry();

        // with the default RMI export clients look CONFIG_MANAGER up on the basket server's RMI port: nothing is put here
        PropertyFile.getInstance().setProperty("DEFAULT_CONFIG_RMI_EXPORT", "true");
        ConfigRemoteObjectsHandler.addConfigRMIObjectsToRegistry();
        assertNull(RegistrySource.getRegistry().get("CONFIG_MANAGER"));
        // The admin service is still registered, so the export flag leaves that binding in place.
        assertNotNull(RegistrySource.getRegistry().get("REMOTE_ADMIN_SERVICE"));
        ConfigRemoteObjectsHandler.removeConfigRMIObjectsFromRegistry();
        // Reset so that the cached manager does not carry over to the other test through the
        // shared singleton.
        PropertyFile.getInstance().setProperty("ENABLE_CACHED_CONFIG_MANAGER", "false");
    }
}
