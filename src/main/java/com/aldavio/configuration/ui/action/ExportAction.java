/*
 * Exports the selected configs to an XML file. The selected nodes are grouped into configs per
 * description key by ConfigHelper.getAllDescriptionConfigs. The resulting map is passed to
 * ConfigImportExportGUIUtility, built on the startup config manager, which runs the export.
 * Selecting several nodes is allowed.
 */
package com.aldavio.configuration.ui.action;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.importexport.ConfigImportExportGUIUtility;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.OneToManyMap;

import java.awt.event.ActionEvent;

public class ExportAction extends ConfigAction {

	private static final long serialVersionUID = 1L;

	public ExportAction(ConfigMutableTreeNode configMutableTreeNode) {
		this(new ConfigMutableTreeNode[] { configMutableTreeNode });
	}

	public ExportAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
		super(configMutableTreeNodes, ConfigActionUtils.ActionId.EXPORT.toString(), "ExportXML",
				IconsFactory.getImageIcon(ConfigConstants.class,
						ConfigConstants.ICON_NAME.EXPORT_CONFIG.toString()));
		putValue(SHORT_DESCRIPTION, "Export into XML file");
	}

	/**
	 * Export selected config(s) into XML file
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// if nothing is selected show message and return
		if (nodes == null || nodes.size() == 0) {
			UIUtils.showMessage("Please select config(s) you want to export and proceed.", parent);
			return;
		}
		exportConfig();
	}

	@Override
	public boolean supportMultipleNodes() {
		return true;
	}

	/**
	 * Export Configurations into XML file.
	 */
	protected void exportConfig() {
		// An empty map, meaning the selection yields no configs, ends with a message instead of an
		// export.
		OneToManyMap<String, Config> allConfigsWithDesc = ConfigHelper.getAllDescriptionConfigs(nodes);
		if (!allConfigsWithDesc.isEmpty()) {
			ConfigImportExportGUIUtility
					.getInstance(ConfigManagerStartup.getInstance().getConfigManager())
					.exportConfigsToXML(allConfigsWithDesc, false, parent);
		} else {
			UIUtils.showMessage("No configs to export", parent);
		}
	}
}
