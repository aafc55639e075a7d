/*
 * Imports all configs from an XML file. It delegates to ConfigImportExportGUIUtility, built for
 * the current config manager, which uses the parent component for its dialogs. actionPerformed
 * does not use the nodes passed to the constructor, and the action is kept out of the tree.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.importexport.ConfigImportExportGUIUtility;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * import all configs from an XML file.
 * 
 * 
 */
public class ImportXMLAction extends ConfigAction {
    private static final long serialVersionUID = 1L;

    public ImportXMLAction(ConfigMutableTreeNode configMutableTreeNode) {
        this(new ConfigMutableTreeNode[] { configMutableTreeNode });
    }

    public ImportXMLAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
        super(configMutableTreeNodes, ConfigActionUtils.ActionId.IMPORT_XML.toString(), "ImportXML", IconsFactory.getImageIcon(ConfigUIUtil.class,
                ConfigConstants.ICON_NAME.IMPORT_CONFIG.toString()));
        putValue(Action.SHORT_DESCRIPTION, "Import from a XML file");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Any exception from the import is logged and shown to the user in an error dialog;
            // nothing is rethrown.
            ConfigImportExportGUIUtility.getInstance(ConfigManagerFactory.getInstance().getConfigManager()).importAllConfigsFromXml(parent);
        } catch (Exception e1) {
            Log.error(this.getClass().getName(), "exportConfigsAction", e1);
            UIUtils.showError(e1.getMessage(), parent);
        }

    }

    @Override
    public boolean supportedInTree() {
        return false;
    }
}
