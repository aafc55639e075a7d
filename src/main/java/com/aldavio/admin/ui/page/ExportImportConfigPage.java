/*
 * Builds a Swing admin page for exporting configuration dumps from the admin service to a local
 * directory and importing a local dump file back into it. initComponents builds a description
 * panel and two panels of the same shape, one for export and one for import, and the listeners
 * attached to them read and write the shared combo, text field and dialog fields. Choosing an
 * option swaps the user combo between the single item "All" and the user list, and updates the
 * shared description label. The Export and Import buttons check role permission, validate the
 * inputs, and start a worker while a blocking dialog is shown. A listener on "/Users" reloads the
 * user combos when user configs are saved or deleted.
 */
package com.aldavio.admin.ui.page;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.indigo.neuron.gui.multimonitor.MultiMonitorOptionPane;
import com.indigo.utils.Log;
import com.indigo.utils.gui.SwingWorker;
import com.jidesoft.combobox.CheckBoxListComboBox;
import com.aldavio.admin.commons.AdminOperationNotAllowedException;
import com.aldavio.admin.commons.AdminOperationsRoleBasedRestrictor;
import com.aldavio.admin.commons.AdminServiceFactory;
import com.aldavio.admin.data.AdminConstants;
import com.aldavio.admin.data.WireResult;
import com.aldavio.admin.services.IExportImportService;
import com.aldavio.admin.services.IWebFileSystemService;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.UserGroupAccessor;
import com.aldavio.configuration.ui.ConfigGuiComponent;
import com.aldavio.configuration.ui.ConfigStatusBar;
import com.aldavio.configuration.ui.tree.AbstractTreePage;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.filesystem.io.FileUploader;
import com.aldavio.library.ui.BlockingDialog;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.ExceptionCollection;
import com.aldavio.library.util.SimpleExecutorServices;
import com.aldavio.library.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

/**
 * getComponent returns the panel assembled in initComponents, so the panel exists once the
 * constructor has returned.
 */
public class ExportImportConfigPage extends AbstractTreePage {

    private static final String CLASS_NAME = ExportImportConfigPage.class.getName();    

    private static final String PAGE_NAME = "Export Import Configuration";

    /**
     * Root panel that holds the description, export and import panels in one column.
     */
    private JPanel mainpanel;

    private JButton importButton;

    private JTextField importLog;

    private JButton importBrowse;

    private JFileChooser importFC;

    /**
     * Last path chosen through the import Browse button; the next Browse opens the chooser from
     * there.
     */
    private String importFCString;

    @SuppressWarnings ("rawtypes")
    private JComboBox importSelectionCombo;

    /**
     * Multi-select combo; the import worker sends every checked user, unlike the export user
     * combo, which sends one selected user.
     */
    private CheckBoxListComboBox importUserSelectionCombo;

    private JButton exportButton;

    private JTextField exportLog;

    private JButton exportBrowse;

    private JFileChooser exportFc;

    /**
     * Last directory chosen through the export Browse button; the next export Browse starts there.
     */
    private String exportFCString;

    @SuppressWarnings ("rawtypes")
    private JComboBox exportSelectionCombo;

    @SuppressWarnings ("rawtypes")
    private JComboBox exportUserSelectionCombo;

    private JLabel description;

    /**
     * Shared by both workers: an action sets it before starting its worker, and that worker's
     * finished hides, disposes and clears it.
     */
    private BlockingDialog blockingdialog;

    /**
     * Fetched once in init and used by the import worker; the export worker fetches its own
     * service instance.
     */
    private IExportImportService exportImportService;

    /**
     * The same listener instance is used for registration, so it must exist before init calls
     * registerConfigListeners.
     */
    private ConfigListener configListener;

    public ExportImportConfigPage() throws Exception {
        super();
        // Created before init because registerConfigListeners, called at the end of init,
        // registers this field.
        this.configListener = createConfigListener();
        this.init();
    }


    public JComponent getComponent() {
        return mainpanel;
    }

    public String getPageName() {
        return PAGE_NAME;
    }

    private void init() throws Exception {
        // The admin service is cast to IExportImportService here, and the import worker casts it
        // to IWebFileSystemService, so one service object supplies both interfaces.
        this.exportImportService = (IExportImportService) AdminServiceFactory.getInstance().getAdminService();
        this.initComponents();
        // Registered after the components exist, because the listener's updateCombos reads the
        // combo fields.
        this.registerConfigListeners();
    }

    /**
     *This method initializes the components 
     */
    @SuppressWarnings ("unchecked")
    private void initComponents() throws Exception {

        mainpanel = new JPanel();

        JPanel panel2 = new JPanel();

        MigLayout layout1 = new MigLayout();

        panel2.setLayout(layout1);

        // Create the description panel
        JPanel descPanel = this.getDescriptionPanel();
        // Create Export panel
        JPanel exportPanel = this.getExportImportPanel(true, "Export Configuration", "What to Export ?", this.getExportImportComboItems(true), this.getExportImportUserComboItems(false));

        //Create import panel
        JPanel importPanel = this.getExportImportPanel(false, "Import Configuration", "What to Import ?", this.getExportImportComboItems(false), this.getExportImportUserComboItems(false));

        // Matches the export combos to the import combos' preferred sizes so the two panels'
        // columns line up; the import user combo is a checkbox combo and may size differently.
        this.exportSelectionCombo.setPreferredSize(this.importSelectionCombo.getPreferredSize());

        this.exportUserSelectionCombo.setPreferredSize(this.importUserSelectionCombo.getPreferredSize());

        // Listeners are attached only after both panels have filled the fields; attaching them
        // earlier would dereference null buttons and combos.
        this.initExportComponents();
        this.initImportComponents();

        mainpanel.setLayout(new MigLayout());

        mainpanel.add(descPanel, "wrap");
        mainpanel.add(exportPanel, "wrap");
        mainpanel.add(importPanel, "wrap");

    }


    private void registerConfigListeners () {
        try {
            // Failure is only logged; the page still works, but the user combos will not refresh
            // on config changes until the selection combo is changed again.
            ConfigManagerFactory.getInstance().getConfigManager().addConfigListener("/Users", this.configListener);
        } catch (Exception e) {
            Log.error(this.getClass().getName(), "registerConfigListeners", "Unable to add Config listener, Reason :" + e.getMessage());
        }
    }

    private void initExportComponents () {
        // Init the export related components
        this.exportFc = new JFileChooser();
        // Export needs a directory, because the export worker writes the dump as the chosen path
        // plus File.separator plus the server-supplied file name.
        this.exportFc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        this.exportSelectionCombo.addActionListener(this.getSelectionComboListener(true));
        this.exportBrowse.addActionListener(this.getBrowseActionListener(true));
        this.exportButton.addActionListener(this.getExportAction());
    }

    private void initImportComponents () {

        // Init the import related components
        this.importBrowse.addActionListener(this.getBrowseActionListener(false));
        // Left in the chooser's default file mode, since import needs a single dump file rather
        // than a directory.
        this.importFC = new JFileChooser();
        this.importSelectionCombo.addActionListener(this.getSelectionComboListener(false));
        this.importButton.addActionListener(this.getImportAction());
    }

    /*****************************************************************************
     * Main method to initialize the Admin configuration export/Import Panels
     * 
     * @param isExport
     * @param title
     * @param labelTitle
     * @param exportImportComboItems
     * @param userItems
     * @return
     *****************************************************************************/
    @SuppressWarnings ({ "rawtypes", "unchecked" })
    private JPanel getExportImportPanel (boolean isExport, String title, String labelTitle, Object[] exportImportComboItems, Object[] userItems) {
        // Create the generic panel for  export import config
        JPanel exportImportPanel = new JPanel();
        // Grid layout: the labels sit in row 2; row 3 holds the selection combo in column 0, the
        // user combo in column 1, the path field in column 2 and Browse in column 3, with the
        // action button added after them.
        MigLayout layout = new MigLayout();
        exportImportPanel.setLayout(layout);
        exportImportPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), title));
        // Create the label
        JLabel label = new JLabel(labelTitle);
        exportImportPanel.add(label, "cell 0 2");

        JLabel usersLabel = new JLabel("Users");
        exportImportPanel.add(usersLabel, "cell 1 2");

        // Import gets a checkbox combo for users so several can be chosen; export keeps a plain
        // single-selection combo.
        if (isExport) {
            this.exportSelectionCombo = this.getExportImportCombo(exportImportComboItems);
            exportImportPanel.add(this.exportSelectionCombo, "cell 0 3, gapright 33");
            this.exportUserSelectionCombo = this.getExportImportCombo(userItems);
            exportImportPanel.add(this.exportUserSelectionCombo, "cell 1 3,gapright 20");
        } else {
            this.importSelectionCombo = this.getExportImportCombo(exportImportComboItems);
            exportImportPanel.add(this.importSelectionCombo, "cell 0 3, gapright 33");
            this.importUserSelectionCombo = this.getImportCombo(userItems);
            exportImportPanel.add(this.importUserSelectionCombo, "cell 1 3,gapright 20");
        }

        JButton button = new JButton();

        if (isExport) {
            button.setText("Export");
            this.exportButton = button;

        } else {
            button.setText("Import");
            this.importButton = button;
        }

        JTextField logField = new JTextField(30);

        exportImportPanel.add(logField, "cell 2 3, gapright 20");
        if (isExport) {
            this.exportLog = logField;

        } else {
            this.importLog = logField;
        }

        JButton browse = new JButton("Browse");
        if (isExport) {
            this.exportBrowse = browse;
        } else {
            this.importBrowse = browse;
        }

        exportImportPanel.add(browse, "cell 3 3,gapright 20");
        exportImportPanel.add(button, "wrap");

        return exportImportPanel;
    }

    private JPanel getDescriptionPanel () {
        JPanel descPanel = new JPanel(new MigLayout());
        descPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Description"));
        this.description = new JLabel();
        // The description starts at the Environment text; the selection listener replaces it once
        // an option is picked.
        description.setText(PageConstants.ExportOptions.Environment.getDescription());
        descPanel.add(description, "wrap");
        return descPanel;
    }

    /**
     * Looks up the service interface method that the worker for this side calls, by name and
     * parameter types, and asks the role restrictor whether it is allowed. Throws
     * AdminOperationNotAllowedException when denied. If the method signature changes, getMethod
     * throws NoSuchMethodException, which callers handle as a general error.
     */
    private void authorizeOperation (boolean isExport) throws Exception {
        String methodName = null;

        Class[] args = null;

        if (isExport) {
            methodName = "createExportDump";
            // These parameter types must match createExportDump(EXPORT_ACTION, String, String)
            // exactly, the call made by the export worker.
            args = new Class[] { AdminConstants.EXPORT_ACTION.class, String.class, String.class };

        } else {
            methodName = "importUserDump";
            // Must match importUserDump(IMPORT_ACTION, List, String) as called by the import
            // worker.
            args = new Class[] { AdminConstants.IMPORT_ACTION.class, List.class, String.class };
        }

        @SuppressWarnings ("unchecked")
        Method method = IExportImportService.class.getMethod(methodName, args);

        if (!AdminOperationsRoleBasedRestrictor.getInstance().operationAllowed(method)) {
            throw new AdminOperationNotAllowedException();
        }

    }

    @SuppressWarnings ("serial")
    private Action getExportAction () {
        return new AbstractAction() {

            // Steps: authorize, check that a directory path was entered, check that both combos
            // have a selection, then lock the button, create the dialog and start the worker. Any
            // failed check shows a message and returns with nothing started.
            public void actionPerformed (ActionEvent e) {

                try {
                    ExportImportConfigPage.this.authorizeOperation(true);
                } catch (AdminOperationNotAllowedException ex) {
                    JOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "exportAction", ex.getMessage());
                    UIUtils.showError("Error while authorizing export operation");
                    return;
                }

                if (StringUtils.nullOrEmpty(ExportImportConfigPage.this.exportLog.getText())) {
                    JOptionPane.showMessageDialog(null, "Select the path to export", "Missing path", JOptionPane.WARNING_MESSAGE);
                } else if (ExportImportConfigPage.this.exportSelectionCombo.getSelectedItem() == null || ExportImportConfigPage.this.exportUserSelectionCombo.getSelectedItem() == null) {
                    JOptionPane.showMessageDialog(null, "Select export/user option", "Selection missing", JOptionPane.WARNING_MESSAGE);
                } else {
                    // The button stays disabled until the worker's finished re-enables it, which
                    // stops a second export from starting while one runs.
                    ExportImportConfigPage.this.exportButton.setEnabled(false);
                    ExportImportConfigPage.this.blockingdialog = BlockingDialog.createBlockingDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(), "Please Wait, Export in Progress ...", "Export");
                    // Not cancellable because the worker has no cancel path; the dialog closes
                    // only from finished.
                    ExportImportConfigPage.this.blockingdialog.setCancellable(false);
                    ExportWorker worker = new ExportWorker();
                    worker.start();
                    // The dialog is shown in a later event after the worker has started. The null
                    // check covers the case where finished has already run and cleared the field,
                    // so a closed dialog is not reopened.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run () {
                            if (ExportImportConfigPage.this.blockingdialog != null) {
                                ExportImportConfigPage.this.blockingdialog.setVisible(true);
                            }

                        }
                    });
                }
            }
        };
    }

    @SuppressWarnings ("serial")
    private AbstractAction getImportAction () {
        return new AbstractAction() {

            /**
             * Called when the importButton is clicked: checks the authorization, that a dump file
             * has been selected and that the combos have a selection, then runs the ImportWorker
             * while a blocking dialog is shown.
             */

            @SuppressWarnings ("unchecked")
            public void actionPerformed (ActionEvent e) {

                // Same order as export: authorization first, then path and selection checks, and
                // only then is the worker started.
                try {
                    ExportImportConfigPage.this.authorizeOperation(false);
                } catch (AdminOperationNotAllowedException ex) {
                    MultiMonitorOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "importAction", ex.getMessage());
                    UIUtils.showError("Error occurred while authorizing import operation");
                    return;
                }

                // The path field holds the dump file chosen through Browse, or any text typed by
                // hand; only emptiness is checked here.
                if (StringUtils.nullOrEmpty(ExportImportConfigPage.this.importLog.getText())) {
                    MultiMonitorOptionPane.showMessageDialog(null, "Select the file to be imported", "Missing path", JOptionPane.WARNING_MESSAGE);
                } else if (ExportImportConfigPage.this.importSelectionCombo.getSelectedItem() == null || ExportImportConfigPage.this.importUserSelectionCombo.getSelectedItem() == null) {
                    MultiMonitorOptionPane.showMessageDialog(null, "Select an option from the Combo Box", "Selection missing", JOptionPane.WARNING_MESSAGE);
                } else {

                    List<String> importUsers = new ArrayList<String>();
                    for (Object obj : ExportImportConfigPage.this.importUserSelectionCombo.getSelectedObjects()) {
                        importUsers.add(obj.toString());
                    }
                    // Disabled until ImportWorker.finished re-enables it, so two imports never
                    // overlap.
                    ExportImportConfigPage.this.importButton.setEnabled(false);
                    ExportImportConfigPage.this.blockingdialog = BlockingDialog.createBlockingDialog(ConfigGuiComponent.getInstance().getConfigGUIInstance(), "Please Wait, Import in Progress ...", "Import");
                    ExportImportConfigPage.this.blockingdialog.setCancellable(false);
                    ImportWorker worker = new ImportWorker();
                    worker.start();
                    // Shown after the worker starts; the null check skips a dialog that finished
                    // has already disposed and cleared.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run () {
                            if (ExportImportConfigPage.this.blockingdialog != null) {
                                ExportImportConfigPage.this.blockingdialog.setVisible(true);
                            }
                        }
                    });
                }
            }
        };
    }

    @SuppressWarnings ("serial")
    private AbstractAction getSelectionComboListener (final boolean isExport) {
        // Runs on each selection change. Environment resets that side's user combo to the single
        // item "All"; any other option reloads it with every user. For example, choosing the
        // export UserConfig option fills the export user combo with all user names and shows the
        // UserConfig export description.
        return new AbstractAction() {

            @SuppressWarnings ("unchecked")
            public void actionPerformed (ActionEvent e) {
                // Get the selected Item from the combo
                JComboBox selectionCombo;
                if (isExport) {
                    selectionCombo = ExportImportConfigPage.this.exportSelectionCombo;
                } else {
                    selectionCombo = ExportImportConfigPage.this.importSelectionCombo;
                }
                Object selectedItem = selectionCombo.getSelectedItem();
                // A null selection, which can occur while a model is being replaced, changes
                // nothing.
                if (selectedItem == null) {
                    return;
                }
                try {

                    // Compared by display name, because the combos hold the option names as
                    // strings rather than the enum constants.
                    if (selectedItem.equals(PageConstants.ExportOptions.Environment.getName())) {
                        //Init the combobox to <All>
                        if (isExport) {
                            ExportImportConfigPage.this.exportUserSelectionCombo.setModel(new DefaultComboBoxModel(ExportImportConfigPage.this.getExportImportUserComboItems(false)));
                        } else {
                            ExportImportConfigPage.this.importUserSelectionCombo.setModel(new DefaultComboBoxModel(ExportImportConfigPage.this.getExportImportUserComboItems(false)));
                        }
                        // Change description to environment
                        ExportImportConfigPage.this.description.setText(ExportImportConfigPage.this.getDescription(selectedItem, true));

                    } else {

                        if (isExport) {
                            ExportImportConfigPage.this.exportUserSelectionCombo.setModel(new DefaultComboBoxModel(ExportImportConfigPage.this.getExportImportUserComboItems(true)));
                            // Change description to the selected export option
                            ExportImportConfigPage.this.description.setText(ExportImportConfigPage.this.getDescription(selectedItem, true));

                        } else {
                            // The import branch passes false so getDescription looks up the import
                            // option texts, which differ from the export ones.
                            ExportImportConfigPage.this.importUserSelectionCombo.setModel(new DefaultComboBoxModel(ExportImportConfigPage.this.getExportImportUserComboItems(true)));
                            // Change description to the selected import option
                            ExportImportConfigPage.this.description.setText(ExportImportConfigPage.this.getDescription(selectedItem, false));
                        }
                    }
                } catch (Exception ex) {
                    // A failure to read users, from getExportImportUserComboItems, is only logged,
                    // and the user combo keeps its previous model.
                    Log.error(CLASS_NAME, "getSelectionComboListener", "Exception occurred while updating user combo " + ex);
                }

            }

        };

    }

    /*********************************************************************************************************
     * return the list of items to be added to the combo.
     * @param isExport 
     * @return
     *********************************************************************************************************/
    private Object[] getExportImportComboItems (boolean isExport) {
        // Option names come out in the enum's declaration order from values(), and that order
        // becomes the combo order; index 0 is selected when the combo is created.
        List<String> comboOptions = new LinkedList<String>();
        if (isExport) {
            for (PageConstants.ExportOptions option : PageConstants.ExportOptions.values()) {
                comboOptions.add(option.getName());
            }
        } else {
            for (PageConstants.ImportOptions option : PageConstants.ImportOptions.values()) {
                comboOptions.add(option.getName());
            }
        }
        return comboOptions.toArray(new String[0]);
    }

    @SuppressWarnings ("serial")
    private AbstractAction getBrowseActionListener (final boolean isExport) {

        return new AbstractAction() {

            // Authorizes the same operation the side's button would run, so a user who is denied
            // cannot pick paths. A denial returns; any other failure is only logged and the
            // chooser still opens.
            public void actionPerformed (ActionEvent e) {

                try {
                    ExportImportConfigPage.this.authorizeOperation(isExport);
                } catch (AdminOperationNotAllowedException ex) {
                    MultiMonitorOptionPane.showMessageDialog(null, "Not Authorized to Exceute this Operation", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } catch (Exception ex) {
                    Log.error(this.getClass().getName(), "exportAction", ex.getMessage());
                }

                String fcStr = null;
                JFileChooser fc = null;
                JButton lBrowse = null;
                JTextField log = null;
                if (isExport) {
                    fcStr = ExportImportConfigPage.this.exportFCString;
                    fc = ExportImportConfigPage.this.exportFc;
                    lBrowse = ExportImportConfigPage.this.exportBrowse;
                    log = ExportImportConfigPage.this.exportLog;
                } else {
                    fcStr = ExportImportConfigPage.this.importFCString;
                    fc = ExportImportConfigPage.this.importFC;
                    lBrowse = ExportImportConfigPage.this.importBrowse;
                    log = ExportImportConfigPage.this.importLog;
                }

                // Reopens at the last chosen path. For import this is a file path, and
                // JFileChooser uses the parent directory when it is given a file rather than a
                // directory.
                if (fcStr != null) {
                    fc.setCurrentDirectory(new File(fcStr));
                }
                int returnval = fc.showOpenDialog(lBrowse);

                // Cancel or close leaves both the path field and the remembered path unchanged.
                if (returnval == JFileChooser.APPROVE_OPTION) {
                    log.setText(fc.getSelectedFile().getPath());

                    if (isExport) {
                        ExportImportConfigPage.this.exportFCString = fc.getSelectedFile().getPath();
                    } else {
                        ExportImportConfigPage.this.importFCString = fc.getSelectedFile().getPath();
                    }
                }

            }
        };
    }

    /**
     * This function returns the items for the user combo
     * 
     * @param returnUsers <code>true</code> - all users
     *                    <code>false</code> - the single item "All"
     * @return
     * @throws Exception 
     */
    private Object[] getExportImportUserComboItems (boolean returnUsers) throws Exception {
        // With returnUsers true, the list is whatever UserGroupAccessor.getUsers returns, so an
        // empty user list gives an empty combo; any exception from it propagates to the caller.
        List<String> comboOptions = new LinkedList<String>();
        if (returnUsers) {
            comboOptions.addAll(UserGroupAccessor.getInstance().getUsers());
        } else {
            comboOptions.add("All");
        }
        return comboOptions.toArray(new String[0]);
    }

    /**** Checkbox list combo box for import page
     * @param comboItems
     * @return
     */
    @SuppressWarnings ("unchecked")
    private CheckBoxListComboBox getImportCombo (Object[] comboItems) {
        // Selecting index 0 starts the combo with one checked item, so getSelectedItem is not null
        // before the user touches it.
        CheckBoxListComboBox combo = new CheckBoxListComboBox(comboItems);
        combo.setEditable(false);
        combo.setSelectedIndex(0);
        combo.setStretchToFit(false);
        return combo;
    }

    /****
     * @param comboItems
     * @return
     */
    @SuppressWarnings ("unchecked")
    private JComboBox getExportImportCombo (Object[] comboItems) {
        // Index 0 is selected so the action's null-selection check passes by default and the first
        // option is preselected.
        JComboBox combo = new JComboBox(comboItems);
        combo.setEditable(false);
        combo.setSelectedIndex(0);
        return combo;
    }

    /** 
     * @param property
     * @param isExport 
     * @return
     ****************************************************************/
    private String getDescription (Object property, boolean isExport) {

        // Environment is selected
        if (property.equals(PageConstants.ExportOptions.Environment.getName())) {
            return PageConstants.ExportOptions.Environment.getDescription();
        }

        // Now one of the user options must be selected
        // check for Export 
        if (isExport) {

            if (property.equals(PageConstants.ExportOptions.UserConfig.getName())) {
                return PageConstants.ExportOptions.UserConfig.getDescription();
            } else if (property.equals(PageConstants.ExportOptions.UserConfigCC.getName())) {
                return PageConstants.ExportOptions.UserConfigCC.getDescription();
            }
        }
        // check for Import. Import options are different from Export Options
        else {
            if (property.equals(PageConstants.ImportOptions.UserConfig.getName())) {
                return PageConstants.ImportOptions.UserConfig.getDescription();
            } else if (property.equals(PageConstants.ImportOptions.UserConfigCC.getName())) {
                return PageConstants.ImportOptions.UserConfigCC.getDescription();
            } else if (property.equals(PageConstants.ImportOptions.UserConfigWithProperties.getName())) {
                return PageConstants.ImportOptions.UserConfigWithProperties.getDescription();
            }

        }
        return null;
    }

    /**
     * 
     * @return ConfigListener
     */
    private ConfigListener createConfigListener () {
        // Both save and delete events under "/Users" trigger the same reload; other config events
        // are left to the adapter's defaults.
        return new ConfigListenerAdapter() {

            private static final long serialVersionUID = 1L;

            public void configSaved (SaveConfigEvent saveConfigEvent) {
                ExportImportConfigPage.this.updateCombos();

            }

            public void configDeleted (DeleteConfigEvent deleteConfigEvent) {
                ExportImportConfigPage.this.updateCombos();

            }
        };
    }


    /**
     * Reloads the user combos on the EDT unless the environment option is selected.
     */
    private void updateCombos () {
        // Runs on the event thread, because config events may arrive from another thread and the
        // combos are Swing components.
        SimpleExecutorServices.runInEDT(new Runnable() {

            public void run () {
                try {
                    // An Environment selection keeps its single "All" item; any other selection
                    // gets the current user list, so added or deleted users appear without
                    // reselecting the option.
                    if (!ExportImportConfigPage.this.exportSelectionCombo.getSelectedItem().equals(PageConstants.ExportOptions.Environment.getName())) {
                        ExportImportConfigPage.this.exportUserSelectionCombo.setModel(new DefaultComboBoxModel(ExportImportConfigPage.this.getExportImportUserComboItems(true)));
                    }
                    // The import side is compared against the export Environment name, the same
                    // name the selection listener tests for.
                    if (!ExportImportConfigPage.this.importSelectionCombo.getSelectedItem().equals(PageConstants.ExportOptions.Environment.getName())) {
                        ExportImportConfigPage.this.importUserSelectionCombo.setModel(new DefaultComboBoxModel(ExportImportConfigPage.this.getExportImportUserComboItems(true)));
                    }

                } catch (Exception e) {
                    Log.error(CLASS_NAME, "updateCombos", e.getMessage());
                }

            }

        });

    }

    private class ExportWorker extends SwingWorker {

        @SuppressWarnings ("unchecked")
        @Override
        public Object construct () {
            // Collects any failure instead of throwing, so finished can report it; construct
            // returns null on success and the collection otherwise.
            ExceptionCollection exceptions = new ExceptionCollection();
            try {
                String exportPath = ExportImportConfigPage.this.exportLog.getText();
                RemoteInputStream is = null;
                IExportImportService exportImportService = (IExportImportService) AdminServiceFactory.getInstance().getAdminService();
                WireResult wireResult = null;

                // Maps the option to an export action: Environment to ALL with no user, UserConfig
                // to CONF_USER, and UserConfigCC to CC_USER with the one selected user. If none
                // matches, wireResult stays null and the file name lookup below throws, which the
                // catch records as an error.
                if (ExportImportConfigPage.this.exportSelectionCombo.getSelectedItem().equals(PageConstants.ExportOptions.Environment.getName())) {
                    wireResult = exportImportService.createExportDump(AdminConstants.EXPORT_ACTION.ALL, null, exportPath);
                    is = (RemoteInputStream) wireResult.getResultData();
                } else if (ExportImportConfigPage.this.exportSelectionCombo.getSelectedItem().equals(PageConstants.ExportOptions.UserConfig.getName())) {
                    wireResult = exportImportService.createExportDump(AdminConstants.EXPORT_ACTION.CONF_USER, ExportImportConfigPage.this.exportUserSelectionCombo.getSelectedItem().toString(), exportPath);
                    is = (RemoteInputStream) wireResult.getResultData();
                } else if (ExportImportConfigPage.this.exportSelectionCombo.getSelectedItem().equals(PageConstants.ExportOptions.UserConfigCC.getName())) {
                    wireResult = exportImportService.createExportDump(AdminConstants.EXPORT_ACTION.CC_USER, ExportImportConfigPage.this.exportUserSelectionCombo.getSelectedItem().toString(), exportPath);
                    is = (RemoteInputStream) wireResult.getResultData();
                }

                // The server names the dump file. With path "/tmp/out" and name "cfg.dump", the
                // output file is "/tmp/out/cfg.dump" on a system that uses "/" as the separator.
                String fileName = (String) wireResult.getAdditionalResultData().get("Export File Name");

                // Opened before the inner try so its finally also closes it when wrapping or
                // reading the remote stream fails.
                FileOutputStream out = new FileOutputStream(new File(exportPath + File.separator + fileName));

                InputStream istream = null;

                try {
                    istream = RemoteInputStreamClient.wrap(is);
                    byte[] buff = new byte[1024];
                    int numRead = 0;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream. A read
                    // that returned 0 would also stop the loop.
                    while ((numRead = istream.read(buff)) > 0) {
                        out.write(buff, 0, numRead);
                    }

                } finally {
                    if (istream != null) {
                        istream.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            } catch (Throwable e) {

                exceptions.addException(new ErrorObject(e.getMessage(), e));
            }
            if (exceptions.hasException()) {
                return exceptions;
            }
            return null;

        }

        @SuppressWarnings ("unchecked")
        @Override
        public void finished () {
            // Clears the shared dialog first, so the invokeLater in the action will not show it if
            // it has not run yet.
            if (ExportImportConfigPage.this.blockingdialog != null) {
                ExportImportConfigPage.this.blockingdialog.setVisible(false);
                ExportImportConfigPage.this.blockingdialog.dispose();
                ExportImportConfigPage.this.blockingdialog = null;
            }
            // The button is re-enabled on success and on failure alike, so another export can be
            // started either way.
            ExportImportConfigPage.this.exportButton.setEnabled(true);
            Object obj = this.get();

            if (obj != null) {
                if (obj instanceof ExceptionCollection) {
                    ExceptionCollection exceptions = (ExceptionCollection) obj;
                    // One error dialog and one log entry per collected error; construct adds at
                    // most one.
                    for (ErrorObject e : exceptions.getExceptions()) {
                        MultiMonitorOptionPane.showMessageDialog(ExportImportConfigPage.this.exportButton, "Error in export. Check log for more details", "Error", JOptionPane.ERROR_MESSAGE);
                        Log.error(CLASS_NAME, "finished", "Error in export" + e.getThrowable());
                    }
                }

            } else {

                SwingUtilities.invokeLater(new Runnable() {
                    public void run () {

                        // On success the status bar names the option and user exported, and the
                        // path field is cleared, so the next export needs a new path.
                        ConfigStatusBar.getInstance().updateStatus("[" + ExportImportConfigPage.this.exportSelectionCombo.getSelectedItem() + "] for user [" + ExportImportConfigPage.this.exportUserSelectionCombo.getSelectedItem() + "] exported successfully");
                        ExportImportConfigPage.this.exportLog.setText("");
                    }
                });
            }
        }

    }

    private class ImportWorker extends SwingWorker {

        @SuppressWarnings ("unchecked")
        public Object construct () {
            ExceptionCollection exceptions = new ExceptionCollection();
            try {

                // Every checked user is sent; for Environment the list is ignored and null is
                // passed instead.
                List<String> userIds = new ArrayList<String>();
                for (Object obj : ExportImportConfigPage.this.importUserSelectionCombo.getSelectedObjects()) {
                    userIds.add(obj.toString());
                }

                String filePath = ExportImportConfigPage.this.importLog.getText();

                File srcFile = new File(filePath);

                @SuppressWarnings ("unchecked")
                IWebFileSystemService webFileSystemService = (IWebFileSystemService) AdminServiceFactory.getInstance().getAdminService();

                // Uploads the local file to a temporary location on the server and uses the
                // returned server path for the import, so the server never reads the client's own
                // path.
                FileUploader uploader = FileUploader.getInstance(webFileSystemService);

                String dumpPath = uploader.uploadToTemp(srcFile);

                // Import according to the selected option

                if (ExportImportConfigPage.this.importSelectionCombo.getSelectedItem().equals(PageConstants.ExportOptions.Environment.getName())) {
                    ExportImportConfigPage.this.exportImportService.importUserDump(AdminConstants.IMPORT_ACTION.ALL, null, dumpPath);
                } else if (ExportImportConfigPage.this.importSelectionCombo.getSelectedItem().equals(PageConstants.ImportOptions.UserConfig.getName())) {
                    ExportImportConfigPage.this.exportImportService.importUserDump(AdminConstants.IMPORT_ACTION.CONF_USER_WITHOUT_PROPERTIES, userIds, dumpPath);
                } else if (ExportImportConfigPage.this.importSelectionCombo.getSelectedItem().equals(PageConstants.ImportOptions.UserConfigWithProperties.getName())) {
                    ExportImportConfigPage.this.exportImportService.importUserDump(AdminConstants.IMPORT_ACTION.CONF_USER_WITH_PROPERTIES, userIds, dumpPath);
                } else {
                    ExportImportConfigPage.this.exportImportService.importUserDump(AdminConstants.IMPORT_ACTION.CC_USER, userIds, dumpPath);
                }
            } catch (Throwable e) {
                exceptions.addException(new ErrorObject(e.getMessage(), e));
            }
            if (exceptions.hasException()) {
                return exceptions;
            }
            return null;
        }

        @SuppressWarnings ("unchecked")
        public void finished () {
            // Disposes and clears the shared dialog before re-enabling the button, so the pending
            // invokeLater in the action sees null and does nothing.
            if (ExportImportConfigPage.this.blockingdialog != null) {
                ExportImportConfigPage.this.blockingdialog.setVisible(false);
                ExportImportConfigPage.this.blockingdialog.dispose();
                ExportImportConfigPage.this.blockingdialog = null;
            }
            ExportImportConfigPage.this.importButton.setEnabled(true);
            Object obj = this.get();

            if (obj != null) {
                if (obj instanceof ExceptionCollection) {
                    ExceptionCollection exceptions = (ExceptionCollection) obj;
                    for (ErrorObject e : exceptions.getExceptions()) {
                        // The message names the file path, which is still in the field because it
                        // is cleared only on success.
                        MultiMonitorOptionPane.showMessageDialog(ConfigGuiComponent.getInstance().getConfigGUIFrame(), "Error in importing file " + ExportImportConfigPage.this.importLog.getText(), "Error", JOptionPane.ERROR_MESSAGE);
                        Log.error(CLASS_NAME, "finished", "Error in import ", e.getThrowable());
                    }
                }
            } else {

                SwingUtilities.invokeLater(new Runnable() {
                    public void run () {
                        // Rebuilds the checked-user list from the combo so the status text names
                        // the users that were imported, e.g. "[UserConfig] from file d.dump
                        // imported successfully for user: [alice, bob]".
                        List<String> userIds = new ArrayList<String>();
                        for (Object obj : ExportImportConfigPage.this.importUserSelectionCombo.getSelectedObjects()) {
                            userIds.add(obj.toString());
                        }
                        ConfigStatusBar.getInstance().updateStatus("[" + ExportImportConfigPage.this.importSelectionCombo.getSelectedItem() + "] from file " + ExportImportConfigPage.this.importLog.getText() + " imported successfully for user: " + userIds);
                        ExportImportConfigPage.this.importLog.setText("");
                    }
                });
            }

        }

    }
}
