/*
 * Exports every config to XML through ConfigImportExportGUIUtility, regardless of selection. It is
 * built with no nodes and is excluded from the tree. Any failure is logged and shown to the user.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.importexport.ConfigImportExportGUIUtility;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;

public class ExportAllXMLAction extends ConfigAction {

	private static final long serialVersionUID = 1L;

	public ExportAllXMLAction() {
		super(null, ConfigActionUtils.ActionId.EXPORT_ALLXML.toString(), "Export AllXML",
				IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.EXPORT_CONFIG.toString()));
		putValue(SHORT_DESCRIPTION, "Export all from a XML file");
	}

	/**
	 * Export all configs to XML
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			ConfigImportExportGUIUtility.getInstance(ConfigManagerFactory.getInstance().getConfigManager())
					.exportAllConfigsToXml(parent);
		} catch (Exception e1) {
			Log.logException(5, e1.getMessage(), e1);
			UIUtils.showError(e1.getMessage(), parent);
		}
	}

	@Override
	public boolean supportedInTree() {
		return false;
	}

	@Override
	public boolean supportMultipleNodes() {
		return true;
	}
}
