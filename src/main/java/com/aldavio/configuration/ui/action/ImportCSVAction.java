/*
 * Imports configs for one config description and saves them in the background behind a wait
 * dialog. actionPerformed checks the selection and the session user's permissions. It then gets a
 * ConfigImportResult, either from an importer class the description names or, when none is set,
 * from a file the user picks that DefaultConfigImporter reads. importData asks the user to
 * confirm, then starts SaveConfigsSwingWorker with the imported configs and shows the blocking
 * dialog. The action is kept out of the tree.
 */
package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigImportResult;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.DefaultConfigImporter;
import com.aldavio.configuration.util.IConfigImporter;
import com.aldavio.configuration.util.SaveConfigsSwingWorker;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * import data for the config.
 * 
 * 
 */
public class ImportCSVAction extends ConfigAction {
    private static final long serialVersionUID = 1L;

    public ImportCSVAction(ConfigMutableTreeNode configMutableTreeNode) {
        this(new ConfigMutableTreeNode[] { configMutableTreeNode });
    }

    public ImportCSVAction(ConfigMutableTreeNode[] configMutableTreeNodes) {
        super(configMutableTreeNodes, ConfigActionUtils.ActionId.IMPORT_CSV.toString(), "ImportCSV", IconsFactory.getImageIcon(ConfigUIUtil.class,
                ConfigConstants.ICON_NAME.IMPORT_CONFIG.toString()));
        putValue(Action.SHORT_DESCRIPTION, "Import from a csv file");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs first; the permission check and import steps below then read the inherited
        // configTreeNode.
        super.actionPerformed(e);
        if (nodes == null || nodes.isEmpty()) {
            UIUtils.showMessage("No node selected.", parent);
            return;
        }
        String user = ConfigManagerStartup.getInstance().getSessionUser();
        Set<Permissions.PERMISSION> permissions = configTreeNode.getConfigDescription().getPermissions(user, true);
        // Import needs ALL_ACCESS or CREATE; any other permission set, including an empty one,
        // stops here with an error that is logged and shown and that names the user.
        boolean hasImportPermission = permissions.contains(Permissions.PERMISSION.ALL_ACCESS) || permissions.contains(Permissions.PERMISSION.CREATE);
        if (!hasImportPermission) {
            StringBuilder sb = new StringBuilder();
            sb.append("Logged in user : ").append(user).append(", has no permissions to import a config");
            Log.error(this.getClass().getName(), "import", sb.toString());
            UIUtils.showError("Cannot import config's : " + sb.toString(), parent);
            return;
        }
        ConfigImportResult importResult = null;
        try {
            Class<? extends IConfigImporter> configImporterClass = (configTreeNode.getConfigDescription().getConfigImporerClass());
            // An importer class set on the description takes priority over the file chooser. It is
            // created through its no-argument constructor, and a failure there is rethrown with
            // the class name so the outer catch reports it.
            if (configImporterClass != null) {
                IConfigImporter configImporter = null;
                try {
                    configImporter = configImporterClass.newInstance();
                } catch (Exception ex) {
                    Log.logException(5, ex);
                    throw new Exception("Falied retreving Config Importer for the configured class : " + configImporterClass.getName() + "\n Reason : "
                            + ex.getMessage());
                }
                importResult = configImporter.importConfigs(configTreeNode.getConfigDescription());
            } else {
                JFileChooser fileChooser = new JFileChooser();
                int approval = fileChooser.showOpenDialog(parent);
                // Cancelling or closing the chooser ends the action without any message.
                if (approval != JFileChooser.APPROVE_OPTION)
                    return;
                File importFile = fileChooser.getSelectedFile();
                importResult = new DefaultConfigImporter(importFile.getAbsolutePath(), null, true).importConfigs(configTreeNode.getConfigDescription());
            }
            // A null result from either importer ends the action without any message.
            if (importResult == null)
                return;
        } catch (Exception ex) {
            Log.logException(5, ex);
            UIUtils.showError(ex.getMessage(), parent);
            return;
        }

        // Reached only with a non-null result, because each failure above has already been
        // reported and returned.
        importData(importResult);
    }

    public void importData(ConfigImportResult importResult) {

        // The user is shown the configs to import and the reasons for any failures, and may
        // decline, which ends the import before anything is saved.
        if (!ConfigHelper.userConfirmsAction(importResult.getConfigs(), importResult.getFailedConfigReasons(), ConfigNodeUtil.getDisplayName(configTreeNode
                .getConfigDescription()), "import", parent))
            return;

        final BlockingDialog blockingdialog = BlockingDialog.createBlockingDialog(parent, "Please Wait, Import Configs in Progress ...", "Importing Configs");
        // Made non-cancellable and then handed to SaveConfigsSwingWorker along with the imported
        // configs and the description.
        blockingdialog.setCancellable(false);
        SaveConfigsSwingWorker worker = new SaveConfigsSwingWorker(importResult.getConfigs(), configTreeNode.getConfigDescription(), blockingdialog, parent);
        worker.start();
        // The worker starts before the dialog is shown, and invokeLater defers setVisible to a
        // later event instead of running it inside this handler.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (blockingdialog != null) {
                    blockingdialog.setVisible(true);
                }
            }
        });

    }

    @Override
    public boolean supportedInTree() {
        return false;
    }

    @Override
    public boolean supportMultipleConfigDescriptions() {
        return false;
    }

}
