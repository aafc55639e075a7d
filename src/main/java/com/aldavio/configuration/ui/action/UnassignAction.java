package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.table.ConfigTable;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;

import configdescriptor.UserConfigDescriptor;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/**
 * Unassign counterpart of AssignAction. It reuses the inherited selection and assigned-user
 * lookups and works on one or many destination configs.
 */
public class UnassignAction extends AssignAction {

    private static final long serialVersionUID = 1L;

    /**
     * Create the unassign action for the specified ConfigMutableTreeNode
     * 
     * @param configMutableTreeNode the node for which the action will be created
     * 
     */
    public UnassignAction(ConfigMutableTreeNode configMutableTreeNode) {
        this(new ConfigMutableTreeNode[] { configMutableTreeNode });
    }

    /**
     * Create the unassign action for the specified ConfigMutableTreeNodes
     * 
     * @param configMutableTreeNodes the nodes for which the action will be created
     * 
     */
    public UnassignAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
        super(configMutableTreeNodes, ConfigActionUtils.ActionId.UNASSIGN.toString(), "Unassign",
                IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.UNASSIGN.toString()));
    };

    /**
     * Unassigns users from the selected configs.
     */
    public void actionPerformed(ActionEvent e) {

        // A null selection ends the action silently, while an empty one asks the user to select
        // something.
        Set<Config> configs = getSelectedConfigs();
        if (configs == null) {
            return;
        }

        // If the number of selected configs is 0, then throw a message
        // for the user to select at least one config
        if (configs.size() == 0) {
            UIUtils.showMessage("Please select Config(s)to unassign and proceed", parent);
            return;
        }

        // A missing permission and any failure from the dialog path both end up in the same catch.
        // They are logged under the name "showUnassignmentGUI" and shown as a plain message.
        try {
            // check the permissions on the config
            boolean hasPermissions = ConfigPermissionManager.hasPermissions(configs,
                    Permissions.PERMISSION.UN_ASSIGN);

            // if no permissions for unassigning
            if (!hasPermissions) {
                String message = "Logged in user has no permissions to "
                        + "perform 'UN_ASSIGN' operation on the selected configs ";
                throw new Exception(message);
            }

            // show the unassignment GUI
            showUnassignmentGUI(configs);
        } catch (Exception e1) {

            String message = e1.getMessage();
            Log.error(getClass().getName(), "showUnassignmentGUI", message);
            UIUtils.showMessage(message, parent);
        }
    }

    /**
     * Shows the dialog for unassigning users from the configs
     * 
     * @param configs Collection of Config objects from which users are unassigned
     * @throws Exception
     */
    public void showUnassignmentGUI(Set<Config> configs) throws Exception {

        // check for null or empty configs
        if (configs == null || configs.isEmpty()) {
            throw new Exception("Selected configs can not be null or empty");
        }

        // get configs that needs to be shown in the table showing all
        // user configs
        Set<Config> assignedUserConfigs = new HashSet();

        // Keeps each destination's assigned users, so the second pass below does not look them up
        // again.
        Map<Config, Set<Config>> assignedUserConfigsCache = new HashMap<Config, Set<Config>>();

        for (Config config : configs) {

            // get the assigned user configs for this destination config
            // and add it to the set of configs
            Set<Config> assignedUserConfig = getAssignedUserConfigs(config);

            assignedUserConfigsCache.put(config, assignedUserConfig);

            // Users assigned to several destinations appear only once in the table, as far as
            // Config equality allows.
            assignedUserConfigs.addAll(assignedUserConfig);
        }

        if (assignedUserConfigs.isEmpty()) {
            throw new Exception("There are no user(s) available to be un-assigned");
        }

        // create config table reflecting all user configs
        ConfigTable userTable = new ConfigTable(new UserConfigDescriptor()
                .getConfigDescription(), assignedUserConfigs);

        ComponentDialog dialog = new ComponentDialog(parent, userTable, "User Unassignment",
                "Unassign");

        // Only option 0, the Unassign button, acts; any other result leaves everything unchanged.
        int optionSelected = dialog.showDialog();

        // if Unassign is clicked then remove the selected users from the configs
        if (optionSelected == 0) {
            // get the selected users from this config table
            Set<Config> selectedUserConfigs = userTable.getSelectedConfigs();

            // The ids and paths are collected as two independent sets. For example, if user A is
            // assigned only to X and user B only to Y, and both are selected, the request carries
            // ids {A, B} and paths {X, Y}.
            Set<String> userIds = new HashSet<String>();
            Set<ConfigPath> configPaths = new HashSet<ConfigPath>();

            // add user preference ids for these user configs
            for (Config userConfig : selectedUserConfigs) {
                userIds.add(userConfig.getId());
            }

            for (Config destinationConfig : configs) {

                Set<Config> assignedUserConfigsFromCache = assignedUserConfigsCache
                        .get(destinationConfig);

                // Destinations with no assigned users add no path.
                if (assignedUserConfigsFromCache == null || assignedUserConfigsFromCache.isEmpty()) {
                    continue;
                }

                // The same path can be added once per matching user; the Set keeps one copy.
                for (Config userConfig : selectedUserConfigs) {

                    // if this user has been assigned this config
                    if (assignedUserConfigsFromCache.contains(userConfig)) {
                        // create the configpaths
                        configPaths.add(new ConfigPath(destinationConfig.getKey(), destinationConfig
                                .getId()));
                    }
                }
            }

            // If no users were selected, both sets are empty and are still passed on.
            unassignConfigs(configPaths, userIds);
        }
    }

    /**
     * Make request to the ConfigServer for unassigning
     */
    private void unassignConfigs(final Set<ConfigPath> configPaths, final Set<String> userIds) {

        // is event dispatch thread
        if (SwingUtilities.isEventDispatchThread()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    unassignConfigs(configPaths, userIds);
                }
            }).start();
        } else {
            try {
                ConfigEventController.getInstance().unassignConfig(configPaths, userIds);
            } catch (final Exception e) {

                // log the error
                Log.logException(5, e);

                // The error dialog is sent back to the event dispatch thread because this branch
                // runs off it.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        // show error
                        UIUtils.showError(e.getMessage(), parent);
                    }
                });
            }
        }
    }
}
