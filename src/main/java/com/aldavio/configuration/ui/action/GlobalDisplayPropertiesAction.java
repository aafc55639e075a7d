/*
 * Opens a table view of the properties of the selected configs, provided they all belong to one
 * config description. The selection is grouped by description key. The description is looked up
 * from the collection manager, and the configs are shown in a GlobalPropertiesConfigTable dialog.
 * That table is kept in a field and reused on later invocations.
 */
package com.aldavio.configuration.ui.action;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.table.GlobalPropertiesConfigTable;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.OneToManyMap;

import java.awt.event.ActionEvent;
import java.util.Set;

public class GlobalDisplayPropertiesAction extends ConfigAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Created on first use, then closed and refilled on each later invocation rather than rebuilt.
	 */
	private GlobalPropertiesConfigTable table;

	public GlobalDisplayPropertiesAction(ConfigMutableTreeNode configMutableTreeNode) {
		super(new ConfigMutableTreeNode[] { configMutableTreeNode },
				ConfigActionUtils.ActionId.DISPLAY_PROPERTIES.toString(), "Display Properties View",
				IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.BATCH_UPDATE.toString()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (nodes == null || nodes.isEmpty()) {
			UIUtils.showMessage("Please select config(s) you want to view and proceed.", parent);
			return;
		}

		ConfigDescription configDesc = null;
		Set<Config> configs = null;

		OneToManyMap<String, Config> allConfigsWithDesc = ConfigHelper.getAllDescriptionConfigs(nodes);

		// Returns silently when the selection yields no configs, or when it spans more than one
		// description key. Example: nodes from two different keys give two map entries, and
		// nothing is shown.
		if (allConfigsWithDesc.isEmpty() || allConfigsWithDesc.keySet().size() > 1)
			return;

		String key = allConfigsWithDesc.keySet().iterator().next();
		configDesc = ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
				.lookupByConfigKey(key);
		configs = allConfigsWithDesc.get(key);

		// The existing table is closed before being updated, so the previous dialog does not stay
		// open alongside the new one.
		if (table != null) {
			table.close();
			table.update(configDesc, configs, parent);
		} else {
			table = new GlobalPropertiesConfigTable(configDesc, configs, parent);
		}
		table.showInDialog();
	}

	/**
	 * Several nodes may be selected, and the action is offered in neither the toolbar nor the
	 * menu.
	 */
	@Override
	public boolean supportMultipleNodes() {
		return true;
	}

	@Override
	public boolean supportedInToolBar() {
		return false;
	}

	@Override
	public boolean supportedInMenu() {
		return false;
	}

	@Override
	public boolean supportMultipleConfigDescriptions() {
		return false;
	}

}
