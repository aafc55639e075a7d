/*
 * Builds the main configuration-management window. A management toolbar panel sits on top, and
 * below it a horizontal split puts the navigation tree on the left and a viewer pane on the right.
 * The viewer pane stacks the config table over the config viewer and has a status bar at the
 * bottom. Selecting a tree node rebuilds the toolbar actions, the menus and the right-hand views.
 * Selecting table rows maps the chosen configs back to tree nodes and shows the last one in the
 * viewer. The shared fields configDescription, prevConfigDescription, the divider locations, the
 * updateGUI flag and isLazyLoadingFirstNodeLoaded carry state between these listeners and
 * updateConfigViewer.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.action.AddMultiInstanceConfigAction;
import com.aldavio.configuration.ui.action.ConfigAction;
import com.aldavio.configuration.ui.action.ConfigActionUtils;
import com.aldavio.configuration.ui.action.ConfigGUIConfirmAction;
import com.aldavio.configuration.ui.action.OverrideConfigAction;
import com.aldavio.configuration.ui.action.RefreshAction;
import com.aldavio.configuration.ui.table.ConfigNavigationTable;
import com.aldavio.configuration.ui.tree.AbstractConfigNavigationTree;
import com.aldavio.configuration.ui.tree.AbstractTreeViewer;
import com.aldavio.configuration.ui.tree.ConfigNavigationTree;
import com.aldavio.configuration.ui.tree.IConfigTreePage;
import com.aldavio.configuration.ui.tree.LazyConfigNavigationTree;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.GenericAction;
import com.aldavio.library.ui.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.functors.InstanceofPredicate;

/**
 * Concrete configuration GUI that fills in the AbstractConfigGUI hooks: layout, viewer panel,
 * menus, viewer actions, selection listeners and the choice of navigation tree.
 */
public class ConfigGUI extends AbstractConfigGUI {

    private static final long serialVersionUID = 1L;

    /**
     * Created in setupGUI; the tree selection listener swaps its actions between root actions and
     * the actions for the selected config nodes.
     */
    protected ConfigManagementPanel managementPanel;

    /**
     * Starts true when lazy loading is off and false when it is on, and is set true the first time
     * a multi-instance description is shown. Because isPreviousConfigDescription needs it to be
     * true, the first multi-instance selection under lazy loading always refreshes the table, even
     * if its key matches the previous description.
     */
    private boolean isLazyLoadingFirstNodeLoaded = !ConfigHelper.isConfigLazyLoadingOn();

    /** The main menu bar. */
    private JMenuBar mainMenuBar;
    /** The assignment menu. */
    private JMenu assignmentMenu;
    /** The edit menu. */
    private JMenu editMenu;
    /** The import menu. */
    private JMenu importMenu;
    /** The export menu. */
    private JMenu exportMenu;

    /**
     * Instantiates a new config gui.
     * 
     * @throws Exception
     *             the exception
     */
    public ConfigGUI() throws Exception {
        // Uses the factory's shared config manager and the current user, then goes through the
        // chained constructors with GUI disposal off and no description paths.
        this(ConfigManagerFactory.getInstance().getConfigManager(), ConfigHelper.getCurrentUser());
    }

    /**
     * Instantiates a new config gui.
     * 
     * @param configManager
     *            the config manager
     * @param sessionUser
     *            the session user
     * @throws Exception
     *             the exception
     */
    public ConfigGUI(IConfigManager configManager, String sessionUser) throws Exception {
        this(configManager, sessionUser, false);
    }

    /**
     * Instantiates a new config gui.
     * 
     * @param configManager
     *            the config manager
     * @param sessionUser
     *            the session user
     * @param disposeGUIOnExit
     *            the dispose gui on exit
     * @throws Exception
     *             the exception
     */
    public ConfigGUI(IConfigManager configManager, String sessionUser, boolean disposeGUIOnExit) throws Exception {
        // Passes null description paths; what null means for startup is left to the superclass and
        // ConfigManagerStartup.
        this(configManager, sessionUser, null, disposeGUIOnExit);
    }

    /**
     * Instantiates a new config gui for the given config description paths.
     * 
     * @param configManager
     *            the config manager
     * @param sessionUser
     *            the session user
     * @param configDescriptionPaths
     *            the config description paths
     * @param disposeGUIOnExit
     *            the dispose gui on exit
     * @throws Exception
     *             the exception
     */
    public ConfigGUI(IConfigManager configManager, String sessionUser, Set<String> configDescriptionPaths, boolean disposeGUIOnExit) throws Exception {
        super(configManager, sessionUser, configDescriptionPaths, disposeGUIOnExit);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#setupGUI()
     */
    @Override
    protected void setupGUI() {

        // Reads navigationTree, viewerPane and configTable, so these fields must already be set
        // when this runs; a null navigationTree fails on getTreeViewer.
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEtchedBorder()));
        horizontalSpliter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        horizontalSpliter.setOneTouchExpandable(true);
        horizontalSpliter.setDividerSize(6);
        horizontalSpliter.setLeftComponent(navigationTree.getTreeViewer());
        horizontalSpliter.setRightComponent(viewerPane);
        // Reapplies the stored horizontalDividerLocation so the tree width carries over into a new
        // split pane.
        horizontalSpliter.setDividerLocation(horizontalDividerLocation);
        // configTable is still null here when getViewerPanel returned early for a null
        // configDescription, and the panel receives it as is.
        managementPanel = new ConfigManagementPanel(configManager, configTable, navigationTree, configDescription, sessionUser);
        // Create the top panel having Actions toolbar
        add(managementPanel, BorderLayout.NORTH);

        // Now create the navigation and content views
        add(horizontalSpliter, BorderLayout.CENTER);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#getViewerPanel()
     */
    @Override
    protected JPanel getViewerPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // The status bar comes from a shared singleton and is added before the null check, so even
        // an empty viewer panel shows it.
        panel.add(ConfigStatusBar.getInstance().getStatusBar(), BorderLayout.SOUTH);
        // With no description there is nothing to list, so viewerSplitPane, topPanel and
        // configTable are left unset and only the status bar is returned.
        if (configDescription == null) {
            return panel;
        }
        viewerSplitPane = ConfigUIUtil.getSplitPane(JSplitPane.VERTICAL_SPLIT);
        viewerSplitPane.setDividerLocation(dividerLocation);
        topPanel = new JPanel(new BorderLayout());
        ConfigCollection cc = ConfigCollectionManager.getInstance().getConfigGUICollection();
        // Collects every config in the GUI collection that shares this description's key, which
        // gives the initial rows of the table.
        Set<Config> configsForgivenCd = cc.lookupByConfigKey(configDescription.getKey());

        // Only the configs the current user is privileged for reach the table; the same
        // listSelectionListener later reacts to row selection.
        configTable = new ConfigNavigationTable(configDescription, ConfigPermissionManager.getUserPrivilegedConfigs(configsForgivenCd), listSelectionListener,
                ConfigHelper.getIColumnValueMap(configDescription), configManager);
        topPanel.add(configTable, BorderLayout.CENTER);
        // The table area stays hidden until updateConfigViewer shows it for a multi-instance,
        // non-global description.
        topPanel.setVisible(false);
        viewerSplitPane.setTopComponent(topPanel);
        viewerSplitPane.setBottomComponent(configViewer.getViewer());

        panel.add(viewerSplitPane, BorderLayout.CENTER);
        return panel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#getMenu()
     */
    @Override
    protected JMenuBar getMenu() {
        mainMenuBar = new JMenuBar();

        try {

            // The exit action calls the method named "exitFrame" on this component; the
            // preferences action also works against this component.
            GenericAction exitAction = new GenericAction(this, "exitFrame", "Exit", IconsFactory.getImageIcon(ConfigUIUtil.class,
                    ConfigConstants.ICON_NAME.EXIT.toString()), "Exit Frame", null, "Exit Frame");
            Action preferencesAction = new WindowsPreferencesAction(this);

            final JMenu filemenu = new JMenu();
            filemenu.setText("File");
            filemenu.setMnemonic('F');
            // The File menu stays empty until its first item-state change. Each change clears it
            // and adds preferences then exit, so it never holds duplicate entries.
            filemenu.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    try {
                        filemenu.removeAll();
                        filemenu.add(preferencesAction);
                        filemenu.add(exitAction);
                    } catch (Exception e1) {
                        Log.logException(5, e1);
                    }
                }
            });

            // Assignments, Edit, Import and Export are created here but not attached;
            // updateMenuItems adds only those that receive actions for the current selection.
            assignmentMenu = new JMenu("Assignments");
            assignmentMenu.setMnemonic('A');

            editMenu = new JMenu("Edit");

            importMenu = new JMenu("Import");
            importMenu.setMnemonic('I');

            exportMenu = new JMenu("Export");
            exportMenu.setMnemonic('E');

            // Only File is on the bar at first, so the bar holds just File until a config node is
            // selected.
            mainMenuBar.add(filemenu);

        } catch (Exception e) {
            Log.logException(5, e);
            UIUtils.showError(e.getMessage(), this);
        }
        return mainMenuBar;
    }

    /**
     * Clears all menu items except File menu.
     * 
     */
    private void clearMenus() {
        // A null bar means getMenu has not run. Otherwise the four selection menus are assumed to
        // exist, because getMenu creates them together with the bar.
        if (mainMenuBar == null) {
            return;
        }

        // Each menu is emptied and detached so that updateMenuItems can re-attach only the
        // non-empty ones, in a fixed order, after File.
        assignmentMenu.removeAll();
        mainMenuBar.remove(assignmentMenu);

        editMenu.removeAll();
        mainMenuBar.remove(editMenu);

        importMenu.removeAll();
        mainMenuBar.remove(importMenu);

        exportMenu.removeAll();
        mainMenuBar.remove(exportMenu);
    }

    /**
     * Updates menu Items for a selected configs.
     * 
     * @param actions
     *            the actions
     */
    private void updateMenuItems(final Action[] actions) {
        // Swing components must be changed on the event dispatch thread, so calls from other
        // threads are re-posted there and return at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems(actions);
                }
            });
            return;
        }

        // Clearing comes first, so a null or empty action array leaves only the File menu on the
        // bar.
        clearMenus();

        if (mainMenuBar == null) {
            return;
        }

        if (actions == null || actions.length == 0) {
            mainMenuBar.repaint();
            return;
        }

        boolean addAssignMenu = false;
        boolean addEditMenu = false;
        boolean addImportMenu = false;
        boolean addExportMenu = false;

        // Non-ConfigAction entries are skipped. Each ConfigAction goes into exactly one menu,
        // checked in this order: assignment, import, export, and Edit for anything else.
        for (Action action : actions) {
            if (action instanceof ConfigAction) {
                ConfigAction configAction = (ConfigAction) action;

                // Assignment menu
                if (addToAssignMenu(configAction)) {
                    assignmentMenu.add(configAction);
                    addAssignMenu = true;
                }
                // Import menu
                else if (addToImportMenu(configAction)) {
                    importMenu.add(configAction);
                    addImportMenu = true;
                }
                // Export menu
                else if (addToExportMenu(configAction)) {
                    exportMenu.add(configAction);
                    addExportMenu = true;
                }
                // Edit menu
                else {
                    editMenu.add(configAction);
                    addEditMenu = true;
                }

            }
        }

        // The menus are attached in the fixed order Assignments, Edit, Import, Export, whatever
        // the order of the actions. For example, EXPORT_CSV, ASSIGN and one other action give
        // Assignments, Edit, Export.
        if (addAssignMenu) {
            mainMenuBar.add(assignmentMenu);
        }
        if (addEditMenu) {
            mainMenuBar.add(editMenu);
        }
        if (addImportMenu) {
            mainMenuBar.add(importMenu);
        }
        if (addExportMenu) {
            mainMenuBar.add(exportMenu);
        }

        // Refreshes the bar so added and removed menus appear without waiting for another layout
        // pass.
        mainMenuBar.updateUI();
    }

    /**
     * Method returns true if the config action passed is to be added to the assign menu.
     * 
     * @param configAction
     *            Config Action
     * @return boolean
     */
    private boolean addToAssignMenu(ConfigAction configAction) {

        // Compares the action id with the string forms of ASSIGN and UNASSIGN; equals is called on
        // the id, so an action with a null id throws NullPointerException.
        if (!(configAction.getActionId().equals(ConfigActionUtils.ActionId.ASSIGN.toString()) || configAction.getActionId().equals(
                ConfigActionUtils.ActionId.UNASSIGN.toString()))) {
            return false;
        }
        return true;
    }

    /**
     * Method returns true if the config action passed is to be added to the import menu.
     * 
     * @param configAction
     *            Config Action
     * @return boolean
     */
    private boolean addToImportMenu(ConfigAction configAction) {
        // Import CSV and Import XML are movable to Import Menu
        if (!(configAction.getActionId().equals(ConfigActionUtils.ActionId.IMPORT_CSV.toString()) || configAction.getActionId().equals(
                ConfigActionUtils.ActionId.IMPORT_XML.toString()))) {
            // Only the IMPORT_CSV and IMPORT_XML ids qualify; anything else falls through to the
            // export check.
            return false;
        }
        return true;
    }

    /**
     * Method returns true if the config action passed is to be added to the export menu.
     * 
     * @param configAction
     *            Config Action
     * @return boolean
     */
    private boolean addToExportMenu(ConfigAction configAction) {
        // Export, Export CSV and Export All XML are movable to Export Menu
        if (!(configAction.getActionId().equals(ConfigActionUtils.ActionId.EXPORT.toString()) || configAction.getActionId().equals(ConfigActionUtils.ActionId.EXPORT_CSV.toString()) || configAction
                .getActionId().equals(ConfigActionUtils.ActionId.EXPORT_ALLXML.toString()))) {
            // EXPORT, EXPORT_CSV and EXPORT_ALLXML go to Export; every remaining ConfigAction ends
            // up in Edit.
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#getConfigViewerActions()
     */
    @Override
    protected List<Action> getConfigViewerActions() {
        // Returns five actions in the order confirm, add, restore, refresh, override. Most of them
        // build a fresh action object for getSelectedNode() at click time, so they always act on
        // the node selected when clicked.
        List<Action> viewerActions = new ArrayList<Action>();
        Action confirm = new AbstractAction("Confirm", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.CONFIRM.toString())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new ConfigGUIConfirmAction(getSelectedNode()).actionPerformed(e);
            }
        };
        confirm.putValue(Action.SHORT_DESCRIPTION, ConfigConstants.ACTION_METHODS.saveConfigsAction.getDescription());
        confirm.putValue("Mnemonic", Integer.valueOf('C'));

        Action restore = new AbstractAction("Restore Defaults", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.RESTORE.toString())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Restore reads the config and description the viewer shows now, not the tree
                // selection; if either is missing it logs an error and does nothing.
                Config config = configViewer.getConfig();
                ConfigDescription cd = configViewer.getConfigDescription();
                if (config == null) {
                    Log.error(getClass().getName(), "getConfigViewerActions", "Config is null");
                    return;
                }
                if (cd == null) {
                    Log.error(getClass().getName(), "getConfigViewerActions", "ConfigDescription is null");
                    return;
                }
                restoreToDefaults(cd, config);
            }
        };
        restore.putValue(Action.SHORT_DESCRIPTION, "Restore to defaults");
        restore.putValue("Mnemonic", Integer.valueOf('D'));
        // These string-keyed flags are plain action properties; the code that reads them is not in
        // this class.
        restore.putValue("ValidForMultiInstanceEditor", true);

        Action overrideAction = new AbstractAction("Override", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.OVERRIDE.toString())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new OverrideConfigAction(getSelectedNode()).actionPerformed(e);
            }
        };
        overrideAction.putValue("Mnemonic", Integer.valueOf('O'));
        overrideAction.putValue(Action.SHORT_DESCRIPTION, ConfigConstants.ACTION_METHODS.overrideConfigAction.getDescription());

        Action refreshConfig = new AbstractAction("Refresh", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.REFRESH.toString())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new RefreshAction(getSelectedNode()).actionPerformed(e);
            }
        };

        Action addConfig = new AbstractAction("Add", IconsFactory.getImageIcon(ConfigUIUtil.class, ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new AddMultiInstanceConfigAction(getSelectedNode()).actionPerformed(e);
            }
        };

        addConfig.putValue("ValidOnlyForMultiInstanceEditor", true);
        addConfig.putValue("Mnemonic", Integer.valueOf('A'));
        addConfig.putValue(Action.SHORT_DESCRIPTION, "Add a new instance");

        refreshConfig.putValue("Mnemonic", Integer.valueOf('R'));

        viewerActions.add(confirm);
        viewerActions.add(addConfig);
        viewerActions.add(restore);
        viewerActions.add(refreshConfig);
        viewerActions.add(overrideAction);

        return viewerActions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#createTreeSelectionListener()
     */
    @Override
    protected TreeSelectionListener createTreeSelectionListener() {
        // The listener drives the right-hand side: it loads children, swaps the viewer component,
        // then rebuilds toolbar and menu actions for all selected config nodes.
        return new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                // The selected paths are read before loadChildren runs, and they are used later to
                // collect every selected config node.
                TreePath[] treePaths = navigationTree.getSelectedPaths();
                // Navigation trees derived from AbstractConfigNavigationTree load a node's
                // children in response to the selection event.
                if (navigationTree instanceof AbstractConfigNavigationTree) {
                    ((AbstractConfigNavigationTree) navigationTree).loadChildren(e);
                }
                DefaultMutableTreeNode treeNode = null;
                if (treePaths == null || treePaths.length <= 0) {
                    return;
                }
                // The new lead path decides what is shown; the lead node must be a
                // DefaultMutableTreeNode, or the cast fails.
                TreePath currentPath = e.getNewLeadSelectionPath();
                if (currentPath != null) {
                    treeNode = (DefaultMutableTreeNode) currentPath.getLastPathComponent();
                }
                if (treeNode == null) {
                    return;
                }

                Object treeUserObject = treeNode.getUserObject();

                // The non-short-circuit | evaluates both type checks. A user object that is
                // neither a ConfigTreeNode nor an IConfigTreePage, such as a root or folder node,
                // gets the root toolbar actions and an empty menu set.
                if (!((InstanceofPredicate.getInstance(ConfigTreeNode.class)).evaluate(treeUserObject) | (InstanceofPredicate.getInstance(IConfigTreePage.class))
                        .evaluate(treeUserObject))) {
                    managementPanel.addActionsForRoot();
                    updateMenuItems(null);
                    return;
                }

                // The divider position is saved before the right component is removed and set
                // again after the new view is installed, so the tree width stays where the user
                // left it.
                horizontalDividerLocation = horizontalSpliter.getDividerLocation();

                Component rightComp = horizontalSpliter.getRightComponent();
                if (rightComp != null) {
                    horizontalSpliter.remove(rightComp);
                }
                // Dispatches on the user-object type; a ConfigTreeNode is checked first.
                if (InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(treeUserObject)) {
                    handleConfigTreeNode((ConfigTreeNode) treeUserObject);
                } else if ((InstanceofPredicate.getInstance(IConfigTreePage.class)).evaluate(treeUserObject)) {
                    handleConfgTreePage((IConfigTreePage) treeUserObject);
                }
                horizontalSpliter.setDividerLocation(horizontalDividerLocation);

                configTable.restoreFocusToTable();

                // Get the unique ConfigNodes based on key and path
                Set<ConfigMutableTreeNode> configNodes = new LinkedHashSet<ConfigMutableTreeNode>();
                for (TreePath path : treePaths) {
                    if (path.getLastPathComponent() instanceof ConfigMutableTreeNode) {
                        configNodes.add((ConfigMutableTreeNode) path.getLastPathComponent());
                    }
                }

                // Update the toolbar actions
                managementPanel.addActionsToPanel(ConfigActionUtils.getActionsForToolBar(configNodes.toArray(new ConfigMutableTreeNode[] {})));

                // Update menu actions
                updateMenuItems(ConfigActionUtils.getActionsForMenuBar(configNodes.toArray(new ConfigMutableTreeNode[] {})));
                // Runs after the views, toolbar and menus have been updated, with the original
                // event and the lead node's user object.
                handleCustomEvents(e, treeUserObject);
            }

        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#createListSelectionListener()
     */
    @Override
    protected ListSelectionListener createListSelectionListener() {

        return new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Intermediate events from an ongoing drag are ignored; only the final selection
                // is handled.
                if (event.getValueIsAdjusting()) {
                    return;
                }
                Set<ConfigTreeNode> selectedNodes = new LinkedHashSet<ConfigTreeNode>();
                Config conf = null;

                // Only events from this table's own selection model count, and only when row
                // selection is enabled.
                if (event.getSource() != configTable.getTable().getSelectionModel() || !configTable.getTable().getRowSelectionAllowed()) {
                    return;
                }
                Set<Config> selectedConfigs = configTable.getSelectedConfigs();
                if (selectedConfigs.isEmpty()) {
                    return;
                }
                // updateGUI guards against re-entry: selecting tree nodes and updating the viewer
                // below can raise further selection events, and those return here at once. The
                // finally block clears the flag on every path, early returns included.
                if (updateGUI) {
                    return;
                }
                updateGUI = true;
                try {
                    for (Config selectedConfig : selectedConfigs) {
                        // A tree node is built for each selected config, and only those that
                        // findTreeNode locates in the navigation tree are kept for tree selection.
                        ConfigTreeNode node = new ConfigTreeNode(configDescription, selectedConfig);
                        Object treePath = TreeUtils.findTreeNode(navigationTree.getTree(), node);
                        if (treePath != null) {
                            selectedNodes.add(node);
                        }
                    }
                    configTable.restoreFocusToTable();
                    // The viewer shows the last element of the selected set. For example, with
                    // three selected configs it shows the one at index 2 of the set's iteration
                    // order.
                    conf = (Config) selectedConfigs.toArray()[selectedConfigs.size() - 1];

                    // A config whose key differs from the current description is neither selected
                    // in the tree nor shown.
                    if (!configDescription.getKey().equals(conf.getKey())) {
                        return;
                    }

                    if (!selectedNodes.isEmpty()) {
                        navigationTree.selectTreeNodes(selectedNodes);
                    }
                    if (conf != null) {
                        updateConfigViewer(configDescription, conf);

                    }
                } finally {
                    updateGUI = false;
                }

            }
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#updateConfigViewer(com.aldavio.configuration.data.ConfigTreeNode)
     */
    @Override
    protected void updateConfigViewer(ConfigTreeNode configTreeNode) {
        // Updates the viewer first, then selects the same config in the table so the table and the
        // tree stay in step.
        updateConfigViewer(configTreeNode.getConfigDescription(), configTreeNode.getConfig());
        configTable.selectConfig(configTreeNode.getConfig());
    }

    /**
     * Checks for shouldUpdateViewer.
     * 
     * @param cd
     *            the cd
     * @param config
     *            the config
     * @return true, if successful
     */
    protected boolean shouldUpdateViewer(ConfigDescription cd, Config config) {

        // Yields true for a config that has an id, or for any non-null config of a multi-instance,
        // non-global description; a null config yields false. For example, a config without an id
        // under a global description yields false and the viewer is hidden.
        if (config != null) {
            if (config.getId() != null) {
                return true;
            }
            if (cd.hasMultipleInstances() && !cd.isGlobal()) {
                return true;
            }
        }

        return false;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#updateConfigViewer(com.aldavio.configuration.ConfigDescription, com.aldavio.configuration.Config)
     */
    @Override
    protected void updateConfigViewer(ConfigDescription cd, Config config) {

        // The previous description must be saved before the new one is stored, because
        // isPreviousConfigDescription compares the two.
        prevConfigDescription = configDescription;
        configDescription = cd;
        boolean shouldupdateViewer = shouldUpdateViewer(cd, config);

        // Special case: only execute configTable.updateTable
        // if there's no previous node selected that is the same Config Description
        if (!isPreviousConfigDescription()) {
            // Keep track if a node has already been selected from the tree
            // during lazy loading
            if (configDescription.hasMultipleInstances()) {
                // Marks that a multi-instance node has been shown, so later selections of the same
                // description skip the table rebuild.
                isLazyLoadingFirstNodeLoaded = true;
                Set<Config> filteredConfigs = null;

                // An empty selected user means no user filter, so every config with this key is
                // listed. Otherwise that user's config paths are narrowed to this description and
                // resolved, and paths with no config in the collection are skipped.
                if ("".equalsIgnoreCase(configTable.getSelectedUser())) {
                    filteredConfigs = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigKey(configDescription.getKey());
                } else {
                    try {
                        filteredConfigs = new HashSet<Config>();
                        Set<ConfigPath> configPaths = ConfigCollectionManager.getInstance().getConfigPaths(configTable.getSelectedUser());

                        configPaths = configTable.getConfigPathsByConfigDescription(configDescription, configPaths);
                        ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();
                        for (ConfigPath configPath : configPaths) {
                            Config filteredConfig = configCollection.lookupByConfigPath(configPath);
                            if (filteredConfig == null) {
                                continue;
                            }
                            filteredConfigs.add(filteredConfig);
                        }

                    } catch (Exception e) {
                        // On a failure the table still gets whatever configs were collected before
                        // the exception, possibly none.
                        Log.logException(5, e);
                    }
                }
                // The table is rebuilt from the privileged subset and told which config to select;
                // the filter panel is then set up for the new description.
                configTable.updateTable(cd, ConfigPermissionManager.getUserPrivilegedConfigs(filteredConfigs), config);
                configTable.updateFilterPanel(configDescription);
            }
        }

        horizontalDividerLocation = horizontalSpliter.getDividerLocation();

        // When the viewer is visible and the previous description had a table (multi-instance,
        // non-global), the user's current table/viewer split is remembered; otherwise the stored
        // split is put back.
        if (configViewer.getViewer().isVisible()) {
            if (prevConfigDescription.hasMultipleInstances() && !prevConfigDescription.isGlobal()) {
                dividerLocation = viewerSplitPane.getDividerLocation();
            } else {
                viewerSplitPane.setDividerLocation(dividerLocation);
            }
        }

        // This visibility can be overridden below for single-instance descriptions, which always
        // show the viewer when a config is given.
        if (shouldupdateViewer) {
            configViewer.updateViewer(cd, config);
            configViewer.getViewer().setVisible(true);
        } else {
            configViewer.getViewer().setVisible(false);
        }

        if (!configDescription.hasMultipleInstances()) {
            // A single-instance description with no config hides the table and collapses the
            // vertical split to 0, leaving the viewer hidden.
            if (config == null) {
                topPanel.setVisible(false);
                viewerSplitPane.setDividerLocation(0);
                return;
            }
            /*
             * For a non-global single instance description, prefer a non-global config from the collection over a global one.
             */

            Set<Config> singleInstanceConfigSet = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigKey(configDescription.getKey());
            // Falls back to the passed config when the collection has nothing for the key;
            // otherwise it starts from the first element of the set.
            Config singleInstanceConfig = (singleInstanceConfigSet == null || singleInstanceConfigSet.size() < 1) ? config : singleInstanceConfigSet.iterator().next();

            // For a non-global description the loop replaces a global pick with a non-global
            // config. If several exist, the last one in iteration order wins: for [global G, local
            // L1, local L2] it picks L2.
            if (!configDescription.isGlobal() && singleInstanceConfig.isGlobal() && singleInstanceConfigSet != null) {
                for (Config singleConfig : singleInstanceConfigSet) {
                    if (!singleConfig.isGlobal()) {
                        singleInstanceConfig = singleConfig;
                    }
                }
            }
            configViewer.updateViewer(cd, singleInstanceConfig);
            configViewer.getViewer().setVisible(true);
            topPanel.setVisible(false);
            // Single-instance descriptions have no table, so the table is hidden and the vertical
            // divider is pushed to the top.
            viewerSplitPane.setDividerLocation(0);
            horizontalSpliter.setDividerLocation(horizontalDividerLocation);
            return;
        }

        // For multi-instance descriptions both saved divider positions are restored, and the table
        // is shown only when the description is not global.
        viewerSplitPane.setDividerLocation(dividerLocation);
        horizontalSpliter.setDividerLocation(horizontalDividerLocation);

        if (configDescription.isGlobal()) {
            topPanel.setVisible(false);
        } else {
            topPanel.setVisible(true);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#isPreviousConfigDescription()
     */
    @Override
    protected boolean isPreviousConfigDescription() {
        // Keys are compared case-insensitively. Because && short-circuits, prevConfigDescription
        // is not read while the flag is false.
        return isLazyLoadingFirstNodeLoaded && prevConfigDescription.getKey().equalsIgnoreCase(configDescription.getKey());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#getConfigTreeViewer()
     */
    @Override
    protected AbstractTreeViewer getConfigTreeViewer() {
        // The lazy-loading setting picks the tree type; both trees get the same selection
        // listener, session user and users.
        boolean lazyLoad = ConfigHelper.isConfigLazyLoadingOn();
        if (lazyLoad) {
            return new LazyConfigNavigationTree(treeSelectionListener, sessionUser, users);
        }
        return new ConfigNavigationTree(treeSelectionListener, sessionUser, users);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.aldavio.configuration.ui.AbstractConfigGUI#startConfigManagerStartup(java.util.Set)
     */
    @Override
    protected void startConfigManagerStartup(Set<String> configDescriptionPaths) throws Exception {
        // Delegates startup to the shared ConfigManagerStartup with this GUI's config manager,
        // session user and the given paths.
        ConfigManagerStartup.getInstance().start(configManager, sessionUser, configDescriptionPaths);
    }

    @Override
    public String getExitMessage(boolean areConfigsUncommitted) {
        // Asks for confirmation only when uncommitted changes exist; otherwise a plain exit title
        // is returned.
        return areConfigsUncommitted ? "Some of the changes are uncommitted! Do you want to exit Configuration Management without saving the changes?"
                : "Exit Configuration Management";
    }

}
