/*
 * Builds a modal Swing dialog that has one tab per role, where a user marks which configuration
 * properties of one plug-in are shown to that role, and hands the edited permission tree to an
 * editor on confirm. showInDialog calls createTabbedPane, which fills missing children of the
 * shared permissionConfig: a "*" default child and one child per role, each built by
 * constRoleConfig as a propertiesInfo holder with isOverridden and childProps. It then loads
 * display names and categories from the plug-in's config descriptions and builds one
 * PropertyAccessPermissionTab per kept child. getProperties both reads and lazily creates the
 * default permission, so it has to run before any role config is built from it. Confirm copies
 * each tab's config back into permissionConfig, rebuilds its id and calls the editor's save.
 */
package com.aldavio.utils.role.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.JideTabbedPane;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.designer.data.Field;
import com.aldavio.utils.role.PropertyAccessTableData;
import com.aldavio.utils.role.RolesManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;

/**
 * Lets the configuration properties of a plug-in be shown or hidden per role.
 * 
 */
public class PropertyAccessPermissionPane {

    private static final String CLASS_NAME = PropertyAccessPermissionPane.class.getName();

    /**
     * Key of the child that holds the default permission, shown in the "Default" tab; it is
     * appended to the role list when no roles are given.
     */
    private String DEFAULT_PLUGIN_ROLE = "*";

    /**
     * Set by showInDialog; it receives permissionConfig when the user confirms.
     */
    private PluginAccessTableEditor parentEditor;
    /**
     * Map to store property to category relations.
     */
    private Map<String, String> propToCatagory = new HashMap<String, String>();
    /**
     * Map to store the property to display name relation.
     */
    private Map<String, String> propToDispName = new HashMap<String, String>();

    /**
     * Dialog for viewing the property access.
     */
    private JDialog dialog;

    /**
     * Object containing the permission config, that is passed by the class.
     */
    private Config permissionConfig;

    /**
     * Preserves the default permission value.
     */
    private Config defaultPermission;

    /**
     * role list that will appear on this pane.
     */
    private List<String> roleList;

    /**
     * Class name of the plug-in that corresponds to the configuration object.
     */
    private String pluginClass;

    /*
     * Plug-in name as in the registry.
     */
    private String pluginName;

    /**
     * Tabbed pane that is used to display different roles in different tabs.
     */
    private JideTabbedPane tabbedPane;

    /**
     * Tab objects that hold the plugin configurations.
     */
    private List<PropertyAccessPermissionTab> allTabs;

    /**
     * Defaults to false; it decides whether Confirm is offered and acts, and is passed to every
     * tab, so it must be set before showInDialog builds the panes.
     */
    private boolean isEnabled;

    /**
     * Constructor.
     * 
     * @param config The configuration object.
     * @param pluginName Name of the plugin as it appears in the account registry.
     */
    public PropertyAccessPermissionPane(Config config, String pluginName) {
        // An empty mutable list, which createTabbedPane swaps for the default role names plus "*".
        this(config, new ArrayList<String>(), pluginName);
    }

    /**
     * 
     * @return isEnabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * 
     * @param isEnabled isEnabled
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Constructor.
     * 
     * @param config Permission config object.
     * @param roleList Role list, for which access control is needed.
     * @param pluginName Name of the plugin as it appears in the account registry.
     */
    public PropertyAccessPermissionPane(Config config, List<String> roleList, String pluginName) {
        // The assert only runs with assertions enabled; otherwise a null config fails with a
        // NullPointerException at getKey below.
        assert config != null;
        this.permissionConfig = config;
        this.roleList = roleList;
        // The permission config's key is taken as the plug-in class, used to look up config
        // descriptions and in the id built on confirm.
        this.pluginClass = config.getKey();
        this.pluginName = pluginName;
        // Created once and reused across openings; createTabbedPane empties it before adding tabs.
        tabbedPane = new JideTabbedPane();
    }

    /**
     * Puts the property access configuration pane inside a dialog, so that it can be displayed in a popup.
     * 
     * @param parent The parent component.
     * @param editor The editor that saves the confirmed changes.
     * @throws Exception In case anything goes wrong.
     */
    public void showInDialog(JComponent parent, PluginAccessTableEditor editor) throws Exception {
        parentEditor = editor;
        // Tabs are built before any window exists, so an exception from populateDisplayNames
        // leaves the call before a dialog is shown.
        createTabbedPane();

        Dimension size = null;
        // A dialog closed by Cancel or Confirm is disposed but kept, so its size is reused here;
        // closing from the window frame nulls it, and the next opening starts at the preferred
        // size.
        if (dialog != null) {
            size = dialog.getSize();
            dialog.dispose();
        }

        dialog = new JDialog(SwingUtilities.getWindowAncestor(parent));
        dialog.setTitle("Configuration Property Show / Hide : " + pluginName);
        dialog.setLayout(new BorderLayout());
        dialog.add(tabbedPane, BorderLayout.CENTER);
        dialog.add(getButtonPane(), BorderLayout.PAGE_END);
        // The dialog is centred at the preferred size, and a reused size is applied afterwards
        // without centring again.
        dialog.setSize(tabbedPane.getPreferredSize());
        // Being modal, setVisible below blocks until the dialog closes.
        dialog.setModal(true);
        dialog.setIconImage(IconsFactory.getImageIcon(PropertyAccessPermissionPane.class,
                ConfigConstants.ICON_NAME.FRAME_IMAGE.toString()).getImage());
        MultiMonitorUtilities.centerComponent(dialog);
        if (size != null) {
            dialog.setSize(size);
        }
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
                dialog = null;
            }
        });

        dialog.setVisible(true);
    }

    /**
     * Creates the tab pane.
     * 
     * @throws Exception In case anything goes wrong.
     */
    private void createTabbedPane() throws Exception {

        final String methodName = "createTabbedPane";

        // Tab position used for mnemonics: Default takes position 0 with VK_0, and role tabs start
        // at 1, e.g. the third role tab has index 3 and gets VK_0 + 3, the key 3.
        int index = 1;

        // When the defaults are used, the list returned by RolesManager is changed in place here
        // and below, so it has to be modifiable.
        if (roleList == null || roleList.isEmpty()) {
            roleList = RolesManager.getDefaultRoleNames();
            roleList.add(DEFAULT_PLUGIN_ROLE);
        }

        // Only the first entry spelled exactly "SUPER ADMIN" is removed, so that role gets no tab.
        roleList.remove("SUPER ADMIN");

        defaultPermission = permissionConfig.getChild(DEFAULT_PLUGIN_ROLE);

        // getProperties is called for its side effect: with defaultPermission null it builds a
        // fresh "*" config, with every described property permitted, into defaultPermission.
        if (defaultPermission == null) {
            getProperties();
        } else {
            // A stored "*" child with no value is rebuilt from the descriptions and replaces the
            // stored one.
            if (defaultPermission.getValue() == null) {
                defaultPermission = null;
                getProperties();
                permissionConfig.removeChild(DEFAULT_PLUGIN_ROLE);
                permissionConfig.addChild(defaultPermission);
            }
        }

        // An empty permission config gets a child for every role: "*" takes the default config,
        // and every other role gets clones of the default properties with isOverridden false.
        if (permissionConfig.getChildren() == null || permissionConfig.getChildren().isEmpty()) { // Updating the model with the
                                                                                                  // default stuff.or empty
            for (String role : roleList) {
                Config childConf = DEFAULT_PLUGIN_ROLE.equalsIgnoreCase(role) ? defaultPermission : constRoleConfig(role,
                        getProperties());
                permissionConfig.addChild(childConf);
            }
        }

        // Failures in this lookup propagate and stop tab creation.
        populateDisplayNames();

        // Roles missing from the config get a child built from the default properties, e.g. with
        // children "*" and "Admin" and roles [Admin, Operator, *], only Operator is added.
        if (!getConfiguredRoles(permissionConfig).containsAll(roleList)) {
            List<String> configuredRoles = getConfiguredRoles(permissionConfig);
            for (String role : roleList) {
                if (!configuredRoles.contains(role)) {
                    permissionConfig.addChild(constRoleConfig(role, getProperties()));
                }
            }
        }
        
        Map<String, Set<String>> dependableCdSet = getDependentConfigDescriptions();
        allTabs = new ArrayList<PropertyAccessPermissionTab>();
        // Clearing the pane keeps a second opening from duplicating tabs.
        tabbedPane.removeAll();

        // The Default tab is always added first; if it fails, the error is logged and the role
        // tabs are still built.
        try {
            // Creating the Default Tab.
            PropertyAccessPermissionTab permTab = new PropertyAccessPermissionTab(permissionConfig.getChild(DEFAULT_PLUGIN_ROLE),
                    propToCatagory, propToDispName, dependableCdSet, isEnabled);
            tabbedPane.addTab("Default", permTab.getPropertyPane());
            tabbedPane.setMnemonicAt(index - 1, KeyEvent.VK_0);
            allTabs.add(permTab);
        } catch (Exception e) {
            Log.error(CLASS_NAME, methodName, "Failed to create Tab for the Role : " + "Dafault");
        }

        Config permission;

        // Iterates over a copy because children are removed inside the loop; only non-blank keys
        // that are not SUPER ADMIN (any case) or "*" and that appear in roleList (case-sensitive)
        // get a tab.
        for (Iterator<Config> iterator = new ArrayList<Config>(permissionConfig.getChildren()).iterator(); iterator.hasNext();) {
            permission = iterator.next();
            String roleName = "";
            try {
                roleName = permission.getKey();
                if (!StringUtils.isBlank(roleName) && !"SUPER ADMIN".equalsIgnoreCase(roleName)
                        && !DEFAULT_PLUGIN_ROLE.equalsIgnoreCase(roleName) && roleList.contains(roleName)) {

                    // A child with no value is shown with default properties; the rebuilt config
                    // is not put into permissionConfig here, but confirmAction replaces the child
                    // by key.
                    permission = permission.getValue() != null ? permission : constRoleConfig(roleName, getProperties());

                    PropertyAccessPermissionTab permTab = new PropertyAccessPermissionTab(permission, propToCatagory,
                            propToDispName, dependableCdSet, isEnabled);
                    allTabs.add(permTab);
                    tabbedPane.addTab(roleName, permTab.getPropertyPane());
                    tabbedPane.setMnemonicAt(index, KeyEvent.VK_0 + index);
                    index++;
                } else {
                    // Children outside the role list are dropped from permissionConfig, including
                    // "*", whose config already lives in the Default tab and is added back by
                    // confirmAction; after Cancel the config stays without it, and the next
                    // opening rebuilds the default.
                    permissionConfig.removeChild(permission);
                }
            } catch (Exception e) {
                Log.error(CLASS_NAME, methodName, "Failed to create Tab for the Role : " + roleName);
            }
        }
    }

    /**
     * Returns the button pane.
     * 
     * @return {@link JPanel} containing confirm and cancel buttons.
     */
    private JPanel getButtonPane() {

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        // In read-only mode only Cancel is offered.
        if (isEnabled) {
            // Adding the confirm button.
            Action confirm = new AbstractAction("Confirm", IconsFactory.getImageIcon(PropertyAccessPermissionPane.class,
                    ConfigConstants.ICON_NAME.CONFIRM.toString())) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    confirmAction();
                }
            };
            JButton confirmButton = new JButton(confirm);
            buttonPanel.add(confirmButton);
        }

        // Adding the cancel button.
        Action cancel = new AbstractAction("Cancel", IconsFactory.getImageIcon(PropertyAccessPermissionPane.class,
                ConfigConstants.ICON_NAME.DELETE_OPTION.toString())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel discards the tabs' edits, but changes createTabbedPane already made to
                // permissionConfig remain; the dialog field stays set, so its size is reused.
                dialog.dispose();
            }
        };
        JButton cancelButton = new JButton(cancel);
        buttonPanel.add(cancelButton);

        return buttonPanel;
    }

    /**
     * Confirm action handler.
     */
    private void confirmAction() {
        if (isEnabled) {
            // The id takes the form "CHILD PERMISSION|<plug-in class>|<id of each tab's config>"
            // in tab order, e.g. "CHILD PERMISSION|com.x.P|a|b" for two tabs with ids a and b.
            StringBuilder idBuilder = new StringBuilder();
            idBuilder.append("CHILD PERMISSION");
            idBuilder.append("|");
            idBuilder.append(pluginClass);
            for (PropertyAccessPermissionTab permTab : allTabs) {
                Config roleConfig = permTab.getPermissionConfig();
                // Removing by key before adding leaves exactly one child per role, holding the
                // tab's edited config.
                permissionConfig.removeChild(roleConfig.getKey());
                permissionConfig.addChild(roleConfig);
                idBuilder.append("|");
                idBuilder.append(roleConfig.getId());
            }

            permissionConfig.setId(idBuilder.toString());
            // The dialog is closed before the editor saves the updated config.
            dialog.dispose();
            parentEditor.savePropertyAccessChange(permissionConfig);
        }
    }

    /**
     * Returns the default property list.
     * 
     * @return {@link List} of {@link PropertyAccessTableData}
     */
    @SuppressWarnings("unchecked")
    private List<PropertyAccessTableData> getProperties() {

        // Works in two modes: with no default it builds one from the descriptions, otherwise it
        // returns clones of the default's properties.
        List<PropertyAccessTableData> propertyList = new ArrayList<PropertyAccessTableData>();

        // Every child description becomes a property with permission true, and the same list
        // instance is stored in the new "*" config.
        if (defaultPermission == null) {
            Map<String, ConfigDescription> cdMap = new HashMap<String, ConfigDescription>();
            try {
                IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
                cdMap.putAll(mgr.getConfigDescriptionsForDescriptor(pluginClass));
            } catch (Exception e) {
                Log.error(CLASS_NAME, "getProperties", "Failed to Retrive Config Description for the class name");
            }
            for (Map.Entry<String, ConfigDescription> entry : cdMap.entrySet()) {

                ConfigDescription cd = entry.getValue();
                if (cd != null) {
                    for (ConfigDescription childCD : cd.getChildren()) {
                        PropertyAccessTableData property = new PropertyAccessTableData();
                        property.setPropertyKey(childCD.getKey());
                        property.setPermission(true);

                        propertyList.add(property);
                    }
                }
            }
            defaultPermission = constRoleConfig(DEFAULT_PLUGIN_ROLE, propertyList);
        } else {
            // Expects the default's value to be the propertiesInfo Config built by
            // constRoleConfig; each entry is cloned so that edits in a role tab do not change the
            // default, and a missing childProps gives an empty list.
            Config propInfo = (Config) defaultPermission.getValue();
            Config properties = propInfo.getChild("childProps");
            if (properties != null && properties.getValue() != null) {
                List<PropertyAccessTableData> propListTemp = (List<PropertyAccessTableData>) properties.getValue();
                PropertyAccessTableData prop;
                for (Iterator<PropertyAccessTableData> iterator2 = propListTemp.iterator(); iterator2.hasNext();) {
                    prop = iterator2.next();
                    propertyList.add((PropertyAccessTableData) prop.clone());
                }
            }
        }
        return propertyList;
    }

    /**
     * Populates the display names for the properties, and populates the mapping of property to category.
     * 
     * @throws Exception In case anything goes wrong.
     */
    private void populateDisplayNames() throws Exception {
        IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
        Map<String, ConfigDescription> cdMap = new HashMap<String, ConfigDescription>();
        // Unlike the other description lookups, failures here are not caught and reach the caller.
        cdMap.putAll(mgr.getConfigDescriptionsForDescriptor(pluginClass));

        for (Map.Entry<String, ConfigDescription> entry : cdMap.entrySet()) {

            ConfigDescription cd = entry.getValue();
            ConfigNode configNode = DesignController.getInstance().getConfigNode(cd.getKey());

            for (Category category : configNode.getCategories()) {
                List<Field> fields = category.getFieldsList();
                for (Field field : fields) {
                    String filedKey = field.getKey();
                    // A later description with the same field key overwrites the display name,
                    // while the category below is kept from whichever description the HashMap
                    // iteration reaches first.
                    propToDispName.put(filedKey, field.getAlias());

                    String cat = cd.getChild(filedKey).getCategory();
                    if (propToCatagory.get(filedKey) == null) {
                        propToCatagory.put(filedKey, category.getAlias());
                    }
                }
            }
        }

    }

    /**
     * Constructs the role configuration.
     * 
     * @param role Role name.
     * @param propertyList List of properties.
     * @return {@link Config}.
     */
    private Config constRoleConfig(String role, List<PropertyAccessTableData> propertyList) {
        // Produces role → propertiesInfo with children isOverridden and childProps, the latter
        // holding the given list itself.
        Config roleConfig = new Config();

        roleConfig.setKey(role);

        Config propInfo = new Config();
        propInfo.setKey("propertiesInfo");
        propInfo.setId("propertiesInfo");

        Config isOverridden = new Config();
        isOverridden.setKey("isOverridden");

        // Only the exact key "*" is marked as overridden; every other role gets false.
        if (DEFAULT_PLUGIN_ROLE.equals(role)) {
            isOverridden.setValue(true);
        } else {
            isOverridden.setValue(false);
        }
        propInfo.addChild(isOverridden);

        Config properties = new Config();
        properties.setKey("childProps");
        properties.setValue(propertyList);

        propInfo.addChild(properties);
        roleConfig.setValue(propInfo);

        return roleConfig;
    }

    /**
     * Retrieves the names of the roles configured in the given permission config.
     * 
     * @param permissionConfig permission config object.
     * @return {@link List} of roles.
     */
    private List<String> getConfiguredRoles(Config permissionConfig) {
        // Blank keys are skipped, and one exact "SUPER ADMIN" entry is dropped to match the role
        // list, which also has it removed.
        List<String> configuredRoles = new ArrayList<String>();
        String roleName;
        for (Config permission : permissionConfig.getChildren()) {
            roleName = permission.getKey();
            if (StringUtils.isNotBlank(roleName)) {
                configuredRoles.add(roleName);
            }
        }
        configuredRoles.remove("SUPER ADMIN");
        return configuredRoles;
    }
    
    /**
     * Retrieves all the config descriptions which can be hidden based on dependency
     * @return {@link Map} of property key to the keys of the config descriptions it depends on.
     */
    private Map<String, Set<String>> getDependentConfigDescriptions() {
        Map<String, ConfigDescription> cdMap = new HashMap<String, ConfigDescription>();
        Map<String, Set<String>> dependableCdSet = new HashMap<String, Set<String>>();
        
        try {
            IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
            // A failed lookup is logged and leaves the map empty, so no dependencies are passed to
            // the tabs.
            cdMap.putAll(mgr.getConfigDescriptionsForDescriptor(pluginClass));
        } catch (Exception e) {
            Log.error(CLASS_NAME, "getDependentConfigDescriptions", "Failed to Retrive Config Description for the class name");
        }
        
        for (Map.Entry<String, ConfigDescription> entry : cdMap.entrySet()) {
            ConfigDescription cd = entry.getValue();
            if (cd != null) {
                for (ConfigDescription childCD : cd.getChildren()) {
                    // Only properties with dependencies get an entry, mapping the property key to
                    // the union of the keys of the descriptions in all its dependency lists; null
                    // lists are skipped, e.g. lists [A, B] and [B] give {A, B}.
                    if(childCD.hasDependencies()) {
                        final String key = childCD.getKey();
                        Map<String, List<ConfigDescription>> dependableConfigDesc = childCD.getDependencies();
                        Set<String> dependentKeys = new HashSet<String>();
                        for(Map.Entry<String, List<ConfigDescription>> dependentEntry : dependableConfigDesc.entrySet()) {
                            List<ConfigDescription> dependentCDs = dependentEntry.getValue();
                            if(null != dependentCDs) {
                                for(ConfigDescription dependentCD : dependentCDs) {
                                    dependentKeys.add(dependentCD.getKey());
                                }
                            }
                        }
                        // If two descriptions share a child key, the later one in iteration order
                        // overwrites the earlier entry.
                        dependableCdSet.put(key, dependentKeys);
                    }
                }
            }
        }
        
        return dependableCdSet;
    }
}
