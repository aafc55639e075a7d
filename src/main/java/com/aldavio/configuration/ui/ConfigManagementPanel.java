package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.indigo.utils.gui.ButtonUtil;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.AssignConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.event.UnassignConfigEvent;
import com.aldavio.configuration.ui.action.ConfigAction;
import com.aldavio.configuration.ui.action.ConfigActionUtils;
import com.aldavio.configuration.ui.action.ExportAllXMLAction;
import com.aldavio.configuration.ui.table.ConfigTable;
import com.aldavio.configuration.ui.tree.AbstractTreeViewer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.BlockingDialog;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * This class is responsible to provide panel for the configuration actions. It
 * holds the reference to Preferences Action for configuration actions.
 *
 *
 */
public class ConfigManagementPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * configManager - Configuration Manager reference
     */
    private IConfigManager configManager;

    /**
     * configTable - configuration table
     */
    private ConfigTable configTable;

    /**
     * navigationTree - navigation tree
     */
    private AbstractTreeViewer navigationTree;

    /**
     * configDesc - configuration description
     */
    private ConfigDescription configDesc;

    /**
     * alluserConfigs - contains the configurations of all users
     */
    private Set<Config> alluserConfigs;

    /**
     * blockingdialog is disposed when a configuration event arrives
     */
    private BlockingDialog blockingdialog;

    /**
     * preferencesButton is used to change the GUI preferences for configuration
     */
    private JButton preferencesButton;

    private JToolBar preferencesToolBar;

    /**
     * mainToolBar is used for all the configuration actions
     */
    private JToolBar mainToolBar;

    /**
     * sessionUser - the user of the current session
     */
    private String sessionUser;
    
    /**
     * Constructor containing configManager, configTable, navigationTree,
     * configDescription as parameter
     *
     * @param configManager
     * @param table
     * @param tree
     * @param configDesc
     */
    public ConfigManagementPanel(IConfigManager configManager, ConfigTable table, AbstractTreeViewer tree,
            ConfigDescription configDesc, String sessionUser) {
        // Passes null for the user configs, so the other constructor decides whether to load them
        // from the config manager.
        this(configManager, table, tree, configDesc, null, sessionUser);
    }

    /**
     * Constructor containing configManager reference, configuration table,
     * navigation tree, configuration description, all users configs as parameter
     *
     * @param configManager
     * @param table
     * @param tree
     * @param configDesc
     * @param allUserConfigs
     */
    public ConfigManagementPanel(IConfigManager configManager, ConfigTable table, AbstractTreeViewer tree,
            ConfigDescription configDesc, Set<Config> allUserConfigs, String sessionUser) {
        this.configManager = configManager;
        this.configTable = table;
        this.navigationTree = tree;
        this.configDesc = configDesc;
        alluserConfigs = allUserConfigs;
        this.sessionUser = sessionUser;
        // After this block alluserConfigs is never null. A Aldavio admin gets the result of
        // getUsers(). A failed lookup is logged and, like a non-admin, gets an empty set.
        if (alluserConfigs == null) {
            if (ConfigHelper.isAldavioAdmin()) {
                try {
                    alluserConfigs = this.configManager.getUsers();
                } catch (Exception e) {
                    Log.logException(5, e);
                    alluserConfigs = new HashSet<Config>();
                }
            } else {
                alluserConfigs = new HashSet<Config>();
            }
        }
        // init() must run before setupGUI(), because setupGUI() adds preferencesButton to the tool
        // bar and it would otherwise still be null.
        init();
        setupGUI();

    }

    /**
     * Stores the current config description
     *
     * @param desc
     */
    public void updatePanel(ConfigDescription desc) {
        // Only stores the description. The tool bar is not rebuilt until one of the addActions
        // methods is called.
        configDesc = desc;
    }

    /**
     * Method is used to initialize the preferences button
     */
    private void init() {
        // setAction() configures the button from the action, so the action's name and short
        // description take the place of the text and tooltip set here.
        preferencesButton = new JButton("Preferences");
        ButtonUtil.makeThin(preferencesButton);
        preferencesButton.setToolTipText("GUI Preferences");
        preferencesButton.setAction(new WindowsPreferencesAction(this));
    }

    /**
     * Method is used to create tool bar to hold an action for configuration
     */
    private void setupGUI() {
        setLayout(new BoxLayout(this,BoxLayout.LINE_AXIS));
        mainToolBar = new JToolBar();
        mainToolBar.setRollover(true);
        mainToolBar.add(preferencesButton);
        add(mainToolBar);
        // Listener registration comes last. If it fails, the failure is only logged, and the
        // blocking dialog is then never closed by a config event.
        addConfigListener();
    }

    /**
     * Registers the configuration listener
     */
    private void addConfigListener() {
        try {
            configManager.addConfigListener(new ConfigListener() {

                private static final long serialVersionUID = 1L;

                // Every event kind is handled the same way: whatever it is, the open blocking
                // dialog is closed.
                public void configAssigned(AssignConfigEvent assignEvent) {
                    handleConfigEvent(assignEvent);
                }

                public void configDeleted(DeleteConfigEvent deleteEvent) {
                    handleConfigEvent(deleteEvent);
                }

                public void configRenamed(RenameConfigEvent renameEvent) {
                    handleConfigEvent(renameEvent);
                }

                public void configSaved(SaveConfigEvent saveEvent) {
                    handleConfigEvent(saveEvent);
                }

                public void configUnassigned(UnassignConfigEvent unassignEvent) {
                    handleConfigEvent(unassignEvent);
                }
            });
        } catch (Exception e) {
            Log.logException(5, e);
        }
    }

    /**
     * Handler for the different configuration event to disposed the blocking dialog 
     * 
     * @param configEvent
     */
    private void handleConfigEvent(ConfigEvent configEvent) {
        // Events may arrive off the event dispatch thread, so the dialog is closed on it. Clearing
        // the field afterwards makes any later event a no-op until a new dialog is set.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (blockingdialog != null) {
                    blockingdialog.setVisible(false);
                    blockingdialog.dispose();
                    blockingdialog = null;
                }
            }
        });
    }

    /**
     * Method to add only the export all XML action
     */
    public void addActionsForRoot() {
        // When called from another thread, this re-posts itself to the event dispatch thread and
        // returns at once, so the tool bar is not yet rebuilt when the call returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addActionsForRoot();
                }
            });
            return;
        }
        // removeAll() also drops the preferences button, which is why it is added back after the
        // actions and always ends the tool bar.
        mainToolBar.removeAll();            
        Action exportAllxmlAction = new ExportAllXMLAction();    
        addActions(new Action[] { exportAllxmlAction });
        mainToolBar.add(preferencesButton);
        mainToolBar.updateUI();
    }

    /**
     * Method to add the actions on GUI
     *
     * @param actions
     */
    public void addActionsToPanel(final Action[] actions) {
        // Same thread hand-off as addActionsForRoot(). The array is final so the posted Runnable
        // can reuse it.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addActionsToPanel(actions);
                }
            });
            return;
        }
        // An empty array means nothing is selected, so the tool bar falls back to the single
        // export-all-XML action.
        if (actions.length == 0) {
            addActionsForRoot();
            return;
        }
        mainToolBar.removeAll();        
        
        for (Action action : actions) {
            // A ConfigAction that declines tool bar support is left out. Any other Action is
            // always shown.
            if (action instanceof ConfigAction) {
                ConfigAction configAction = (ConfigAction) action;
                if (! configAction.supportedInToolBar() ) {
                    continue;
                }
            }
            JButton button = getButtonFor(action);
            mainToolBar.add(button);
            // Leaves a 5-pixel horizontal gap after each button, including the last one before the
            // preferences button.
            mainToolBar.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        mainToolBar.add(preferencesButton);
        if (mainToolBar.getComponentCount() <= 0) {
            remove(mainToolBar);
        }       
        mainToolBar.updateUI();
    }

    /**
     * Creates and add buttons on tool bar
     *
     * @param actions
     */
    private void addActions(Action... actions) {
        for (Action action : actions) {
            JButton button = getButtonFor(action);
            mainToolBar.add(button);
            mainToolBar.add(Box.createRigidArea(new Dimension(5, 0)));
        }
    }

    /**
     * Return button for the selected action
     *
     * @param action
     * @return button
     */
    private JButton getButtonFor(Action action) {
        // The text is cleared so the button shows only its icon. The tooltip uses
        // SHORT_DESCRIPTION, falling back to NAME when no description is set.
        JButton button = new JButton(action);
        button.setIcon(getIconFor(action));
        button.setText(null);
        if (action.getValue(Action.SHORT_DESCRIPTION) != null) {
            button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        } else {
            button.setToolTipText((String) action.getValue(Action.NAME));
        }
        ButtonUtil.makeThin(button);
        return button;
    }

    /**
     * Return icon for the selected action
     *
     * @param action
     * @return icon
     */
    private Icon getIconFor(Action action) {
        // Starts from the action's own SMALL_ICON. For a ConfigAction whose id matches one of the
        // export or import ids, it is replaced by an icon loaded relative to ConfigUIUtil. Any
        // other id keeps the original icon.
        Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
        if (action instanceof ConfigAction) {
            ConfigAction configAction = (ConfigAction) action;
            String actionId = configAction.getActionId();
            if (actionId.equals(ConfigActionUtils.ActionId.EXPORT_ALLXML.toString())) {
                icon = IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.EXPORT_ALL_XML_CONFIG.toString());
            } else if (actionId.equals(ConfigActionUtils.ActionId.EXPORT_CSV.toString())) {
                icon = IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.EXPORT_CSV_CONFIG.toString());
            } else if (actionId.equals(ConfigActionUtils.ActionId.EXPORT.toString())) {
                icon = IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.EXPORT_XML_CONFIG.toString());
            } else if (actionId.equals(ConfigActionUtils.ActionId.IMPORT_XML.toString())) {
                icon = IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.IMPORT_XML_CONFIG.toString());
            } else if (actionId.equals(ConfigActionUtils.ActionId.IMPORT_CSV.toString())) {
                icon = IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.IMPORT_CSV_CONFIG.toString());
            }
        }
        return icon;
    }

}
