/*
 * Runs the config manager's descriptor loading against the test database with a built product jar
 * on its class path. productJarOnTheConfigClassPath makes the test database the config store, sets
 * an in-VM broker URL as the naming provider, and adds the product jar next to the program
 * classes; each test then starts from a reset database. The first test checks which descriptors
 * were taken, by descriptor name, the single-instance defaults stored (one of them encrypted), and
 * a config saved by a migration. The second shows that a saved single-instance config survives a
 * second manager loading the descriptors again.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.ProductDescriptorJar;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.utils.properties.PropertyFile;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J42: the config descriptor SPI. The config manager scans the "configdescriptor" package of the directories and jars
 * on config.class.path, takes the descriptions of every ConfigDescriptor there, stores a default config for each
 * single-instance description the database lacks and runs the migrations of MigrateableConfigDescriptors.
 */
class ConfigDescriptorScanTest {

    @BeforeAll
    static void productJarOnTheConfigClassPath() throws Exception {
        TestDatabase.useAsConfigStore();
        // The broker URL turns off persistence and JMX, so no broker state is kept between runs.
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://configdescriptorscantest?broker.persistent=false&broker.useJmx=false");
        ProductDescriptorJar.useWithProgramClasses(ProductDescriptorJar.build());
    }

    @BeforeEach
    void resetDatabase() throws Exception {
        TestDatabase.reset();
    }

    @Test
    void descriptorsOfTheProgramAndOfAProductJarAreLoadedAndTheirDefaultAndMigratedConfigsStored() throws Exception {
        // Constructing the manager loads the descriptors and stores the missing defaults.
        IConfigManager configManager = new ConfigManagerImpl(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);

        // The map is keyed by descriptor class simple name, then by description key.
        Map<String, Map<String, ConfigDescription>> byDescriptor = configManager.getAllAvailableConfigDescriptions();
        assertEquals(Set.of("/Product/Settings", "/Product/Venues"), byDescriptor.get("ProductDescriptor").keySet());
        assertTrue(byDescriptor.get("GroupsConfigDescriptor").containsKey("/Groups"), "the program's own descriptors: " + byDescriptor.keySet());
        // A descriptor that fails and classes that are not ConfigDescriptors are left out of the
        // map.
        assertFalse(byDescriptor.containsKey("BrokenDescriptor"), "a descriptor that fails is left out");
        assertFalse(byDescriptor.containsKey("ProductHelper"));
        assertFalse(byDescriptor.containsKey("UserConfigDescriptor"), "/User is no ConfigDescriptor");
        // Children keep the order in which the descriptor defines them, so Host comes first.
        assertEquals("Host", configManager.getConfigDescription("/Product/Settings").getChild(0).getKey());

        Config settings = configManager.loadSingleInstanceConfig("/Product/Settings");
        assertNotNull(settings, "the single-instance default is stored");
        assertEquals("localhost", settings.getChild("Host").getValue());
        String password = (String) settings.getChild("Password").getValue();
        // The stored value differs from the plain default but decrypts back to it through
        // ConfigHelper.
        assertNotEquals("secret", password, "an obfuscated default is stored encrypted");
        assertEquals("secret", ConfigHelper.decrypt(password));
        assertNotNull(configManager.loadSingleInstanceConfig("/Roles"), "and so is the program's /Roles");

        Config migrated = null;
        // The migration's configs appear some time after construction, so the loop polls every 100
        // ms for up to 30 s and leaves the failure to assertNotNull.
        for (long deadline = System.currentTimeMillis() + 30000; migrated == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
            migrated = configManager.loadConfig(new ConfigPath("/Product/Venues", "migrated"));
        }
        assertNotNull(migrated, "the descriptor's migration saved its configs");
        assertEquals("from the old store", migrated.getChild("Name").getValue());
    }

    @Test
    void aStoredSingleInstanceConfigIsKeptWhenTheDescriptorsAreLoadedAgain() throws Exception {
        IConfigManager first = new ConfigManagerImpl(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
        // The description's default config, with Host changed, is saved through the first manager.
        Config settings = first.getConfigDescription("/Product/Settings").getDefaultConfig();
        settings.getChild("Host").setValue("product-host");
        first.saveConfig(settings);

        // A second manager over the same database loads the descriptors again and must keep the
        // stored Host instead of writing the default back.
        IConfigManager second = new ConfigManagerImpl(TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD);
        assertNotNull(second.getConfigDescription("/Product/Settings"));
        assertEquals("product-host", second.loadSingleInstanceConfig("/Product/Settings").getChild("Host").getValue());
    }
}
