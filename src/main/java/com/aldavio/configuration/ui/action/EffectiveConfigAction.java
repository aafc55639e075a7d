/*
 * Opens a dialog showing the effective properties of one selected config. actionPerformed picks a
 * node and checks that its config has an id and a key. effectiveConfigAction then builds an
 * EffectiveConfigGUI from the user or group name, the key and an optional instance name, and shows
 * its component in a dialog.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.swing.JideSwingUtilities;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.EffectiveConfigGUI;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class EffectiveConfigAction extends ConfigAction {

	private static final long serialVersionUID = 1L;

	public EffectiveConfigAction(ConfigMutableTreeNode configTreeNode) {
		super(new ConfigMutableTreeNode[]{configTreeNode},
				ConfigActionUtils.ActionId.EFFECTIVE_PROPERTIES.toString(), "Effective Properties",
				IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.OVERRIDE.toString()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (nodes == null || nodes.isEmpty()) {
			UIUtils.showMessage("No node selected.", parent);
			return;
		}
		ConfigMutableTreeNode configMutableTreeNode = null;
		// With several nodes selected, only the last element of the array is used.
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
			// Nodes whose isAddChildren is true are ignored without any message.
			if (!configTreeNode.isAddChildren()) {
				config = configTreeNode.getConfig();

				if (config == null || config.getId() == null || config.getKey() == null) {
					return;
				}
				effectiveConfigAction(configTreeNode);
			}
		}
	}

	/**
	 * Kept out of the toolbar.
	 */
	@Override
	public boolean supportedInToolBar() {
		return false;
	}

	protected void effectiveConfigAction(ConfigTreeNode configTreeNode) {
		String key = config.getKey();

		// The name is derived from the config id through ConfigHelper.getUserName, and the
		// instance name is passed only for multi-instance user or group configs, otherwise null.
		String userorGroupName = ConfigHelper.getUserName(config.getId());

		try {
			String instanceName = null;
			EffectiveConfigGUI effectiveConfigManager = null;

			if (GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(config)) {
				instanceName = GlobalPropertiesManager.getInstanceName(config.getId());
			}

			effectiveConfigManager = new EffectiveConfigGUI(userorGroupName, key, instanceName);

			JComponent component = effectiveConfigManager.getEffectiveConfigUIComponent();
			// The dialog is not modal, so the action returns at once. It is disposed on close, and
			// its title uses the tree node's string form.
			JDialog effectiveConfigDialog = new JDialog(JideSwingUtilities.getFrame(parent));
			effectiveConfigDialog.setTitle("Properties : " + configTreeNode);
			effectiveConfigDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			effectiveConfigDialog.add(component);
			effectiveConfigDialog.setSize(600, 400);
			effectiveConfigDialog.setLocationRelativeTo(parent);
			MultiMonitorUtilities.centerComponent(effectiveConfigDialog);
			effectiveConfigDialog.setVisible(true);
		} catch (Exception e1) {
			Log.error(getClass().getName(), "effectiveConfigAction", e1);
			UIUtils.showError(e1.getMessage(), parent);
		}
	}
}
