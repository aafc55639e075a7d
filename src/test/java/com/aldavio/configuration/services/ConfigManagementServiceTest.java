/*
 * Starts ConfigManagementService once, as a web application would, against a reset test database
 * and an embedded ActiveMQ broker on a free port, then checks the effects of start in a single
 * test. startService prepares everything start reads: the broker URL in PropertyFile, the
 * app-server process code, a read-only DEFAULT_CLASSPATH config, and the DB system properties with
 * DB_Password cleared. The servlet context is a proxy that answers only getInitParameter, and
 * stopService stops the service before the broker it uses.
 */
package com.aldavio.configuration.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerImpl;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.indigo.utils.properties.PropertyFile;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J7: the app-server start of the config services, as the web application's start runs it, over the test database
 * with a broker of its own: the DB password fetched through the login session when unset, the DEFAULT_CLASSPATH
 * read-only flag cleared, the system-wide and admin-role configs made, the four remote objects bound.
 */
class ConfigManagementServiceTest {

    /**
     * Chosen before the service starts, so the test can look up the RMI registry on the same port
     * afterwards.
     */
    private static final int RMI_PORT = freePort();
    private static BrokerService broker;
    private static ConfigManagementService service;
    private static IConfigManager store;

    @BeforeAll
    static void startService() throws Exception {
        TestDatabase.reset();
        int brokerPort = freePort();
        broker = new BrokerService();
        // Non-persistent broker without JMX, listening on loopback TCP at a free port; its address
        // then goes into java.naming.provider.url.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:" + brokerPort);
        broker.start();
        // Initialises PropertyFile with an empty property set before the broker address is added.
        PropertyFile.getInstance().init(new Properties());
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "127.0.0.1:" + brokerPort);
        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.APP_SERVER);
        // Makes the RMI stubs exported by the server advertise the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");

        // A direct ConfigManagerImpl on the database, used to plant the read-only classpath config
        // before start and to read back what start wrote.
        store = new ConfigManagerImpl(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
        Config classpath = new Config();
        classpath.setKey("/Classpath");
        classpath.setId("DEFAULT_CLASSPATH");
        classpath.setReadOnly(true);
        store.saveConfig(classpath);

        // the app server knows the DB account but not its password: it signs in as its own user to get it
        System.setProperty("DB_URL", TestDatabase.URL);
        System.setProperty("DB_User", TestDatabase.USER);
        // DB_Password is cleared so that start has to obtain it; the test's first assertion checks
        // that it was then published as the database password.
        System.clearProperty("DB_Password");
        System.setProperty("DB_LoginUser", TestDatabase.USER);
        System.setProperty("DB_LoginPassword", TestDatabase.PASSWORD);
        System.setProperty("AS_User", "admin");
        System.setProperty("AS_Password", "admin");

        // The first port is the registry the test lists; the second is simply another free port.
        service = new ConfigManagementService(servletContext(Map.of("remoteAuthenticationPort", String.valueOf(RMI_PORT),
                "remoteAuthenticationPort2", String.valueOf(freePort()))));
        service.start();
    }

    @AfterAll
    static void stopService() throws Exception {
        service.stop();
        broker.stop();
    }

    @Test
    void startFetchesTheDbPasswordMigratesTheConfigsAndBindsTheRemoteObjects() throws Exception {
        assertEquals(TestDatabase.PASSWORD, System.getProperty("DB_Password"), "published DB password");

        // start has cleared the read-only flag that was set above.
        assertFalse(store.loadConfig(new ConfigPath("/Classpath", "DEFAULT_CLASSPATH")).isReadOnly());
        assertNotNull(store.loadConfig(new ConfigPath("/Properties/System Wide", "System Wide")));
        assertNotNull(store.loadSingleInstanceConfig("/Administration/User Management"));
        assertNotNull(store.loadGlobalConfig("/Properties/Client"), "global configs made where a description has global support");

        Set<String> adminRoles = new TreeSet<>();
        for (Config role : store.loadConfigs("/Administration/Admin Roles")) {
            adminRoles.add(role.getId());
        }
        // Exactly these three admin roles exist after start.
        assertEquals(new TreeSet<>(Arrays.asList("ADMIN", "RESTRICTED ADMIN", "SUPER ADMIN")), adminRoles);

        assertEquals(new TreeSet<>(Arrays.asList("CONFIG_REMOTE_SERVICE", "CONFIG_SERVICE", "ConfigUserAuthenticator",
                "REMOTE_ADMIN_SERVICE")), new TreeSet<>(Arrays.asList(LocateRegistry.getRegistry("127.0.0.1", RMI_PORT).list())));
        assertEquals(String.valueOf(RMI_PORT), System.getProperty("remoteAuthenticationPort"), "port published for the authenticator");
    }

    private static ServletContext servletContext(Map<String, String> initParameters) {
        // Every other ServletContext method returns null, and an init parameter that is not in the
        // map also gives null.
        return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, method, args) -> "getInitParameter".equals(method.getName()) ? initParameters.get((String) args[0]) : null);
    }

    private static int freePort() {
        // Binding port 0 lets the system pick a free port; the socket is closed before the number
        // is returned, so the caller binds that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
