/*
 * Tests the /aldavio servlets over HTTPS against one server started for the whole class. The
 * server is given a list of external jars holding a product descriptor jar. One client logs in as
 * admin and all servlet URLs are built from base. The property test posts RequestProperty objects
 * to server_property through the property helper. The other two tests post to the config servlets
 * and check which calls are run and which are answered with an ErrorObject.
 */
package com.aldavio.configuration.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.configuration.testsupport.ProductDescriptorJar;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.util.ConfigSharedObjectCollectionFactory;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.util.ServletUtil;
import com.aldavio.utils.ISharedObjectCollection;
import com.indigo.utils.WireMethod;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J11: the /aldavio servlets the clients call over HTTPS (server properties, config manager operations, the shared
 * object collection that J10 loads at server start) and the config class path the factory servlet builds.
 */
class ServerServletsTest {

    /**
     * Started once in startServer and closed in stopServer. Its ports and log are read by the
     * tests.
     */
    private static TestServer server;
    private static String base;
    /**
     * The admin client's manager. It is used only to check that descriptors from the external jar
     * are loaded.
     */
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        // The database is reset before the server starts, since the server reads it when it
        // starts.
        TestDatabase.reset();
        File jarList = Files.createTempFile("external", ".list").toFile();
        // The jar list holds one jar path per line. Here it is the single descriptor jar built for
        // the test.
        Files.writeString(jarList.toPath(), ProductDescriptorJar.build() + "\n");
        // The list's path reaches the server as the externaljarlist system property.
        server = TestServer.start("-Dexternaljarlist=" + jarList);
        configManager = WebstartClient.login(server, "admin", "admin");
        base = "https://127.0.0.1:" + server.httpsPort + "/aldavio";
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void serverPropertyAnswersSystemPropertiesAndContextParametersAndErrorsForTheRest() throws Exception {
        // SYSTEM asks for a system property of the server. Here it is the database URL it was
        // started with.
        assertEquals(TestDatabase.URL, property("DB_URL", "SYSTEM"));
        // CONTEXT asks for a context parameter. It must equal the RMI port the test server
        // reports.
        assertEquals(String.valueOf(server.rmiPort), property("remoteAuthenticationPort", "CONTEXT"));
        // The directory or jar holding the server's compiled classes. The class path property must
        // contain it.
        String classes = new File(ConfigWebServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertTrue(String.valueOf(property("config.class.path", "SYSTEM")).contains(classes), "built from clientjarlist");
        // "/Product/Settings" can only come from the descriptor jar in the external list.
        assertNotNull(configManager.getConfigDescription("/Product/Settings"), "the server loads descriptors of externaljarlist's jars");

        // An unknown property is answered with an ErrorObject rather than a thrown exception. Its
        // message names the property.
        assertTrue(((ErrorObject<?>) property("NO_SUCH_PROPERTY", "SYSTEM")).getThrowable().getMessage().contains("NO_SUCH_PROPERTY"));
        // The name is known, but SESSION is not a type the servlet answers, so the result is an
        // ErrorObject.
        assertTrue(property("DB_URL", "SESSION") instanceof ErrorObject, "unknown type");
        // A plain String is posted instead of a RequestProperty and is answered with an
        // ErrorObject.
        assertTrue(ServletUtil.postAndRetrieveObjects(base + "/server_property", "DB_URL") instanceof ErrorObject, "not a RequestProperty");
    }

    @Test
    void configManagerOperationChecksTheSessionUnlessAskedNotToAndRunsOnlyRegisteredObjects() throws Exception {
        String url = base + "/config/configmanager_operation/";
        // With VALIDATE_SESSION_USER=false the servlet skips the session check. The call then
        // fails because the object is not registered.
        IConfigManager unchecked = (IConfigManager) AppletRegistry.lookup("CONFIG_MANAGER:nodb:nouser:",
                url + "?VALIDATE_SESSION_USER=false", IConfigManager.class);
        Exception notRegistered = assertThrows(Exception.class, unchecked::getAllUsers);
        assertTrue(notRegistered.getMessage().contains("not registered"), notRegistered.getMessage());
        AppletRegistry.remove("CONFIG_MANAGER:nodb:nouser:"); // the next lookup logs the registry, calling toString remotely

        // Both an explicit true and no parameter at all make the servlet check the session. This
        // client has none, so each call fails with a session time-out.
        for (String query : new String[] {"?VALIDATE_SESSION_USER=true", ""}) {
            IConfigManager validated = (IConfigManager) AppletRegistry.lookup("CONFIG_MANAGER:nodb:other:", url + query, IConfigManager.class);
            Exception timedOut = assertThrows(Exception.class, validated::getAllUsers);
            assertTrue(timedOut.getMessage().startsWith("Session Time out"), query + ": " + timedOut.getMessage());
            // The entry is removed on each pass so the next pass looks the key up again with its
            // own query.
            AppletRegistry.remove("CONFIG_MANAGER:nodb:other:");
        }
    }

    @Test
    void theSharedObjectCollectionLoadedAtStartIsServedToWebStartClients() throws Exception {
        // The text must match the server log as it is written there.
        assertTrue(server.log().contains("Shared Object Collection Loaded Succesfully"));
        // The collection the factory returns must print as a SharedObjectCollection. Two calls
        // must print the same, i.e. the same instance.
        ISharedObjectCollection collection = ConfigSharedObjectCollectionFactory.getSharedObjectCollection();
        String first = collection.toString();
        assertTrue(first.contains("SharedObjectCollection@"), "the server's collection: " + first);
        assertEquals(first, collection.toString(), "the same collection on each call");

        // Session validation is off here, so what fails below is the method or argument check, not
        // the session.
        String url = base + "/config/loadSharedObjectCollection/?VALIDATE_SESSION_USER=false";
        // getClass is not a method of ISharedObjectCollection, so the servlet answers with an
        // ErrorObject and does not invoke it.
        Serializable outside = ServletUtil.postAndRetrieveObjects(url, new WireMethod("SharedObjectCollection", "getClass", new Class[0], null));
        assertTrue(outside instanceof ErrorObject, "not a method of ISharedObjectCollection: " + outside);
        // equals is an allowed method, but its argument is a File. The error's message must
        // contain REJECTED.
        Serializable foreign = ServletUtil.postAndRetrieveObjects(url,
                new WireMethod("SharedObjectCollection", "equals", new Class[] {Object.class}, new Object[] {new File("x")}));
        assertTrue(foreign instanceof ErrorObject && ((ErrorObject<?>) foreign).getThrowable().getMessage().contains("REJECTED"),
                "a class the requests do not hold: " + foreign);
    }

    /**
     * Posts a RequestProperty of the given name and type to server_property and returns whatever
     * the server sends back. That is the value on success or an ErrorObject on failure.
     */
    private static Serializable property(String name, String type) throws Exception {
        return ServletUtil.postAndRetrieveObjects(base + "/server_property", new RequestProperty(name, type));
    }
}
