/*
 * Checks that a design file imported into DesignController changes the names shown for a
 * description and for one of its properties while leaving other names alone, and that
 * DisplayPathManager then reports the renamed description. It is one test because each step builds
 * on the last: the store and broker are set up, the design is imported, the manager is started for
 * admin, and the design is finally exported again to show the aliases are kept.
 */
package com.aldavio.configuration.providers.displaypath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.indigo.utils.properties.PropertyFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * J50: display paths. A design imported into DesignController renames a description and a property; the names shown
 * come from it, and DisplayPathManager lists the renamed descriptions of the loaded collection with their source.
 */
class DisplayPathManagerTest {

    @Test
    void aDescriptionRenamedByTheDesignIsListedWithItsDisplayPath() throws Exception {
        // Uses the reset test database as the store and an in-VM broker without persistence or
        // JMX; both are set before the config manager and the designer are obtained.
        TestDatabase.reset();
        TestDatabase.useAsConfigStore();
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://designcontrollertest?broker.persistent=false&broker.useJmx=false");
        IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
        DesignController designer = DesignController.getInstance();
        // Before any import, the designer holds exactly one node per loaded description.
        assertEquals(configManager.loadConfigDescriptions().size(), designer.getCurrentConfigMetaData().getConfigNodeList().size(),
                "a node per description");

        Path design = Files.createTempFile("design", ".xml");
        // The design gives /Groups the alias /Teams and its Description field the alias Purpose;
        // it names no other node or field.
        Files.writeString(design, "<configNodeMetaData><lastModified>designed</lastModified>"
                + "<configNode><key>/Groups</key><aliasName>/Teams</aliasName><category><alias>Optional</alias>"
                + "<field><key>Description</key><alias>Purpose</alias><description>What the team does</description></field>"
                + "</category></configNode></configNodeMetaData>");
        designer.importData(design.toString());

        ConfigDescription groups = configManager.getConfigDescription("/Groups");
        assertEquals("/Teams", ConfigNodeUtil.getDisplayName(groups));
        assertEquals("Purpose", ConfigNodeUtil.getDisplayName(groups.getChild("Description")));
        // Approver is not in the design, so its display name stays its own key, and /Roles
        // likewise keeps its own path as its alias.
        assertEquals("Approver", ConfigNodeUtil.getDisplayName(groups.getChild("Approver")), "a property the design leaves alone");
        ConfigNode roles = designer.getConfigNode("/Roles");
        assertEquals("/Roles", roles.getAliasName());

        ConfigHelper.setUserRoles(new ArrayList<>(List.of("SUPER ADMIN")));
        // Once the manager is started with the SUPER ADMIN role, the display paths contain only
        // the renamed /Groups, listed under the description category.
        ConfigManagerStartup.getInstance().start(configManager, "admin");
        assertEquals(Map.of("/Groups", "/Teams"), DisplayPathManager.getDisplayPaths());
        assertEquals(Set.of("/Groups"), DisplayPathManager.getCategorizedDisplayPaths().get(DisplayPathManager.CONFIG_DESCRIPTION_DISPLAY_PATH));

        Path exported = Files.createTempFile("design", ".xml");
        // Exporting writes both aliases back out.
        assertTrue(designer.exportData(exported.toString()));
        String xml = Files.readString(exported);
        assertTrue(xml.contains("<aliasName>/Teams</aliasName>") && xml.contains("<alias>Purpose</alias>"), xml);
    }
}
