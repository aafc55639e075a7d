/*
 * Describes one user-management configuration entry: getConfigDescriptions wraps the description
 * built by getConfigDescription in a new list, so each call returns a fresh one-element list.
 */
package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptor;

import java.util.ArrayList;
import java.util.List;

public class UserManagementConfigDescriptor implements ConfigDescriptor {

    private static final long serialVersionUID = 1L;

    /**
     * Read each time a description is built, so every new description gets its current value as
     * key.
     */
    public static String KEY = "/Administration/User Management";

    @Override
    public List<ConfigDescription> getConfigDescriptions() {
        List<ConfigDescription> cds = new ArrayList<ConfigDescription>();
        cds.add(getConfigDescription());
        return cds;
    }

    private ConfigDescription getConfigDescription() {
        ConfigDescription userConfigDescription = new ConfigDescription();
        userConfigDescription.setKey(KEY);
        // Single instance, shown as a page, with a class-name string as default value.
        userConfigDescription.setMultipleInstances(false);
        userConfigDescription.setPage(true);
        userConfigDescription.setDefaultValue("com.aldavio.admin.ui.page.UserManagementConfigPage");
        return userConfigDescription;
    }

}
