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
 * install's Ant targets (liveUpdate.xml, written here as the host install is not part of the program) and resize
 * the JMS topics in the JBoss standalone.xml (a file of that layout, in the install root named by jboss.root.dir).
 */
class EnvironmentServiceImplTest {

    private static final String TARGETS_RUN = "targets.log";

    private static InstallRoot root;
    private static TestServer server;
    private static IConfigManager configManager;

    @BeforeAll
    static void startServer() throws Exception {
        TestDatabase.reset();
        root = new InstallRoot();
        StringBuilder targets = new StringBuilder();
        for (String target : List.of("resolve-ext-jar-list", "generate-jnlps", "comment.basketserver.maxMetaspaceMemory",
                "uncomment.basketserver.maxMetaspaceMemory", "comment.client.maxMetaspaceMemory", "uncomment.client.maxMetaspaceMemory")) {
            targets.append("<target name=\"").append(target).append("\"><echo file=\"${basedir}/").append(TARGETS_RUN)
                    .append("\" append=\"true\">").append(target).append(" client=${client.maxmemory}&#10;</echo></target>");
        }
        root.liveUpdate(targets.toString());
        root.write("bin/jboss/standalone/configuration/standalone.xml", "<server xmlns=\"urn:jboss:domain:1.4\"><profile>"
                + "<subsystem xmlns=\"urn:jboss:domain:messaging:1.3\"><hornetq-server><address-settings>"
                + "<address-setting match=\"jms.topic.serverPublishTopic\"><max-size-bytes>1</max-size-bytes></address-setting>"
                + "<address-setting match=\"jms.topic.secondaryTopic\"><max-size-bytes>1</max-size-bytes></address-setting>"
                + "</address-settings></hornetq-server></subsystem></profile></server>");
        server = TestServer.startThroughLoginSession("-Djboss.root.dir=" + root.dir); // its start gets DB_Password as admin
        configManager = WebstartClient.login(server, "admin", "admin");
        ConfigHelper.setCurrentUser("admin");
        TestDatabase.useAsConfigStore();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void savingTheActiveEnvironmentAppliesItToTheInstall() throws Exception {
        Config prod = environment("PROD", root.dir, Map.of("client.maxmemory", "512M", "jboss.maxmemory", "2G",
                "basketserver.maxMetaspaceMemory", "NONE", "client.maxMetaspaceMemory", "256M"));
        configManager.saveConfig(prod); // not active yet: stored only, so the targets below run once, on activation

        Config configuration = configManager.loadConfig(new ConfigPath(EnvironmentPropertiesConfigDescriptor.CONFIGURATION_KEY, "Configuration"));
        configuration.getChild(EnvironmentPropertiesConfigDescriptor.ACTIVE_ENVIRONMENT).setValue("PROD");
        configManager.saveConfig(configuration);
        awaitTargets("resolve-ext-jar-list client=512M\ngenerate-jnlps client=512M\ncomment.basketserver.maxMetaspaceMemory client=512M\n"
                + "uncomment.client.maxMetaspaceMemory client=512M\n");

        String activated = new String(Files.readAllBytes(root.file(TARGETS_RUN).toPath()), StandardCharsets.UTF_8);
        prod.getChild("client.maxmemory").setValue("1G");
        configManager.saveConfig(prod);
        awaitTargets(activated + "resolve-ext-jar-list client=1G\ngenerate-jnlps client=1G\ncomment.basketserver.maxMetaspaceMemory client=1G\n"
                + "uncomment.client.maxMetaspaceMemory client=1G\n");

        EnvironmentProperties stored = (EnvironmentProperties) ConfigUtil.getDefaultInstance().loadObject("GLOBAL", "environment.global", "properties");
        assertEquals("1G", stored.getClientMemory());
        assertEquals(root.dir.getPath(), stored.getDbHome());
        assertEquals(Boolean.TRUE, ConfigUtil.getDefaultInstance().loadObject("GLOBAL", "PermGenStatus", "PermGenMemoryUpdated"));
        String standalone = new String(Files.readAllBytes(root.file("bin/jboss/standalone/configuration/standalone.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(standalone.contains("<max-size-bytes>1610612736</max-size-bytes>"), "75 % of 2G for serverPublishTopic: " + standalone);
        assertTrue(standalone.contains("<max-size-bytes>214748364</max-size-bytes>"), "10 % of 2G for secondaryTopic: " + standalone);
    }

    @Test
    void withoutTheInstallScriptsTheEnvironmentIsStillStoredButNothingRuns() throws Exception {
        File elsewhere = Files.createTempDirectory("no-install").toFile();
        EnvironmentProperties properties = new EnvironmentProperties();
        properties.setDbHome(elsewhere.getPath());
        properties.setJbossMemory("512M");

        Exception failure = assertThrows(Exception.class,
                () -> new EnvironmentServiceImpl().saveEnvironmentConfigChangesToEnvProperties(properties));

        assertTrue(failure.getMessage().contains("db.server.home"), failure.getMessage());
        EnvironmentProperties stored = (EnvironmentProperties) ConfigUtil.getDefaultInstance().loadObject("GLOBAL", "environment.global", "properties");
        assertEquals(elsewhere.getPath(), stored.getDbHome());
    }

    private static Config environment(String name, File serverRoot, Map<String, String> memory) throws Exception {
        Config environment = ConfigHelper.getDefaultConfig(null, configManager.getConfigDescription(EnvironmentPropertiesConfigDescriptor.ENVIRONMENT_KEY));
        environment.setId(name);
        environment.getChild("SERVER_ROOT").setValue(serverRoot.getPath());
        for (String key : List.of("basketserver.maxmemory", "trademonitor.maxmemory")) {
            environment.getChild(key).setValue("512M");
        }
        memory.forEach((key, value) -> environment.getChild(key).setValue(value));
        return environment;
    }

    private static void awaitTargets(String expected) throws Exception {
        File log = root.file(TARGETS_RUN);
        long deadline = System.currentTimeMillis() + 30000;
        while (!log.exists() || !expected.equals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8))) {
            if (System.currentTimeMillis() > deadline) {
                assertEquals(expected, log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "");
            }
            Thread.sleep(200);
        }
    }
}
