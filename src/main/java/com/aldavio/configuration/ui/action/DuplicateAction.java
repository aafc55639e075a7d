/*
 * Lets the user duplicate one selected config under a new name. actionPerformed reads the source
 * config and its description into the two fields, builds an AddNodeEditor, and for user or group
 * configs fills it with the names that do not yet have a config under the same key. After the user
 * confirms, each chosen name goes through createDuplicateConfig, which turns it into a full config
 * id, and then through duplicateConfig, which hands it to ConfigEventController. Both fields are
 * set again on every invocation, and the helpers read them, so they only hold valid values once
 * actionPerformed has reached them.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IAddNodeValueProvider;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.editor.AddNodeEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

public class DuplicateAction extends ConfigAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Source config and its description, captured in actionPerformed and read later by
	 * createDuplicateConfig and duplicateConfig.
	 */
	protected Config config;
	protected ConfigDescription configDescription;

	public DuplicateAction(ConfigMutableTreeNode configMutableTreeNode) {
		super(new ConfigMutableTreeNode[]{configMutableTreeNode},
				ConfigActionUtils.ActionId.DUPLICATE.toString(), "Duplicate",
				IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.DUPLICATE.toString()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(nodes.isEmpty()) {
			UIUtils.showMessage("Please select a config to duplicate and proceed", parent);
			return;
		}

		ConfigMutableTreeNode configMutableTreeNode = null;
		// With several nodes selected, only the last element of the array built from nodes is
		// duplicated.
		if (nodes.size() > 1) {
			ConfigMutableTreeNode[] nodess = nodes.toArray(new ConfigMutableTreeNode[0]);
			configMutableTreeNode = nodess[nodess.length - 1];
		} else {
			configMutableTreeNode = nodes.iterator().next();
		}

		if (configMutableTreeNode != null) {
			if (!(configMutableTreeNode.getUserObject() instanceof ConfigTreeNode)) {
				return;
			}
			ConfigTreeNode configTreeNode = (ConfigTreeNode) configMutableTreeNode.getUserObject();
			config = configTreeNode.getConfig();
			configDescription = configTreeNode.getConfigDescription();

			if (config == null || configDescription == null) {
				return;
			}

			IAddNodeValueProvider valueProvider = null;
			// A candidate list is built for the "/Users" key itself and for any user or group
			// config. Every other config gets a free-text editor with no provider.
			if ("/Users".equalsIgnoreCase(configDescription.getKey())
					|| GlobalPropertiesManager.isUserOrGroupConfig(config)) {
				Set<String> users = new HashSet<String>();
				String errMessage = "No more users available";
				if (GlobalPropertiesManager.isGroupConfig(config)) {
					errMessage = "No more groups available";
					users = getGroups();
				} else
					users = getUsers("/Users".equalsIgnoreCase(configDescription.getKey()));

				Set<Config> configs = ConfigCollectionManager.getInstance().getConfigGUICollection()
						.lookupByConfigKey(configDescription.getKey());

				if (configs != null) {
					Set<String> usersToBeAdded = new HashSet<String>(users);
					// Removes every name that already has a config under this key. Example:
					// candidates {a, b, c} and existing user configs for a and b leave {c}. Global
					// configs are skipped. When both configs are multi-instance, configs from
					// another instance are skipped too, so a name can be reused in a different
					// instance.
					for (Config con : configs) {
						String id = con.getId();

						if (GlobalPropertiesManager.isGlobalConfig(con))
							continue;
						else if (GlobalPropertiesManager.isUserOrGroupConfig(con))
							id = GlobalPropertiesManager.getUserOrGroupName(con);

						if (GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(con)) {

							String instance = GlobalPropertiesManager.getInstanceName(con.getId());
							if (GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(config)) {
								String conInstance = GlobalPropertiesManager.getInstanceName(config.getId());
								if (!instance.equals(conInstance))
									continue;
							}
						}

						if (users.contains(id))
							usersToBeAdded.remove(id);
					}

					// If nothing is left to offer, the user sees the user or group message and no
					// dialog opens.
					if (usersToBeAdded.isEmpty()) {
						UIUtils.showMessage(errMessage, parent);
						return;
					}

					valueProvider = new ConfigActionUtils.UserAddNodeProvider(usersToBeAdded);
				} else {
					valueProvider = new ConfigActionUtils.UserAddNodeProvider(users);
				}
			}

			AddNodeEditor addNodeEditor = null;
			if (valueProvider != null) {
				addNodeEditor = new AddNodeEditor(valueProvider, true, true);
			} else {
				addNodeEditor = new AddNodeEditor();
			}

			String title = config.getId();
			// For multi-instance global descriptions the title is built from the user or group id
			// rather than the full config id.
			if (configDescription.isMultiInstanceGlobal()) {
				title = GlobalPropertiesManager.getUserOrGrpId(title);
			}

			int retVal = JOptionPane.showConfirmDialog(parent, addNodeEditor.getEditorComponent(), getTitle(title),
					JOptionPane.OK_CANCEL_OPTION);

			if (retVal != JOptionPane.OK_OPTION) {
				return;
			}

			try {
				AddNodeEditor.EditorInfo info = (AddNodeEditor.EditorInfo) addNodeEditor.get();
				List<Object> selectedValues = info.getSelectedValues();

				// When the editor returns a list of selections, each one is duplicated, from last
				// to first. Otherwise the single value typed into the editor is used.
				if (selectedValues != null) {
					for (int i = selectedValues.size() - 1; i >= 0; i--) {
						String duplicateNodeName = (String) selectedValues.get(i);

						createDuplicateConfig(duplicateNodeName);
					}
				} else {
					String duplicateNodeName = info.getValue();

					createDuplicateConfig(duplicateNodeName);
				}
			} catch (Exception e1) {
				Log.error(getClass().getName(), "actionPerformed", e1.getMessage(), e1);
				UIUtils.showError(e1.getMessage(), parent);
			}
		}
	}

	private void createDuplicateConfig(String duplicateNodeName) {
		// Only user and group configs have their names rewritten. Example: "bob" becomes
		// "/Users/bob" for a global description. For a multi-instance global description it
		// becomes the id that getMultiInstanceGlobalConfigId builds from the source's instance
		// name and "/Users/bob". All other names pass through unchanged.
		if (GlobalPropertiesManager.isUserConfig(config)) {
			if (configDescription.isGlobal()) {
				duplicateNodeName = "/Users/" + duplicateNodeName;
			} else if (configDescription.isMultiInstanceGlobal()) {
				String userId = "/Users/" + duplicateNodeName;
				duplicateNodeName = GlobalPropertiesManager.getMultiInstanceGlobalConfigId(
						GlobalPropertiesManager.getInstanceName(config.getId()), userId);
			}
		} else if (GlobalPropertiesManager.isGroupConfig(config)) {
			if (configDescription.isGlobal()) {
				duplicateNodeName = "/Groups/" + duplicateNodeName;
			} else if (configDescription.isMultiInstanceGlobal()) {
				String grpId = "/Groups/" + duplicateNodeName;
				duplicateNodeName = GlobalPropertiesManager.getMultiInstanceGlobalConfigId(
						GlobalPropertiesManager.getInstanceName(config.getId()), grpId);
			}
		}
		duplicateConfig(duplicateNodeName);
	}

	/**
	 * Errors are logged and shown here rather than thrown, so a failing name does not stop the
	 * loop over the remaining selections.
	 */
	protected void duplicateConfig(String duplicateNodeName) {
		try {
			ConfigEventController.getInstance().duplicateConfig(duplicateNodeName, config, true, parent);
		} catch (Exception e1) {
			Log.error(getClass().getName(), "duplicateConfig", e1.getMessage(), e1);
			UIUtils.showError(e1.getMessage(), parent);
		}
	}

	private Set<String> getUsers(boolean getAllUsers) {
		Set<String> users = new HashSet<String>();
		// Unless the caller is an admin, the full-list branch returns an empty set. A failed
		// lookup also falls back to an empty set.
		if (getAllUsers) {
			if (ConfigHelper.isAldavioAdmin()) {
				try {
					users = ConfigManagerFactory.getInstance().getConfigManager().getAllUsers();
				} catch (Exception e) {
					Log.error(getClass().getName(), "init", "Cannot retrieve list of users : " + e.getMessage());
					users = new HashSet<String>();
				}
			}
		} else {
			Set<Config> userConfigs = new HashSet<Config>();
			try {
				userConfigs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Users");
			} catch (Exception e) {
				Log.error(getClass().getName(), "init",
						"Cannot retrieve list of users available : " + e.getMessage());
				users = new HashSet<String>();
			}
			for (Config userConfig : userConfigs) {
				users.add(userConfig.getId());
			}
		}
		return users;
	}

	/**
	 * Returns every group name, or an empty set if the lookup throws.
	 */
	private Set<String> getGroups() {
		Set<String> groups = new HashSet<String>();
		try {
			groups = ConfigManagerFactory.getInstance().getConfigManager().getAllGroups();
		} catch (Exception e) {
			Log.logException(5, e);
			groups = new HashSet<String>();
		}
		return groups;
	}

	private String getTitle(String configId) {
		String action = "Duplicate ";
		// Example: "/Groups/admins" splits into "", "Groups", "admins", giving "Duplicate group
		// admins". Any other id containing "/" is titled as a user from its third segment. An id
		// without "/" gives "Duplicate : id".
		if (configId.contains("/")) {
			String[] nodes = configId.split("/");
			if (configId.contains("/Groups/"))
				return action + "group " + nodes[2];
			else
				return action + "user " + nodes[2];
		} else
			return action + ": " + configId;
	}
}
