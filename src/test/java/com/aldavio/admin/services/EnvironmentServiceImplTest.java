/*
 * Checks that saving environment settings reaches the install, using a real server process started
 * with jboss.root.dir set to a temporary install root. The first test stores an environment,
 * activates it through the Configuration config, and then saves it again with changed values. Each
 * time it polls client.jnlp and bin/launch.xml until the server's asynchronous Ant runs have
 * written the expected text, and at the end it checks the stored properties and the topic sizes in
 * standalone.xml. The second test calls the service inside this JVM with a database home that has
 * no install scripts and expects a failure while the properties are still stored.
 */
package com.aldavio.admin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.InstallRoot;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.utils.properties.ConfigUtil;
import com.indigo.utils.properties.EnvironmentProperties;

import configdescriptor.EnvironmentPropertiesConfigDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J37: saving the active environment (/Environment) makes the server store the environment properties, run the
 * install's Ant targets (liveUpdate.xml of the stand-in install root, stubs/install-root: the client JNLP and the
 * Metaspace arguments of bin/launch.xml) and resize the JMS topics in the JBoss standalone.xml of the install root
 * named by jboss.root.dir.
 */
class EnvironmentServiceImplTest {

    private static InstallRoot root;
    private static TestServer server;
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        TestDatabase.reset();
        root = new InstallRoot();
        // An empty pricing.jar is enough: the JNLP check only needs its name listed as
        // external/pricing.jar.
        Files.write(root.file("lib/external.war/pricing.jar").toPath(), new byte[0]);
        server = TestServer.startThroughLoginSession("-Djboss.root.dir=" + root.dir); // its start gets DB_Password as admin
        configManager = WebstartClient.login(server, "admin", "admin");
        // The user and config store are set in this JVM after the server is up, so the ConfigUtil
        // reads in the tests see the values the server stored.
        ConfigHelper.setCurrentUser("admin");
        TestDatabase.useAsConfigStore();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void savingTheActiveEnvironmentAppliesItToTheInstall() throws Exception {
        // jboss.maxmemory 2G drives the topic sizes checked at the end; NONE for basketserver's
        // Metaspace must turn its jvmarg into an XML comment.
        Config prod = environment("PROD", root.dir, Map.of("client.maxmemory", "512M", "jboss.maxmemory", "2G",
                "basketserver.maxMetaspaceMemory", "NONE", "client.maxMetaspaceMemory", "256M"));
        configManager.saveConfig(prod); // not active yet: stored only, so the targets below run once, on activation

        Config configuration = configManager.loadConfig(new ConfigPath(EnvironmentPropertiesConfigDescriptor.CONFIGURATION_KEY, "Configuration"));
        // Activation is a separate save of the Configuration config with ACTIVE_ENVIRONMENT set to
        // the environment's id; this save is what first runs the targets.
        configuration.getChild(EnvironmentPropertiesConfigDescriptor.ACTIVE_ENVIRONMENT).setValue("PROD");
        configManager.saveConfig(configuration);
        // The file is polled because the server applies the environment after saveConfig returns.
        String jnlp = awaitFile("lib/aldavio.war/webstart/client.jnlp", "max-heap-size=\"512M\"");
        assertTrue(jnlp.contains("<jar href=\"external/pricing.jar\"/>"), "the external jars are listed: " + jnlp);
        String launch = awaitFile("bin/launch.xml", "<jvmarg id=\"client.maxMetaspaceMemory\" value=\"-XX:MaxMetaspaceSize=256M\"/>");
        assertTrue(launch.contains("<!--jvmarg id=\"basketserver.maxMetaspaceMemory\""), "NONE comments it out: " + launch);

        // Saving the environment that is already active re-runs the targets; NONE on client
        // Metaspace now comments out its jvmarg, which keeps the earlier 256M inside the comment.
        prod.getChild("client.maxmemory").setValue("1G");
        prod.getChild("client.maxMetaspaceMemory").setValue("NONE");
        configManager.saveConfig(prod);
        awaitFile("lib/aldavio.war/webstart/client.jnlp", "max-heap-size=\"1G\"");
        awaitFile("bin/launch.xml", "<!--jvmarg id=\"client.maxMetaspaceMemory\" value=\"-XX:MaxMetaspaceSize=256M\"/-->");

        EnvironmentProperties stored = (EnvironmentProperties) ConfigUtil.getDefaultInstance().loadObject("GLOBAL", "environment.global", "properties");
        assertEquals("1G", stored.getClientMemory());
        // dbHome is stored from the environment's SERVER_ROOT, set here to the install root.
        assertEquals(root.dir.getPath(), stored.getDbHome());
        assertEquals(Boolean.TRUE, ConfigUtil.getDefaultInstance().loadObject("GLOBAL", "PermGenStatus", "PermGenMemoryUpdated"));
        String standalone = new String(Files.readAllBytes(root.file("bin/jboss/standalone/configuration/standalone.xml").toPath()),
                StandardCharsets.UTF_8);
        // 2G is 2147483648 bytes; 75 % of it is 1610612736, and 10 % is 214748364.8, which appears
        // truncated to 214748364.
        assertTrue(standalone.contains("<max-size-bytes>1610612736</max-size-bytes>"), "75 % of 2G for serverPublishTopic: " + standalone);
        assertTrue(standalone.contains("<max-size-bytes>214748364</max-size-bytes>"), "10 % of 2G for secondaryTopic: " + standalone);
    }

    @Test
    void withoutTheInstallScriptsTheEnvironmentIsStillStoredButNothingRuns() throws Exception {
        // A fresh temporary directory holds none of the install scripts, so the Ant step has
        // nothing to run against.
        File elsewhere = Files.createTempDirectory("no-install").toFile();
        EnvironmentProperties properties = new EnvironmentProperties();
        properties.setDbHome(elsewhere.getPath());
        properties.setJbossMemory("512M");

        // The service is created and called directly in this JVM, not over RMI, and must throw.
        Exception failure = assertThrows(Exception.class,
                () -> new EnvironmentServiceImpl().saveEnvironmentConfigChangesToEnvProperties(properties));

        // The failure names db.server.home, yet the properties read back carry the new dbHome, so
        // storing happens before the failing step.
        assertTrue(failure.getMessage().contains("db.server.home"), failure.getMessage());
        EnvironmentProperties stored = (EnvironmentProperties) ConfigUtil.getDefaultInstance().loadObject("GLOBAL", "environment.global", "properties");
        assertEquals(elsewhere.getPath(), stored.getDbHome());
    }

    private static Config environment(String name, File serverRoot, Map<String, String> memory) throws Exception {
        // Starting from the descriptor's default config gives every child that
        // getChild(...).setValue needs; the two loop keys get 512M so only the map's values differ
        // between calls.
        Config environment = ConfigHelper.getDefaultConfig(null, configManager.getConfigDescription(EnvironmentPropertiesConfigDescriptor.ENVIRONMENT_KEY));
        environment.setId(name);
        environment.getChild("SERVER_ROOT").setValue(serverRoot.getPath());
        for (String key : List.of("basketserver.maxmemory", "trademonitor.maxmemory")) {
            environment.getChild(key).setValue("512M");
        }
        memory.forEach((key, value) -> environment.getChild(key).setValue(value));
        return environment;
    }

    /** Waits until the install root's file holds the text (the server applies the environment after the save). */
    private static String awaitFile(String path, String expected) throws Exception {
        File file = root.file(path);
        // The deadline is 30 s from now and is checked before each 200 ms sleep. Because text
        // starts empty, the file is always read at least once. A missing file counts as empty
        // text, so the wait goes on instead of failing.
        long deadline = System.currentTimeMillis() + 30000;
        String text = "";
        while (!text.contains(expected)) {
            assertTrue(System.currentTimeMillis() < deadline, path + " holds " + expected + ": " + text);
            Thread.sleep(200);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        }
        return text;
    }
}
