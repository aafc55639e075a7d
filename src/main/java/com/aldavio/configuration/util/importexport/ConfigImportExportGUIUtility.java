/*
 * Runs the Swing side of exporting configurations to XML and importing them back. It gathers
 * configs, checks them, shows confirmation dialogs and file choosers, and hands the XML reading
 * and writing to ConfigImportExportUtility. Saving and deleting are handed to SaveConfigs and
 * DeleteConfigs workers. Every export path builds a map from description key to configs and drops
 * the configs that fail save validation. It then asks for confirmation, picks a file and writes
 * it, on a new thread when called on the event dispatch thread. Import reads a file, can back up
 * and delete everything first when the file came from an all-configs export, sorts each config
 * into new, existing or failed, confirms, and starts a SaveConfigs worker. One shared instance
 * keeps the last chosen directories and the flag that makes export run on the calling thread.
 */
package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.LinkedOneToManyMap;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.GBHelper;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.OneToManyMap;
import com.aldavio.library.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

/**
 * One instance serves all callers through getInstance, so the remembered chooser directories carry
 * over between exports and imports.
 */
public class ConfigImportExportGUIUtility {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static ConfigImportExportGUIUtility instance;
    /**
     * Start directories for the save and open choosers. They are null until the user approves a
     * file, which makes JFileChooser open in its default directory. Each is updated from the
     * parent path of the approved file.
     */
    private String prevSelectedImportedDirectory;
    private String prevSelectedExportedDirectory;
    /**
     * Kept in fields so that the invokeLater runnable in importXMLData can reach the dialog
     * created for the current run.
     */
    private BlockingDialog saveBlockingdialog;
    private BlockingDialog deleteBlockingdialog;
    /**
     * True only while importAllConfigsFromXml takes its backup export. It makes exportXMLData
     * write the file before returning rather than on a new thread, so the backup file is complete
     * before deletion begins.
     */
    private boolean exportOnCallingThread;

    private ConfigImportExportUtility utility;
    private IConfigManager configManager;

    /**
     * The manager must not be null, but this is checked only when assertions are enabled. The
     * helper utility is fetched for the same manager.
     */
    private ConfigImportExportGUIUtility(IConfigManager configManager) {
        assert configManager != null;

        this.configManager = configManager;
        utility = ConfigImportExportUtility.getInstance(configManager);
    }

    /**
     * Lazy creation: only the first caller's manager is used, and later calls get the same
     * instance whatever manager they pass.
     */
    public static ConfigImportExportGUIUtility getInstance(IConfigManager configManager) {
        if (instance == null) {
            instance = new ConfigImportExportGUIUtility(configManager);
        }
        return instance;
    }

    /**
     * Exports a chosen set of configs that belong to one description. A null or empty set only
     * shows a prompt. The file is written with isAllConfigs false, so importing it never offers
     * the remove-then-add choice.
     */
    public void exportConfisToXML(ConfigDescription configDesc, Set<Config> configs, Component parent) {

        if (configs == null || configs.isEmpty()) {
            UIUtils.showMessage("Select config(s) you want to export and proceed.", parent);
            return;
        }

        OneToManyMap<String, String> failedAllConfigReasons = new LinkedOneToManyMap<String, String>();
        OneToManyMap<String, Config> allConfigsMap = new LinkedOneToManyMap<String, Config>();
        for (Config config : configs) {

            // Every config is filed under configDesc's key, whatever its own key is. A config with
            // validation errors goes into the failure list and is left out of the export.
            Set<String> failedConfigReasons = validateExportConfig(configDesc.getKey(), config);
            if (failedConfigReasons.isEmpty()) {
                allConfigsMap.put(configDesc.getKey(), config);
            }
            else {
                failedAllConfigReasons.put(configDesc.getKey(), failedConfigReasons);
            }
        }

        // importExportConfirmAction returns false on a user "No", on an empty result, or when
        // every config failed. In each of these cases no file chooser is shown.
        if (!importExportConfirmAction(allConfigsMap, null, failedAllConfigReasons, null, "export", parent)) {
            return;
        }

        // The suggested name depends on how many descriptions and configs passed validation; see
        // getExportedFileName.
        File exportFile = chooseExportFile(getExportedFileName(allConfigsMap), parent);

        if (exportFile != null) {
            exportXMLData(exportFile, allConfigsMap, false, parent);
        }
    }

    /**
     * Same flow as exportConfisToXML, but for configs already grouped by description key. Each
     * config is validated against its own group's key. isAllConfigs is passed through to the file,
     * where importAllConfigsFromXml reads it back to decide whether to offer remove-then-add.
     */
    public void exportConfigsToXML(OneToManyMap<String, Config> allConfigsMap, boolean isAllConfigs, Component parent) {

        OneToManyMap<String, Config> validConfigsMap = new LinkedOneToManyMap<String, Config>();

        if (allConfigsMap == null || allConfigsMap.isEmpty()) {
            UIUtils.showMessage("No previleged configs to export", parent);
            return;
        }

        OneToManyMap<String, String> failedAllConfigReasons = new LinkedOneToManyMap<String, String>();

        // The groups are walked in the map's iteration order, and the valid and failed maps are
        // filled in that same order.
        for (String configDescKey : allConfigsMap.keySet()) {

            for (Config config : allConfigsMap.get(configDescKey)) {
                Set<String> failedConfigReasons = validateExportConfig(configDescKey, config);
                if (failedConfigReasons.isEmpty()) {
                    validConfigsMap.put(configDescKey, config);
                }
                else {
                    failedAllConfigReasons.put(configDescKey, failedConfigReasons);
                }
            }
        }

        if (!importExportConfirmAction(validConfigsMap, null, failedAllConfigReasons, null, "export", parent)) {
            return;
        }

        File exportFile = chooseExportFile(getExportedFileName(validConfigsMap), parent);

        if (exportFile != null) {
            exportXMLData(exportFile, validConfigsMap, isAllConfigs, parent);
        }
    }

    /**
     * Collects every config the session user can reach and exports them as one all-configs file.
     * If loading the descriptions fails, the error is logged and the method returns without any
     * dialog.
     */
    public void exportAllConfigsToXml(Component parent) throws Exception {

        Collection<ConfigDescription> allCds = null;

        try {
            allCds = configManager.loadConfigDescriptions();
        }
        catch (Exception e) {
            Log.error(ConfigImportExportGUIUtility.class.getName(), "exportAllConfigsToXml",
                    "Loading of Config Descriptions failed. Hence export failed.", e);
            return;
        }

        // Permissions are checked for the user who is logged into the current session.
        String user = ConfigManagerStartup.getInstance().getSessionUser();

        OneToManyMap<String, Config> allConfigsMap = new LinkedOneToManyMap<String, Config>();

        for (ConfigDescription cd : allCds) {
            // Page descriptions are skipped, so their configs never appear in an all-configs
            // export.
            if (cd.isPage()) {
                continue;
            }
            // Access is checked twice: first for the description, then for each config. A null
            // permission set, or one that contains NO_ACCESS, excludes the description or the
            // config.
            Set<Permissions.PERMISSION> permissions = cd.getPermissions(user, true);
            if (permissions != null && !permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {

                Set<Config> cdConfigs = configManager.loadConfigs(cd.getKey());

                if (cdConfigs != null && !cdConfigs.isEmpty()) {
                    for (Config config : cdConfigs) {
                        permissions = config.getPermissions(user);
                        if (permissions != null && !permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
                            allConfigsMap.put(cd.getKey(), config);
                        }
                    }
                }
            }
        }

        // Passing true marks the file as an all-configs export. A user with no reachable configs
        // gets the "No previleged configs" message from exportConfigsToXML.
        exportConfigsToXML(allConfigsMap, true, parent);
    }

    /**
     * Entry point for importing any exported file. It picks and checks the file, then handles the
     * all-configs options, which may export a backup and delete every config. The contents are
     * then passed to importConfigs for validation, confirmation and saving.
     */
    public void importAllConfigsFromXml(Component parent) {

        File importFile = null;

        try {
            // Keeps asking until the user cancels (null ends the import) or picks a name whose
            // extension is xml. Only the extension is checked here, not the contents.
            while (true) {
                importFile = chooseImportFile(parent);
                if (importFile == null) {
                    return;
                }
                else if (isValidXmlFile(importFile)) {
                    break;
                }
                else {
                    UIUtils.showError("Incorrect file type selected: " + importFile + "\nPlease select the valid .xml file", parent);
                }
            }

            // A null collection ends the import without any message from this method.
            ConfigCollectionWrapper configCollection = utility.getAllConfigs(importFile);
            if (configCollection == null) {
                return;
            }

            OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = configCollection.getAllExtendedConfigsMap();

            // if file is created from AllConfigsExport option
            if (configCollection.getIsAllConfigs()) {
                // null means the user pressed something other than Yes in the options dialog,
                // which cancels the import.
                String userChoice = userImportOption(parent);

                if (userChoice == null) {
                    return;
                }

                if (userChoice.equals("REMOVE_EXISTING_CONFIGS_AND_ADD")) {
                    // The dialog returns the index of the pressed button: 0 for EXPORT, 1 for YES,
                    // 2 for NO. Closing the window returns -1, which falls through to the final
                    // else and cancels the import.
                    Object[] options = { "EXPORT", "YES", "NO" };
                    int userOption = JOptionPane.showOptionDialog(parent,
                            "Are you sure, you want to delete? All the existing configs will be deleted, before import. \n" +
                                    "If you want to take backup before Import, Click on EXPORT (or) To proceed Importing without backup, Click on YES."
                            ,
                            "Delete All",
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                            options, options[0]);

                    // The backup goes through the normal all-configs export, with its own
                    // confirmation and file chooser. The flag forces the write to finish before
                    // the next question. The finally block resets the flag even if the export
                    // throws.
                    if (0 == userOption) {
                        exportOnCallingThread = true;
                        try {
                            exportAllConfigsToXml(parent);
                        }
                        finally {
                            exportOnCallingThread = false;
                        }
                        // Only a Yes (0) goes on to delete and import. Any other answer, including
                        // closing the window, stops before anything is deleted.
                        int option = JOptionPane.showConfirmDialog(parent, "Do you want to proceed deleting and then Importing?",
                                "Import Options", JOptionPane.YES_NO_OPTION);
                        if (0 != option) {
                            return;
                        }
                        deleteAllConfigs(parent);
                    }
                    else if (1 == userOption) {
                        // YES deletes without a backup. Any exception from deleteAllConfigs
                        // reaches the outer catch and ends the import.
                        deleteAllConfigs(parent);
                    }
                    else {
                        return;
                    }
                }
            }

            // Reached when the file is not an all-configs export, when the user chose overwrite,
            // or after deletion. importConfigs decides per config whether it is new or overwrites
            // an existing one.
            importConfigs(allExtendedConfigsMap, importFile, parent);

        }
        catch (Exception ex) {
            // Any exception, including a failed description load during deletion, ends the import
            // and shows its message.
            Log.logException(5, ex);
            UIUtils.showError(ex.getMessage(), parent);
            return;
        }
    }

    /**
     * Compares only the extension, ignoring case. "data.XML" passes, while "data.xml.bak" fails
     * because its extension is "bak".
     */
    public boolean isValidXmlFile(File fileName) {

        String extension = FilenameUtils.getExtension(fileName.getName());
        if (extension != null && extension.equalsIgnoreCase("xml")) {
            return true;
        }

        return false;
    }

    /**
     * Shows the variant of the options dialog whose label mentions an all-configs file.
     */
    public static String userImportOption(Component parent) {
        return userImportOption(parent, false);
    }

    /**
     * Returns the action command of the selected radio button, either "OVERRIDE_EXISTING_CONFIGS"
     * or "REMOVE_EXISTING_CONFIGS_AND_ADD". It returns null when the user answers anything but
     * Yes. The flag changes only the label text.
     */
    public static String userImportOption(Component parent, boolean isConfigTableRowImport) {
        String labelText = "";
        JPanel panel1 = null;

        if (isConfigTableRowImport) {
            labelText = "Please Choose one of the below options to import configs";
        }
        else {
            labelText = "Selected configs file is all configs import." +
                    "Please Choose one of the below options to import configs";
        }

        JLabel label1 = new JLabel(labelText);

        ButtonGroup group = new ButtonGroup();

        JRadioButton overrideOption = new JRadioButton("Overwrite Configs");
        overrideOption.setActionCommand("OVERRIDE_EXISTING_CONFIGS");

        JRadioButton removeThenAddOption = new JRadioButton("Remove Existing Configs and Add from Xml");
        removeThenAddOption.setActionCommand("REMOVE_EXISTING_CONFIGS_AND_ADD");

        // Overwrite is preselected, and a ButtonGroup never lets the user clear the selection. So
        // getSelection is non-null when Yes is pressed.
        overrideOption.setSelected(true);
        group.add(overrideOption);
        group.add(removeThenAddOption);

        panel1 = new JPanel(new BorderLayout());
        panel1.add(label1, BorderLayout.NORTH);
        panel1.add(overrideOption, BorderLayout.CENTER);
        panel1.add(removeThenAddOption, BorderLayout.SOUTH);

        int userChoice = JOptionPane.showConfirmDialog(parent,
                new Object[] { panel1 }, "Import Options", JOptionPane.YES_NO_OPTION);

        if (userChoice == 0) {
            return group.getSelection().getActionCommand();
        }

        return null;
    }

    /**
     * Builds one dialog with up to three sections: configs to add or export, configs to overwrite,
     * and failures and warnings. Any of the maps may be null or empty. Returns true only when the
     * user presses Yes on the final confirmation. The cases with nothing to act on show an error
     * or a failure notice and return false.
     */
    public static boolean importExportConfirmAction(OneToManyMap<String, Config> allNewConfigs,
            OneToManyMap<String, Config> allExistingConfigs,
            OneToManyMap<String, String> failedAllConfigsReasons,
            OneToManyMap<String, String> warningAllConfigsReasons,
            String action,
            Component parent) {
        // Lowercased first so that the comparisons with "import" and the built messages do not
        // depend on the caller's case.
        action = action.toLowerCase();

        String title;
        String message;
        String newline = System.getProperty("line.separator");
        boolean isValidNewConfigs = allNewConfigs != null && !allNewConfigs.isEmpty();
        boolean isValidExistingConfigs = allExistingConfigs != null && !allExistingConfigs.isEmpty();
        boolean isFailedReasons = failedAllConfigsReasons != null && !failedAllConfigsReasons.isEmpty();
        boolean isWarningReasons = warningAllConfigsReasons != null && !warningAllConfigsReasons.isEmpty();
        JPanel panel = null;
        if (isValidNewConfigs) {
            // For import the wording reads "add", because existing configs are listed separately
            // as overwrites. The count is the size of the map's values view.
            JLabel failedMessage = new JLabel("Attempting to " + (action.equals("import") ? " add" : action) + " Configuration(s): " +
                    allNewConfigs.values().size());

            JTextArea closingAllMessage = new JTextArea();
            closingAllMessage.setEditable(false);
            // A null highlighter disables the selection highlight in the read-only text area.
            closingAllMessage.setHighlighter(null);

            Iterator<String> closingAllConfigDescIterator = allNewConfigs.keySet().iterator();
            String configDescKey = "";
            ConfigDescription cd = null;
            String name = "";
            String key = "";
            while (closingAllConfigDescIterator.hasNext()) {
                configDescKey = closingAllConfigDescIterator.next();
                // Each group heading is the display name of the description looked up by its key.
                // Its configs are listed indented below it.
                cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(configDescKey);
                closingAllMessage.append(ConfigNodeUtil.getDisplayName(cd));
                closingAllMessage.append(newline);
                Iterator<Config> closingAllConfigsIterator = allNewConfigs.get(configDescKey).iterator();
                while (closingAllConfigsIterator.hasNext()) {
                    Config config = closingAllConfigsIterator.next();
                    key = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
                    // Each config is shown by its id. If the id is null, the last path segment of
                    // its key is used. If that is also null, a single space is shown.
                    name = (config.getId() == null) ? ((key == null) ? " " : key) : config.getId();
                    closingAllMessage.append("    " + name);
                    closingAllMessage.append(newline);
                }
            }
            // Moving the caret to 0 makes the scroll pane open at the top of the list rather than
            // the end.
            closingAllMessage.setCaretPosition(0);
            JScrollPane scrollPane1 = new JScrollPane(closingAllMessage);
            scrollPane1.setPreferredSize(new Dimension(400, 80));
            scrollPane1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel = new JPanel(new BorderLayout());
            panel.add(failedMessage, BorderLayout.NORTH);
            panel.add(scrollPane1, BorderLayout.CENTER);
        }

        JPanel panel3 = null;
        // Built in the same way as the first section, but for configs that already exist and will
        // be overwritten. Only the import path passes this map.
        if (isValidExistingConfigs) {
            JLabel failedMessage = new JLabel("Overwrite Configuration(s): " + allExistingConfigs.values().size());
            JTextArea closingAllMessage = new JTextArea();
            closingAllMessage.setEditable(false);
            closingAllMessage.setHighlighter(null);

            Iterator<String> closingAllConfigDescIterator = allExistingConfigs.keySet().iterator();
            String configDescKey = "";
            ConfigDescription cd = null;
            String name = "";
            String key = "";
            while (closingAllConfigDescIterator.hasNext()) {
                configDescKey = closingAllConfigDescIterator.next();
                cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(configDescKey);
                closingAllMessage.append(ConfigNodeUtil.getDisplayName(cd));
                closingAllMessage.append(newline);
                Iterator<Config> closingAllConfigsIterator = allExistingConfigs.get(configDescKey).iterator();
                while (closingAllConfigsIterator.hasNext()) {
                    Config config = closingAllConfigsIterator.next();
                    key = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
                    name = (config.getId() == null) ? ((key == null) ? " " : key) : config.getId();
                    closingAllMessage.append("    " + name);
                    closingAllMessage.append(newline);
                }
            }

            closingAllMessage.setCaretPosition(0);
            JScrollPane scrollPane1 = new JScrollPane(closingAllMessage);
            scrollPane1.setPreferredSize(new Dimension(400, 80));
            scrollPane1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel3 = new JPanel(new BorderLayout());
            panel3.add(failedMessage, BorderLayout.NORTH);
            panel3.add(scrollPane1, BorderLayout.CENTER);
        }

        JPanel panel2 = null;
        // One shared area lists the failures and then the warnings, each grouped by the
        // description's display name. The label wording depends on which of the two kinds are
        // present.
        if (isWarningReasons || isFailedReasons) {
            JLabel label3 = new JLabel();

            if (isWarningReasons && isFailedReasons) {
                label3.setText(" Failure(s) and Warning(s) while performing  " + action.toUpperCase());
            }
            else if (isWarningReasons) {
                label3.setText("Warning(s) occurred during " + action.toLowerCase() + " . Do you want to continue with the " + action.toLowerCase()
                        + "?");
            }
            else if (isFailedReasons) {
                label3.setText("Failure(s) occurred during " + action.toLowerCase() + " . configurations are not " + action.toLowerCase() +"ed");
            }

            JTextArea textArea3 = new JTextArea();

            textArea3.setEditable(false);
            textArea3.setHighlighter(null);

            String configKey;
            ConfigDescription cd = null;

            if (isFailedReasons) {
                textArea3.append("Failures " + failedAllConfigsReasons.values().size());
                textArea3.append(newline);

                for (Iterator<String> iterator1 = failedAllConfigsReasons.keySet().iterator(); iterator1.hasNext();) {
                    configKey = iterator1.next();
                    cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(configKey);
                    String displayName = ConfigNodeUtil.getDisplayName(cd);
                    textArea3.append(displayName);
                    textArea3.append(newline);
                    for (String failedConfigReason : failedAllConfigsReasons.get(configKey)) {
                        // A reason that repeats the heading has the display name removed. Under
                        // the heading "Orders", the reason "x in Orders is Read only" is shown as
                        // "x in  is Read only".
                        if (failedConfigReason.contains(displayName)) {
                            failedConfigReason = failedConfigReason.replace(displayName, "");
                        }
                        textArea3.append("    " + failedConfigReason);
                        textArea3.append(newline);
                    }
                }
            }

            if (isWarningReasons) {
                textArea3.append("Warnings : " + warningAllConfigsReasons.values().size());
                textArea3.append(newline);

                for (Iterator<String> iterator1 = warningAllConfigsReasons.keySet().iterator(); iterator1.hasNext();) {
                    configKey = iterator1.next();
                    cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(configKey);
                    String displayName = ConfigNodeUtil.getDisplayName(cd);
                    textArea3.append(displayName);
                    textArea3.append(newline);
                    for (String warningConfigReason : warningAllConfigsReasons.get(configKey)) {
                        if (warningConfigReason.contains(displayName)) {
                            warningConfigReason = warningConfigReason.replace(displayName, "");
                        }
                        textArea3.append("    " + warningConfigReason);
                        textArea3.append(newline);
                    }
                }
            }
            textArea3.setCaretPosition(0);
            JScrollPane scrollPane3 = new JScrollPane(textArea3);
            scrollPane3.setPreferredSize(new Dimension(400, 80));
            scrollPane3.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel2 = new JPanel(new BorderLayout());
            panel2.add(label3, BorderLayout.NORTH);
            panel2.add(scrollPane3, BorderLayout.CENTER);
        }
        // The sections are added in the order new, overwrite, problems, each after nextRow. All of
        // them use weights of 0.5, so they share extra space when the dialog is resized.
        GBHelper gbHelper = new GBHelper();
        GridBagLayout gridBag = new GridBagLayout();
        JPanel panel4 = new JPanel(gridBag);

        if (isValidNewConfigs) {
            gbHelper.nextRow();
            gbHelper.weighty = 0.5;
            gbHelper.weightx = 0.5;
            gridBag.setConstraints(panel, gbHelper);
            panel4.add(panel, gbHelper);
        }

        if (isValidExistingConfigs) {
            gbHelper.weighty = 0.5;
            gbHelper.weightx = 0.5;
            gbHelper.nextRow();
            gridBag.setConstraints(panel3, gbHelper);
            panel4.add(panel3, gbHelper);
        }

        if (panel2 != null) {
            gbHelper.weighty = 0.5;
            gbHelper.weightx = 0.5;
            gbHelper.nextRow();
            gridBag.setConstraints(panel2, gbHelper);
            panel4.add(panel2, gbHelper);
        }

        // Make the hosting option dialog resizable once the panel is shown
        panel4.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                Window window = SwingUtilities.getWindowAncestor(panel4);
                if (window instanceof Dialog) {
                    Dialog dialog = (Dialog) window;
                    // JOptionPane dialogs are not resizable by default. The isResizable check
                    // makes repeat hierarchy events do nothing once the flag is set.
                    if (!dialog.isResizable()) {
                        dialog.setResizable(true);
                    }
                }
            }
        });

        // Warnings alone do not count here. With no configs to act on and no failures, the user
        // sees an error and false is returned. For import, the message adds that the file has no
        // valid configs.
        if (!isValidNewConfigs && !isValidExistingConfigs && !isFailedReasons) {

            message = "Unable to complete request: ";
            if (action.equalsIgnoreCase("import")) {
                message += "Invalid import file, specified file does not contain valid config(s).";
            }
            Log.debug("ConfigImportExportGUIUtility", "importExportConfirmAction", message);
            UIUtils.showError(message, parent);
            return false;
        }
        else if (!isValidNewConfigs && !isValidExistingConfigs && isFailedReasons) {
            // Only failures: they are shown with a notice that there is nothing to act on, and the
            // caller gets false without a Yes/No choice.
            JOptionPane.showMessageDialog(parent, new Object[] { panel4, "There are no configuration(s) to " + action + "." },
                    capitalizeFirstLetter(action) + " Failed", JOptionPane.PLAIN_MESSAGE);
            return false;
        }
        else {
            // For "export" the title becomes "Export Confirmation  ? ".
            title = action.substring(0, 1).toUpperCase() + action.substring(1) + " Confirmation  ? ";
            message = "Are you sure you want to " + action + " these  configuration(s)?";
        }

        // YES_OPTION is 0. No, or closing the dialog, yields false.
        int userChoice = JOptionPane.showConfirmDialog(parent, new Object[] { panel4, message }, title, JOptionPane.YES_NO_OPTION);
        if (userChoice == 0) {
            return true;
        }
        return false;
    }

    /**
     * Suggests a file name that ends with a timestamp. One description with one config gives its
     * display name plus "_exportedconfig_". One description with several configs gives the first
     * config's key plus "_exportedconfigs_". Any other count of descriptions, including zero,
     * gives "exportedconfigs_".
     */
    public static String getExportedFileName(OneToManyMap<String, Config> allConfigsMap) {

        StringBuffer suggestedExportFileName = new StringBuffer();

        Calendar calendar = Calendar.getInstance();
        // The timestamp is the year, the abbreviated month name in the default locale, the day, an
        // underscore, then the hour and minutes in 24-hour form.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMMdd_HHmm");

        if (allConfigsMap.keySet().size() == 1) {

            Collection<Config> configs = allConfigsMap.values();

            if (configs.size() == 1) {
                Config config = configs.iterator().next();
                String key = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
                String name = (config.getId() == null) ? ((key == null) ? " " : key) : config.getId();
                suggestedExportFileName.append(name);
                suggestedExportFileName.append("_exportedconfig_" + format.format(calendar.getTime()));
            }
            else {
                // The key is used here, not an id, because several configs share one description.
                Config config = configs.iterator().next();
                suggestedExportFileName.append(config.getKey());
                suggestedExportFileName.append("_exportedconfigs_" + format.format(calendar.getTime()));
            }
        }
        else {
            suggestedExportFileName.append("exportedconfigs_" + format.format(calendar.getTime()));
        }

        return suggestedExportFileName.toString();
    }

    /**
     * When called on the event dispatch thread, this re-invokes itself on a new thread and returns
     * at once, except for the backup taken before delete-then-import, which completes before
     * returning. All UI updates are posted back with invokeLater.
     */
    private void exportXMLData(final File exportFile, final OneToManyMap<String, Config> allConfigsMap,
            final boolean isAllConfigs, final Component parent) {
        // Do not write the file on the event dispatch thread, except for a backup that must finish first
        if (SwingUtilities.isEventDispatchThread() && !exportOnCallingThread) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The new thread re-enters with isEventDispatchThread false, so it goes
                    // straight to building and writing the file.
                    exportXMLData(exportFile, allConfigsMap, isAllConfigs, parent);
                }
            }).start();
            return;
        }

        try {

            OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = new LinkedOneToManyMap<String, ExtendedConfig>();
            Iterator<String> iterator = allConfigsMap.keySet().iterator();

            ExtendedConfig extConfig = null;
            Set<Config> configSet = null;
            String configDescKey = "";
            Config config = null;
            ConfigPath path = null;
            Set<String> assignedUsers = null;
            while (iterator.hasNext()) {
                configDescKey = iterator.next();
                configSet = allConfigsMap.get(configDescKey);
                Iterator<Config> configItr = configSet.iterator();
                while (configItr.hasNext()) {
                    config = configItr.next();
                    // Configs without a key are skipped and do not appear in the file.
                    if (config.getKey() == null) {
                        continue;
                    }
                    assignedUsers = null;
                    // Assignments are fetched only for configs with an id. If the fetch fails, the
                    // error is logged and the config is exported with null assignments, so the
                    // rest of the export goes on.
                    if (config.getId() != null) {
                        path = new ConfigPath(config.getKey(), config.getId());
                        try {
                            assignedUsers = configManager.getAssignedUsers(path);
                        }
                        catch (Exception e) {
                            Log.error(ConfigImportExportGUIUtility.class.getName(), "exportXMLData",
                                    "Unable to retrieve the user assignments for the Config with Path: " + path, e);
                        }
                    }
                    extConfig = new ExtendedConfig(config, assignedUsers);
                    allExtendedConfigsMap.put(configDescKey, extConfig);
                }
            }

            // When every config was skipped, no file is written and no status message appears.
            if (!allExtendedConfigsMap.isEmpty()) {
                utility.writeConfigsToXML(allExtendedConfigsMap, exportFile.getAbsolutePath(), isAllConfigs);

                // The status bar is updated through invokeLater because this code may run on the
                // worker thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        ConfigStatusBar.getInstance().updateStatus("Exported Successfully to " + exportFile.getAbsolutePath());
                    }
                });
            }
        }
        catch (final Exception e) {
            Log.logException(5, e);

            // Both the error dialog and the log entry are posted to the event dispatch thread. The
            // exception is captured as a final variable for the runnable.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    UIUtils.showError("Export Failed. Please look at the logs for more Info..", parent);
                    Log.error(getClass().getName(), "exportXMLData", "Export Failed due to: " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Starts the SaveConfigs worker before the dialog is shown, then returns without waiting. The
     * dialog cannot be cancelled, and it is shown later through invokeLater.
     */
    private void importXMLData(final OneToManyMap<String, Config> allConfigsMap, OneToManyMap<ConfigPath, String> configToUsersMap,
            final File importFile, final Component parent) {

        saveBlockingdialog = BlockingDialog.createBlockingDialog(parent, "Please Wait, Import Configs in Progress ...", "Importing Configs");
        saveBlockingdialog.setCancellable(false);
        SaveConfigs worker = new SaveConfigs(allConfigsMap, configToUsersMap, saveBlockingdialog, parent, importFile);
        worker.start();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The null check guards the shared field when the runnable runs after the worker
                // has started.
                if (saveBlockingdialog != null) {
                    saveBlockingdialog.setVisible(true);
                }
            }
        });
    }

    /**
     * Sorts one imported config into existingConfigs or newConfigs, or adds a reason to
     * failedConfigReasons and returns early. A config that returns early lands in neither set. The
     * checks run in order: user or group existence, read-only existing config, then save
     * validation.
     */
    private void validateConfig(Config config, ConfigDescription configDesc, Set<String> failedConfigReasons, Set<Config> existingConfigs,
            Set<Config> newConfigs, Set<String> warningConfigReasons, Set<String> users,
            Set<String> groupIdSet, ExtendedConfig extConfig) {
        String id = config.getId();
        boolean isExistingConfig = false;
        Config existingConfig = null;
        // User configs are detected either by the description key "/Users" or by an id containing
        // "/users/", ignoring case. Under "/Users" the id itself is the user name. Otherwise the
        // name is taken from the config. The user must be in the set from getUsers.
        if ("/Users".equalsIgnoreCase(configDesc.getKey())
                || (id != null && config.getId().toLowerCase().contains("/Users/".toLowerCase()))) {
            String userId = null;
            if ("/Users".equalsIgnoreCase(configDesc.getKey())) {
                userId = config.getId();
            }
            else if (config.getId().toLowerCase().contains("/Users/".toLowerCase())) {
                userId = GlobalPropertiesManager.getUserOrGroupName(config);
            }
            if (!users.contains(userId)) {
                String message = userId + ": User doesn't exist in the system";
                Log.error(getClass().getName(), "importConfigs", message);
                failedConfigReasons.add(config.getId() + ": User doesn't exist in the system");
                return;
            }
        }
        // Group configs, those whose id contains "/groups/" ignoring case, must name a group in
        // the set from ConfigHelper.getAllGroups.
        if (id != null && config.getId().toLowerCase().contains("/Groups/".toLowerCase())) {
            String configGroupId = GlobalPropertiesManager.getUserOrGroupName(config);
            if (!groupIdSet.contains(configGroupId)) {
                String message = config.getId() + ": Group doesn't exist in the system";
                Log.error(getClass().getName(), "importConfigs", message);
                failedConfigReasons.add(config.getId() + ": Group doesn't exist in the system");
                return;
            }
        }

        // With a non-empty id, the existing config is looked up by path, from the description key
        // plus the id. Without one, the first config loaded for the config's key counts as
        // existing. A load failure is logged and leaves the config treated as new.
        if (StringUtils.notNullOrEmpty(id)) {
            ConfigPath path = new ConfigPath(configDesc.getKey(), id);
            try {
                existingConfig = configManager.loadConfig(path);
            }
            catch (Exception e) {
                Log.error(ConfigImportExportGUIUtility.class.getName(), "validateConfig", "Unable to load Config with path: " + path, e);
            }
        }
        else {
            Set<Config> cConfigs = null;
            try {
                cConfigs = configManager.loadConfigs(config.getKey());
            }
            catch (Exception e) {
                Log.error(ConfigImportExportGUIUtility.class.getName(), "validateConfig",
                        "Unable to load Config with key: " + config.getKey(), e);
            }

            if (cConfigs != null && !cConfigs.isEmpty()) {
                existingConfig = cConfigs.iterator().next();
            }
        }

        // An existing read-only config blocks the import of that config. The reason names the id
        // and the description's display name.
        if (existingConfig != null) {
            isExistingConfig = true;
            if (existingConfig.isReadOnly()) {
                failedConfigReasons.add(id + " in " + ConfigNodeUtil.getDisplayName(configDesc) + " is Read only");
                return;
            }
        }

        // Earlier marks are cleared so that only this validation run counts.
        ConfigEventController eventController = ConfigEventController.getInstance();
        eventController.clearValidationError(config, true);
        eventController.validateSaveConfig(config, configDesc);
        if (eventController.hasValidationErrors(config, true)) {
            Map<String, String> validationMap = new LinkedHashMap<String, String>();

            // Errors can come from the event controller or from ConfigImportExportUtility. When
            // both report errors, the controller's map is joined by an entry for each descendant
            // with its own message. The whole map becomes one reason string.
            if (ConfigImportExportUtility.hasValidationErrors(config, true)) {
                validationMap.putAll(eventController.getValidationMapWithDisplayPath(config));

                for (Config childConfig : config.getAllDescendents()) {
                    if (ConfigImportExportUtility.hasValidationErrors(childConfig)) {
                        validationMap.put(
                                ConfigHelper.getConfigDisplayKey(childConfig, configDesc.getChild(childConfig.getKey()), null),
                                ConfigImportExportUtility.getValidationMessage(childConfig));
                    }
                }

                failedConfigReasons.add(validationMap.toString());
            }
            else {
                failedConfigReasons.add(eventController.getValidationMapWithDisplayPath(config).toString());
            }

            // Clearing after a failure removes the marks that validateSaveConfig left on the
            // config.
            eventController.clearValidationError(config, true);
            return;
        }
        else if (ConfigImportExportUtility.hasValidationErrors(config, true)) {
            // Only the import utility found errors. The reason lists each failing descendant by
            // its unique key.
            Map<String, String> validationMap = new LinkedHashMap<String, String>();

            for (Config childConfig : config.getAllDescendents()) {
                if (ConfigImportExportUtility.hasValidationErrors(childConfig)) {
                    validationMap.put(ConfigHelper.getUniqueConfigKey(childConfig, null),
                            ConfigImportExportUtility.getValidationMessage(childConfig));
                }
            }

            failedConfigReasons.add(validationMap.toString());
            return;
        }

        // Reached only when every check passed. A config that exists goes to existingConfigs and
        // is listed as an overwrite in the confirmation.
        if (isExistingConfig) {
            existingConfigs.add(config);
        }
        else {
            newConfigs.add(config);
        }

    }

    /**
     * Opens a save dialog in the last export directory with the suggested name filled in. Returns
     * the chosen file, or null if the user cancels. The XML filter is only offered, so other names
     * can still be typed.
     */
    public File chooseExportFile(String suggestedFileName, Component parent) {
        JFileChooser fileChooser = new JFileChooser(prevSelectedExportedDirectory);
        fileChooser.setSelectedFile(new File(suggestedFileName));
        fileChooser.addChoosableFileFilter(new FileFilter() {

            @Override
            public boolean accept(File file) {
                // Directories stay visible so that the user can browse into them.
                return (file.getName().toLowerCase().endsWith(".xml") || file.isDirectory());
            }

            @Override
            public String getDescription() {
                return "XML file (*.xml)";
            }

        });

        int approval = fileChooser.showSaveDialog(parent);
        if (approval == JFileChooser.APPROVE_OPTION) {
            File exportFile = fileChooser.getSelectedFile();
            // Remembered before the name is adjusted, so the next export opens in the same
            // directory.
            prevSelectedExportedDirectory = FilenameUtils.getFullPath(exportFile.getAbsolutePath());
            String name = exportFile.getName();
            // The suffix check ignores case: "backup" becomes "backup.xml", while "backup.XML" is
            // kept as it is.
            if (!name.toLowerCase().endsWith(".xml")) {
                name += ".xml";
                exportFile = new File(exportFile.getParent(), name);
            }
            return exportFile;
        }
        return null;
    }

    /**
     * Opens the chooser in the last import directory with no filter. The caller checks the
     * extension. Returns null unless the user approves a file.
     */
    public File chooseImportFile(Component parent) {
        JFileChooser fileChooser = new JFileChooser(prevSelectedImportedDirectory);
        int approval = fileChooser.showOpenDialog(parent);
        if (approval != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        File importFile = fileChooser.getSelectedFile();
        prevSelectedImportedDirectory = FilenameUtils.getFullPath(importFile.getAbsolutePath());

        return importFile;
    }

    /**
     * If the descriptions cannot be loaded, the error is logged and an exception is thrown, so the
     * caller stops before importing. Otherwise a DeleteConfigs worker is started over the loaded
     * descriptions behind a dialog that cannot be cancelled.
     */
    private void deleteAllConfigs(Component parent) throws Exception {
        List<ConfigDescription> allCds = null;

        try {
            allCds = configManager.loadConfigDescriptions();
        }
        catch (Exception e) {
            Log.error(ConfigImportExportGUIUtility.class.getName(), "deleteAllConfigs",
                    "Loading of Config Descriptions failed. Hence Unable to delete configs.", e);
            throw new Exception("Loading of Config Descriptions failed. Hence Unable to delete configs.", e);
        }

        deleteBlockingdialog = BlockingDialog.createBlockingDialog(parent, "Please Wait, Deletion of Configs is in Progress ...",
                "Deleting Configs");

        deleteBlockingdialog.setCancellable(false);
        DeleteConfigs worker = new DeleteConfigs(allCds, deleteBlockingdialog, parent);
        worker.start();

        // Unlike importXMLData, the dialog is shown directly on the calling thread after the
        // worker starts. A modal dialog would therefore hold this call until it is closed.
        deleteBlockingdialog.setVisible(true);
    }

    /**
     * For each description in the file, checks the description permission, the key match, the
     * assignees and validateConfig. The outcomes go into new, existing, failed and warning maps
     * keyed by description. After the user confirms, the combined new and existing configs and
     * their assignee map are passed to importXMLData.
     */
    private void importConfigs(OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap, File importFile, Component parent) {

        OneToManyMap<String, Config> allNewConfigsMap = new LinkedOneToManyMap<String, Config>();
        OneToManyMap<String, Config> allExistingConfigsMap = new LinkedOneToManyMap<String, Config>();
        OneToManyMap<String, Config> allConfigsMap = new LinkedOneToManyMap<String, Config>();
        // Maps each config path, built from its key and id, to the assignee names read from the
        // file.
        OneToManyMap<ConfigPath, String> configToUsersMap = new OneToManyMap<ConfigPath, String>();
        OneToManyMap<String, String> failedAllConfigReasons = new LinkedOneToManyMap<String, String>();
        OneToManyMap<String, String> warningAllConfigReasons = new LinkedOneToManyMap<String, String>();

        Set<String> users = null;

        try {
            String user = ConfigManagerStartup.getInstance().getSessionUser();
            ConfigDescription cd = null;
            String configDescKey = "";

            Set<String> failedConfigReasons = null;
            Set<String> warningConfigReasons = null;
            Set<Config> existingConfigs = null;
            Set<Config> newConfigs = null;

            // Groups are loaded once for the whole import. Users are loaded on first use below.
            Set<String> groupIdSet = ConfigHelper.getAllGroups();

            Iterator<String> importConfigsItr = allExtendedConfigsMap.keySet().iterator();
            configloop: while (importConfigsItr.hasNext()) {

                failedConfigReasons = new LinkedHashSet<String>();
                warningConfigReasons = new LinkedHashSet<String>();

                configDescKey = importConfigsItr.next();

                cd = null;
                // If a description cannot be loaded, the error is logged and all its configs are
                // skipped, with no failure entry in the dialog.
                try {
                    cd = configManager.getConfigDescription(configDescKey);
                }
                catch (Exception e) {
                    Log.error(ConfigImportExportGUIUtility.class.getName(), "importConfigs",
                            "Unable to load ConfigDescription with Key: " + configDescKey, e);
                    continue configloop;
                }

                Set<Permissions.PERMISSION> permissions = cd.getPermissions(user, true);
                // Import needs ALL_ACCESS or CREATE on the description. Otherwise one failure
                // reason is recorded for the whole description and none of its configs are looked
                // at.
                boolean hasImportPermission = (permissions != null && (permissions.contains(Permissions.PERMISSION.ALL_ACCESS) || permissions
                        .contains(Permissions.PERMISSION.CREATE)));
                if (!hasImportPermission) {
                    String message = "Logged in user : " + user + ", has no permissions to import configs for " + configDescKey;
                    Log.error(getClass().getName(), "importConfigs", message);
                    failedConfigReasons.add("Cannot import config's : " + message);
                    failedAllConfigReasons.put(configDescKey, failedConfigReasons);
                    continue configloop;
                }

                existingConfigs = new LinkedHashSet<Config>();
                newConfigs = new LinkedHashSet<Config>();

                Iterator<ExtendedConfig> configsItr = allExtendedConfigsMap.get(configDescKey).iterator();
                while (configsItr.hasNext()) {

                    ExtendedConfig extConfig = configsItr.next();
                    Config config = extConfig.getConfig();
                    // A config whose key differs from its group's description key, ignoring case,
                    // is rejected. Only its id is recorded as the reason.
                    if (!(config.getKey().equalsIgnoreCase(configDescKey))) {
                        String message = importFile.getAbsolutePath() + "xml " + config.getKey()
                                + " config properties doesn't match the given configdescription " + configDescKey;
                        Log.error(getClass().getName(), "importConfigs", message);
                        failedConfigReasons.add(config.getId());
                        continue;
                    }

                    // Users are fetched at most once, and only if some group passes the permission
                    // check.
                    if (users == null) {
                        users = getUsers();
                    }

                    // Each assignee name is trimmed, and a name not in the user set adds a
                    // warning. The check does not by itself reject the config.
                    Set assignedUserSet = extConfig.getAssignedUsers();
                    if (assignedUserSet != null) {
                        Iterator<String> assignedUserIterator = assignedUserSet.iterator();
                        while (assignedUserIterator.hasNext()) {
                            String assignedUser = assignedUserIterator.next().trim();
                            if (!users.contains(assignedUser)) {
                                String message = config.getId() + ":Invalid assignee ignored.User " + assignedUser
                                        + " doesn't exist in the system";
                                Log.error(getClass().getName(), "importConfigs", message);
                                warningConfigReasons.add(message);
                            }
                        }
                    }

                    validateConfig(config, cd, failedConfigReasons, existingConfigs, newConfigs, warningConfigReasons, users, groupIdSet,
                            extConfig);
                    // The assignee set is stored for every config that has one, whatever
                    // validateConfig decided.
                    if (extConfig.getAssignedUsers() != null && !extConfig.getAssignedUsers().isEmpty()) {
                        configToUsersMap.put(new ConfigPath(config.getKey(), config.getId()), extConfig.getAssignedUsers());
                    }
                }

                // allNewConfigsMap and allExistingConfigsMap feed the confirmation dialog, while
                // allConfigsMap holds the union to save. With two new and one existing config
                // under one key, allConfigsMap ends up with a single set of three.
                if (!newConfigs.isEmpty()) {
                    allNewConfigsMap.put(configDescKey, newConfigs);
                    allConfigsMap.put(configDescKey, newConfigs);
                }

                if (!existingConfigs.isEmpty()) {
                    allExistingConfigsMap.put(configDescKey, existingConfigs);
                    // The group is removed and then put back as one merged set. This leaves
                    // exactly one entry holding the new configs followed by the existing ones.
                    if (allConfigsMap.containsKey(configDescKey)) {
                        Set<Config> configs = new LinkedHashSet<Config>();
                        configs.addAll(allConfigsMap.get(configDescKey));
                        allConfigsMap.remove(configDescKey);
                        configs.addAll(existingConfigs);
                        allConfigsMap.put(configDescKey, configs);
                    }
                    else {
                        allConfigsMap.put(configDescKey, existingConfigs);
                    }
                }

                if (!failedConfigReasons.isEmpty()) {
                    failedAllConfigReasons.put(configDescKey, failedConfigReasons);
                }

                if (!warningConfigReasons.isEmpty()) {
                    warningAllConfigReasons.put(configDescKey, warningConfigReasons);
                }
            }

        }
        catch (Exception ex) {
            // Any exception in the loop aborts the whole import before the confirmation, with its
            // message shown.
            Log.logException(5, ex);
            UIUtils.showError(ex.getMessage(), parent);
            return;
        }

        // If the user declines, or nothing is importable, nothing is saved.
        if (!importExportConfirmAction(allNewConfigsMap, allExistingConfigsMap, failedAllConfigReasons, warningAllConfigReasons, "import",
                parent)) {

            return;
        }

        importXMLData(allConfigsMap, configToUsersMap, importFile, parent);
    }

    /**
     * Returns the user names known to the manager. It returns an empty set when there is no
     * manager or the lookup fails, and then every user-based check in the import treats its user
     * as unknown.
     */
    public Set<String> getUsers() {

        Set<String> users;

        if (configManager == null) {
            Log.error(getClass().getName(), "setUsers", "ConfigManager cannot be null.");
            users = new HashSet<String>();
            return users;
        }
        try {
            users = configManager.getAllUsers();
        }
        catch (Exception e) {
            Log.logException(5, e);
            users = new HashSet<String>();
        }

        return users;
    }

    /**
     * Returns the save-validation reasons for one config; an empty set means the config may be
     * exported. If the description cannot be loaded, the empty set is returned, so the config is
     * exported without validation.
     */
    public Set<String> validateExportConfig(String configDescKey, Config config) {
        Set<String> failedConfigReasons = new LinkedHashSet<String>();

        ConfigDescription cd = null;
        try {
            cd = configManager.getConfigDescription(configDescKey);
        }
        catch (Exception e) {
            Log.error(ConfigImportExportGUIUtility.class.getName(), "validateExportConfig",
                    "Unable to load Config Description with key: " + configDescKey, e);
            return failedConfigReasons;
        }

        ConfigEventController eventController = ConfigEventController.getInstance();

        // The marks are cleared before validation so that only this run counts. They are cleared
        // again after a failure so that the config is left without marks.
        eventController.clearValidationError(config, true);
        eventController.validateSaveConfig(config, cd);
        if (eventController.hasValidationErrors(config, true)) {
            failedConfigReasons.add(eventController.getValidationMapWithDisplayPath(config).toString());
            eventController.clearValidationError(config, true);

        }

        return failedConfigReasons;

    }

    /**
     * Upper-cases only the first character, so "export" becomes "Export". An empty string is
     * returned unchanged.
     */
    public static String capitalizeFirstLetter(String original) {
        if (original.length() == 0) {
            return original;
        }
        return original.substring(0, 1).toUpperCase() + original.substring(1);
    }

}
