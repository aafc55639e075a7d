/*
 * Checks DesignController's import of design XML. A file with aliases, categories and field order
 * for config descriptions is read into the controller's config nodes and then shows in the display
 * names that ConfigNodeUtil gives the loaded descriptions, while a file that is not design data is
 * refused. Setup resets the test database, makes it the config store and starts from empty
 * properties. The naming provider URL is set to a loopback port that had no listener when it was
 * checked. Both tests use the DesignController singleton, so the second one sees whatever design
 * the first imported.
 */
package com.aldavio.configuration.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.designer.data.Field;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.indigo.utils.properties.PropertyFile;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesignControllerTest {

    /**
     * Static, so one directory serves both tests.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void configStore() throws Exception {
        TestDatabase.reset();
        TestDatabase.useAsConfigStore();
        PropertyFile.getInstance().init(new Properties());
        // The socket is closed before the URL is used, so the port is known only to have been free
        // at that moment.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("java.naming.provider.url", "127.0.0.1:" + unused.getLocalPort());
        }
    }

    @Test
    void importedDesignKeepsItsAliasesAndOrderButOnlyTheFieldsTheCodeStillHas() throws Exception {
        Path file = dir.resolve("design.xml");
        // The design aliases /Roles and gives it two categories; it also holds a field Gone and a
        // whole node /No Such Description that the loaded descriptions lack, plus a lastModified
        // text.
        Files.write(file, ("<configNodeMetaData><lastModified>Exported earlier</lastModified>"
                + "<configNode><key>/Roles</key><aliasName>/Security/Role Sets</aliasName>"
                + "<category><alias>Access</alias><field><key>Plugin Access Configuration</key><alias>Plugin access</alias></field>"
                + "<field><key>Gone</key><alias>Removed from code</alias></field></category>"
                + "<category><alias>Required</alias><field><key>Roles</key><alias>Role list</alias></field></category></configNode>"
                + "<configNode><key>/No Such Description</key><aliasName>/Orphan</aliasName></configNode></configNodeMetaData>")
                .getBytes(StandardCharsets.UTF_8));
        DesignController controller = DesignController.getInstance();
        controller.importData(file.toString());

        ConfigNode roles = controller.getConfigNode("/Roles");
        assertEquals("/Security/Role Sets", roles.getAliasName());
        // Traced: Access keeps Plugin Access Configuration but drops Gone, and Required keeps
        // Roles; the categories stay in the file's order.
        assertEquals("[Access: [Plugin Access Configuration=Plugin access], Required: [Roles=Role list]]", describe(roles));
        assertNull(controller.getConfigNode("/No Such Description"), "only the code's descriptions are designed");
        // /Destination has no entry in the file, so its alias stays its key.
        assertEquals("/Destination", controller.getConfigNode("/Destination").getAliasName(), "undesigned nodes keep the code's name");
        // The file's lastModified text is kept as written rather than replaced.
        assertEquals("Exported earlier", controller.getCurrentConfigMetaData().getLastModified());

        // Loaded again through the config manager, so the aliases are checked on the descriptions
        // the program uses and not only on the controller.
        ConfigDescription rolesCd = description("/Roles");
        assertEquals("/Security/Role Sets", ConfigNodeUtil.getDisplayName(rolesCd));
        assertEquals("Role list", ConfigNodeUtil.getDisplayName(rolesCd.getChild("Roles")));
    }

    @Test
    void aFileThatIsNotDesignDataIsRefusedAndTheCurrentDesignStays() throws Exception {
        DesignController controller = DesignController.getInstance();
        String aliasBefore = controller.getConfigNode("/Roles").getAliasName();
        Path file = dir.resolve("notes.xml");
        Files.write(file, "not a design".getBytes(StandardCharsets.UTF_8));

        // Any exception type is accepted; what matters is checked on the next line.
        assertThrows(Exception.class, () -> controller.importData(file.toString()));
        // Whatever alias /Roles carries from the other test, the refused import must leave it
        // unchanged.
        assertEquals(aliasBefore, controller.getConfigNode("/Roles").getAliasName());
    }

    private static ConfigDescription description(String key) throws Exception {
        // Linear search over every loaded description; it throws an AssertionError when the key is
        // absent.
        for (ConfigDescription cd : ConfigManagerFactory.getInstance().getConfigManager().loadConfigDescriptions()) {
            if (key.equals(cd.getKey())) {
                return cd;
            }
        }
        throw new AssertionError("no config description " + key);
    }

    /**
     * Renders categories in order as "alias: [key=alias, ...]", for example "Access: [Plugin
     * Access Configuration=Plugin access]".
     */
    private static String describe(ConfigNode node) {
        List<String> categories = new ArrayList<>();
        for (Category category : node.getCategories()) {
            List<String> fields = new ArrayList<>();
            for (Field field : category.getFieldsList()) {
                fields.add(field.getKey() + "=" + field.getAlias());
            }
            categories.add(category.getAlias() + ": " + fields);
        }
        return categories.toString();
    }
}
