/*
 * Calls ConfigHelper and LaunchProperties directly, with no server, setting system properties and
 * the PropertyFile root before each call. The class path test builds a temporary layout of
 * directories, jars and list files, then reads the results back from system properties.
 */
package com.aldavio.configuration.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.indigo.utils.properties.PropertyFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J50: helpers offered to callers. Secrets are encrypted with a random salt and decrypt to the original; the config
 * class path is built from the jar lists the server is started with; launch properties are read from the server
 * root's bin/scripts/launch_properties.xml.
 */
class ConfigHelperTest {

    @Test
    void anEncryptedSecretDecryptsToTheOriginalAndDiffersEachTime() throws Exception {
        // Non-ASCII text must decrypt to the same characters, and the empty string must also
        // survive a round trip.
        String first = ConfigHelper.encrypt("pässwörd 1");
        String second = ConfigHelper.encrypt("pässwörd 1");
        assertNotEquals("pässwörd 1", first);
        assertNotEquals(first, second, "a new salt each time");
        assertEquals("pässwörd 1", ConfigHelper.decrypt(first));
        assertEquals("pässwörd 1", ConfigHelper.decrypt(second));
        assertEquals("", ConfigHelper.decrypt(ConfigHelper.encrypt("")));
    }

    @Test
    void theConfigClassPathIsBuiltFromTheJarListsOfDirectoriesAndListFiles() throws Exception {
        Path dir = Files.createTempDirectory("jars");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        Path lib = Files.createDirectories(dir.resolve("lib"));
        Path product = Files.createFile(lib.resolve("product.jar"));
        Path hotfix = Files.createFile(dir.resolve("hotfix.jar"));
        Path clientList = dir.resolve("client.list");
        Files.write(clientList, List.of(lib.toString(), "product.jar", "missing.jar"));
        Path hotfixList = dir.resolve("hotfix.list");
        Files.write(hotfixList, List.of(hotfix.toString()));
        // config.class.path is cleared first, because setConfigClasspath keeps a value that is
        // already set, as the last check shows.
        System.clearProperty("config.class.path");
        System.setProperty("hotfixjarlist", hotfixList.toString());
        // clientjarlist holds a directory and a list file, separated by a comma with spaces around
        // it. client.list names lib, product.jar, and missing.jar, which does not exist.
        System.setProperty("clientjarlist", classes + " , " + clientList);

        ConfigHelper.setConfigClasspath();

        // Entries are split on the platform path separator; the jar named in hotfixjarlist must
        // come first.
        List<String> entries = Arrays.asList(System.getProperty("config.class.path").split(File.pathSeparator));
        assertEquals(path(hotfix), entries.get(0), "hotfixes first: " + entries);
        assertTrue(entries.containsAll(List.of(path(classes), path(product))), entries.toString());
        assertFalse(String.join(File.pathSeparator, entries).contains("missing.jar"), "a listed file that is not there is left out");
        // clientwar.class.path holds only the client entries: classes, then product.jar, in that
        // order.
        assertEquals(path(classes) + File.pathSeparator + path(product), System.getProperty("clientwar.class.path"));

        String built = System.getProperty("config.class.path");
        // A second call with a different client list must leave the built path unchanged.
        System.setProperty("clientjarlist", hotfixList.toString());
        ConfigHelper.setConfigClasspath();
        assertEquals(built, System.getProperty("config.class.path"), "a config class path already set is kept");
    }

    @Test
    void launchPropertiesAreReadFromTheServerRoot() throws Exception {
        Path root = Files.createTempDirectory("server-root");
        Path scripts = Files.createDirectories(root.resolve("bin/scripts"));
        Files.writeString(scripts.resolve("launch_properties.xml"), "<launch><properties>"
                + "<property name=\"key_alias\" value=\"aldavio\"/><property name=\"no_value\"/>"
                + "<group><property name=\"jvm.args\" value=\"-Xmx1g\"/></group></properties></launch>");
        // The root is set through PropertyFile; the file is read from
        // bin/scripts/launch_properties.xml below it.
        PropertyFile.getInstance().setProperty("Root", root.toString());

        LaunchProperties launch = LaunchProperties.getInstance();
        // A property nested inside a group is found too, and a property without a value attribute
        // gives null.
        assertEquals("aldavio", launch.getPropertyValue("key_alias"));
        assertEquals("-Xmx1g", launch.getPropertyValue("jvm.args"));
        assertNull(launch.getPropertyValue("no_value"));
    }

    private static String path(Path file) throws Exception {
        // Converts a file to its file-URL path, the form the assertions expect for class path
        // entries.
        return file.toFile().toURI().toURL().getPath();
    }
}
