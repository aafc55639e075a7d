/*
 * Builds the configuration management panel in two phases: the constructor starts a SwingWorker
 * that runs the subclass's config manager startup, loads the user list and picks the first
 * privileged config description in the background, then its done() builds the tree, actions,
 * viewer and panel on the event thread, validates stored configs and registers the generic config
 * listener. showInFrame waits for that startup before wrapping the panel in a JFrame whose close
 * goes through exitFrame. Subclasses route selections to handleConfigTreeNode or
 * handleConfgTreePage, and updateGUI keeps viewer updates from nesting.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IDefaultValueProvider;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigDescriptionCollection;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.event.GenericConfigListener;
import com.aldavio.configuration.exception.UserReportableException;
import com.aldavio.configuration.ui.editor.ConfigDescriptionPropertyEditor;
import com.aldavio.configuration.ui.table.ConfigNavigationTable;
import com.aldavio.configuration.ui.tree.AbstractTreeViewer;
import com.aldavio.configuration.ui.tree.IConfigTreePage;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.StatusListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.CellEditor;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Subclasses supply the tree viewer, viewer panel, menu, viewer actions, selection listeners and
 * the startup and viewer-update logic; this class owns the startup order, the frame and the update
 * guard.
 */
public abstract class AbstractConfigGUI extends JPanel {

    private static final long serialVersionUID = 1L;
    protected AbstractTreeViewer navigationTree;
    protected IConfigViewer configViewer;
    protected IConfigManager configManager;
    protected List<Action> viewerActions;
    private JFrame frame;
    /**
     * Re-entrancy guard: true while updateConfigViewer runs from handleConfigTreeNode or
     * restoreToDefaults, so a nested call made during that update returns early instead of
     * updating again.
     */
    protected boolean updateGUI=false;
    protected ConfigDescription configDescription;
    protected JSplitPane horizontalSpliter;
    protected JSplitPane viewerSplitPane;
    protected JPanel viewerPane;
    protected int dividerLocation = 200;
    /**
     * Reapplied to the horizontal split on every frame resize.
     */
    protected int horizontalDividerLocation = 200;
    /**
     * Field initializers run before the constructor body, so the subclass's
     * createTreeSelectionListener is called before the subclass's own fields are initialized and
     * before startup has loaded anything.
     */
    protected TreeSelectionListener treeSelectionListener = createTreeSelectionListener();
    protected JPanel topPanel;

    protected ConfigDescription prevConfigDescription;
    protected String sessionUser;
    /**
     * True makes a confirmed exit close and dispose everything; false only hides the frame.
     */
    protected boolean disposeGUIOnExit;
    
    /**
     * Filled by setUsers during startup; empty for non-admins or when the lookup fails.
     */
    protected Set<String> users;
    protected ListSelectionListener listSelectionListener = createListSelectionListener();
    protected ConfigNavigationTable configTable;
    
    private StatusListener statusListener;

    /**
     * Runs the startup sequence; showInFrame checks its state to decide whether to wait.
     */
    private SwingWorker configSwingWorker;
    
    // The following is used to decide if we can show the gui in a frame.
    // The worker state can already be SwingWorker.StateValue.DONE while done() is not complete.
    // To ensure that done() also is complete, we are using this var
    private volatile boolean startupDone = false;
    
    public AbstractConfigGUI() throws Exception {
        // Uses the factory's config manager and the current user, and disposes the GUI on exit.
        this(ConfigManagerFactory.getInstance().getConfigManager(), ConfigHelper.getCurrentUser());
    }

    public AbstractConfigGUI(IConfigManager configManager, String sessionUser) throws Exception {
        this(configManager, sessionUser, true);
    }

    public AbstractConfigGUI(IConfigManager configManager, String sessionUser, boolean disposeGUIOnExit) throws Exception {
        // Passes null paths on to startConfigManagerStartup.
        this(configManager, sessionUser, null, disposeGUIOnExit);
    }

    /**
     * Returns at once; all loading happens in the worker, so navigationTree, configViewer and
     * viewerPane stay null until its done() has run on the event dispatch thread.
     */
    public AbstractConfigGUI(IConfigManager configManager, String sessionUser, final Set<String> configDescriptionPaths, boolean disposeGUIOnExit) throws Exception {
        this.configManager = configManager;
        this.sessionUser = sessionUser;
        this.disposeGUIOnExit = disposeGUIOnExit;

        configSwingWorker = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                if (isCancelled()) {
                    return null;
                }
                startConfigManagerStartup(configDescriptionPaths);
                setUsers();
                // init later builds the first viewer from this description; if it is null,
                // createConfigViewer returns null and no viewer exists.
                configDescription = ConfigPermissionManager.getUserPrivilegedConfigDescriptions().getFirst();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // init must come first: setupActions reads the viewer it creates.
                    init();
                    setupGUI();
                    setupActions();
                    ConfigCollection cc = ConfigCollectionManager.getInstance().getConfigGUICollection();
                    validateConfigsOnStartup(cc);
                    registerGenericConfigListener();
                    startupDone = true; 
                } catch (Exception e) {
                    // The cause is examined because get() wraps failures; a
                    // UserReportableException is shown by its message alone and not logged.
                    Throwable throwable = e.getCause();
                    if (throwable != null && throwable instanceof UserReportableException) {
                        UIUtils.showError(((UserReportableException) throwable).getMessage());
                        return;
                    }
                    Log.error(getClass().getName(), "start", e);
                    UIUtils.showError(e.getMessage());
                } finally {
                	// Set in finally as well, so showInFrame's polling ends after a failed startup
                	// too.
                	startupDone = true;
                }
            }
        };

        configSwingWorker.execute();
    }

    /**
     * viewerActions must be fetched before createConfigViewer, which hands them to the new
     * ConfigViewer.
     */
    private void init() {
        navigationTree = getConfigTreeViewer();
        viewerActions = getConfigViewerActions();
        configViewer = createConfigViewer(configDescription);
        viewerPane = getViewerPanel();
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Starts the config manager for the given config description paths.
     * @param configDescriptionPaths
     * @throws Exception
     */
    protected abstract void startConfigManagerStartup(Set<String> configDescriptionPaths) throws Exception;

    protected abstract AbstractTreeViewer getConfigTreeViewer();

    /**
     * For each non-null description in the global description collection, looks up the configs
     * stored under its key in cc and passes them to the event controller for validation; a null
     * collection or a key with no configs is skipped.
     */
    private void validateConfigsOnStartup(ConfigCollection cc) {
        ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();
        if (cdCollection == null) {
            return;
        }
        Iterator<ConfigDescription> it = cdCollection.iterator();
        while (it.hasNext()) {
            ConfigDescription cd = it.next();
            if (cd != null) {
                Set<Config> configs = cc.lookupByConfigKey(cd.getKey());
                if (configs != null) {
                    ConfigEventController.getInstance().validateSaveConfigs(configs, cd);
                }
            }
        }
    }

    
    /**
     * Only admins get the full user list from the config manager; a failed lookup is logged and
     * leaves an empty set, as for non-admins, so users is not null once startup has run this.
     */
    private void setUsers() {
        if(ConfigHelper.isAldavioAdmin()) {
            try {
                users = configManager.getAllUsers();
            } catch(Exception e) {
                Log.logException(5, e);
                users = new HashSet<String>();
            }
        } else {
            users = new HashSet<String>();
        }
    }
    
    protected abstract void setupGUI();

    protected abstract JPanel getViewerPanel();

    /**
     * Asks for confirmation, warning about uncommitted configs when there are any; returns true
     * only on Yes, after either closing everything or just hiding the frame, so the window-closing
     * handler knows whether to pass the close on.
     */
    public boolean exitFrame(ActionEvent event) {
        boolean areConfigsUncommitted = ConfigHelper.areConfigsUncommitted();
        String message = getExitMessage(areConfigsUncommitted);
        int retVal = JOptionPane.showConfirmDialog(this, message, "Confirmation", JOptionPane.YES_NO_OPTION);
        
        if (retVal == JOptionPane.YES_OPTION) {
            if (disposeGUIOnExit) {
                closeGUI();
                return true;
            } else {
                frame.setVisible(false);
                return true;
            }
        } else {
            return false;
        }
    }

    public String getExitMessage(boolean areConfigsUncommitted) {
        return areConfigsUncommitted ?
            "Some of the changes are uncommitted! Do you want to exit Configuration Management without saving the changes?"
            : "Exit Config Management";
    }

    public JFrame getGUIFrame() {
        return frame;
    }
    
    public void showInFrame(String title, Dimension dimension) {
        showInFrame(title, dimension, null);
    }
    
    private SwingWorker showFramePollWorker;
    
    /**
     * If the startup worker is still running, or reports DONE while its done() has not finished, a
     * second worker polls every 500 ms until startupDone is set and then shows the frame from its
     * own done() on the event thread; otherwise the frame is shown at once.
     */
    public void showInFrame(final String title, final Dimension dimension, final StatusListener listener) {
        if (configSwingWorker != null && 
            (configSwingWorker.getState() != SwingWorker.StateValue.DONE || !startupDone)) {

            showFramePollWorker = new SwingWorker() {

                @Override
                protected Object doInBackground() throws Exception {
                    if (isCancelled()) {
                        return null;
                    }
                    // Runs on a background thread; startupDone is volatile so the value written on
                    // the event thread is seen here.
                    while (configSwingWorker.getState() != SwingWorker.StateValue.DONE || 
                           !startupDone) {
                        Thread.currentThread().sleep(500);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // Surfaces a doInBackground failure of the startup worker, so the listener
                        // gets failed instead of a frame; exceptions thrown inside the startup
                        // done() are caught there and do not reach this point.
                        configSwingWorker.get(); // rethrows exception if any
                        show(title, dimension, listener);
                    } catch (Exception e) {
                        Log.error(getClass().getName(), "showInFrame", e.getMessage());
                        if (listener != null) {
                            listener.failed(new Object(), e);
                        }
                    }
                }
            };
            showFramePollWorker.execute();
        } else {
           show(title, dimension, listener);
        }
    }
    
    public void show(String title, Dimension dimension) {
        show(title, dimension, null);
    }

    /**
     * Builds a new frame on each call and stores it in frame, which exitFrame and closeGUI use;
     * the listener is told of success before the frame becomes visible.
     */
    public void show(String title, Dimension dimension, final StatusListener listener) {
        
        // Of close events, only a confirmed close is passed on to super.processWindowEvent. A
        // cancelled close leaves the window open.
        frame = new JFrame() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void processWindowEvent(WindowEvent e) {
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    // A confirmed close reaches super.processWindowEvent; it is the statusListener
                    // field, not the listener argument, that is then told the GUI closed.
                    if (exitFrame(new ActionEvent(frame, 0, "Exit"))) {
                        super.processWindowEvent(e);
                        if (statusListener != null) {
                            statusListener.status(ConfigConstants.GUI_CLOSED);
                        }
                    }
                } else {
                    super.processWindowEvent(e);
                }
            }
        };
        
        frame.addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                // horizontalSpliter must already have been created by setupGUI, which startup runs
                // before the frame can be shown.
                horizontalSpliter.setDividerLocation(horizontalDividerLocation);
            }

        });
        
        frame.setJMenuBar(getMenu());
        // With DO_NOTHING_ON_CLOSE, passing a confirmed close to super.processWindowEvent neither
        // hides nor disposes the frame; exitFrame has already done that.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setTitle(title);
        frame.getContentPane().add(this);
        frame.setIconImage(IconsFactory.getImageIcon(getClass(), ConfigConstants.ICON_NAME.FRAME_IMAGE.toString()).getImage());
        frame.pack();
        // pack lays out the components first, then the requested size replaces the packed size.
        frame.setSize(dimension);
        
        MultiMonitorUtilities.centerComponent(frame);
        // Publishes the frame and this panel through the shared ConfigGuiComponent instance.
        ConfigGuiComponent.getInstance().setConfigGUIFrame(frame);
        ConfigGuiComponent.getInstance().setConfigGUIInstance(this);
        
        if (listener != null) {
            listener.succeeded(new Object());
        }
        
        frame.setVisible(true);
    }
    
    protected abstract JMenuBar getMenu();

    /**
     * Closes the panel's resources, disposes the frame if one was shown, and ends the JVM with
     * System.exit(0) when ConfigManagerProcess.isWebstart() reports true.
     */
    private void closeGUI() {
       
        Log.notice(AbstractConfigGUI.class.getName(), "closeGUI", "Attempting to close Config GUI");
        close();
        if(frame != null) {
            frame.dispose();
        }
        if(ConfigManagerProcess.isWebstart()) {
            System.exit(0);
        }
    }

    public void close() {
        
        Log.notice(AbstractConfigGUI.class.getName(), "close", "Closing AbstractConfigGUI");
    
        if(configViewer != null) {
            configViewer.close();
        }
        // Unlike configViewer, navigationTree is used without a null check, so close expects
        // startup to have built the tree.
        navigationTree.close();
        
        ConfigEventController.getInstance().clearValidationMap();
        ConfigStatusBar.getInstance().clearItems();
        
        unRegisterGenericConfigListener();
        
        // A failure stopping the startup is only logged, so close still completes.
        try {
            ConfigManagerStartup.getInstance().stop();
        } catch(Exception e) {
            Log.logException(5, e);
        }
        
    }

    /**
     * Builds a default config from the description, gives it the description's key as its id, and
     * wraps it with the shared viewer actions in a ConfigViewer; a null description yields null.
     */
    public ConfigViewer createConfigViewer(ConfigDescription configDsc) {
        if (configDsc == null) {
            return null;
        }
        Config defaultConfig = ConfigHelper.getDefaultConfig(null, configDsc);
        defaultConfig.setId(configDsc.getKey());
        return new ConfigViewer(configDsc, defaultConfig, viewerActions, configManager, false);
    }
    
    protected abstract List<Action> getConfigViewerActions();

    private void setupActions() {
        if(configViewer == null) {
            return;
        }
        // The viewer starts hidden; nothing happens when no viewer was created.
        configViewer.getViewer().setVisible(false);

    }

    protected abstract TreeSelectionListener createTreeSelectionListener();
    protected abstract ListSelectionListener createListSelectionListener();
    
    /**
     * The status bar and viewer panel are attached to the split on every call, even when an update
     * is already running and the viewer update itself is skipped.
     */
    protected void handleConfigTreeNode(ConfigTreeNode configNode) {
        viewerPane.add(ConfigStatusBar.getInstance().getStatusBar(), BorderLayout.SOUTH);
        horizontalSpliter.setRightComponent(viewerPane);
        if (updateGUI) {
            return;
        }

        updateGUI = true;
        try {
            updateConfigViewer(configNode);
        } finally {
            updateGUI = false;
        }
    }

    /**
     * Wraps the page's component and the shared status bar in a new panel each time, replacing
     * whatever was on the right of the split.
     */
    protected void handleConfgTreePage(IConfigTreePage treePage) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(treePage.getComponent(), BorderLayout.CENTER);
        panel.add(ConfigStatusBar.getInstance().getStatusBar(), BorderLayout.SOUTH);
        horizontalSpliter.setRightComponent(panel);
    }

    protected void updateConfigViewer(ConfigTreeNode configNode) {
        updateConfigViewer(configNode.getConfigDescription(), configNode.getConfig());
    }
    
    protected abstract void updateConfigViewer(ConfigDescription configDsc, Config config);

    protected boolean isPreviousConfigDescription() {
        // Compares keys ignoring case; both prevConfigDescription and configDescription must be
        // set.
        return prevConfigDescription.getKey().equalsIgnoreCase(configDescription.getKey());
    }
    
    /**
     * Takes the default config from the description's value provider when it has one, otherwise
     * from ConfigHelper; a provider returning null aborts, and a provider error is shown and
     * logged before returning. Then the viewer is refreshed unless an update is already running.
     */
    protected void restoreToDefaults(ConfigDescription cd, Config config) {
        Config defaultConfig = null;
        if (cd.hasDefaultValueProvider()) {
            try {
                IDefaultValueProvider valueProvider = cd.getDefaultConfigProviderImpl();
                // A description that claims a provider but returns none falls through to the
                // ConfigHelper default below.
                if (valueProvider != null) {
                    defaultConfig = valueProvider.getDefaultConfig();
                    if (defaultConfig == null) {
                        return;
                    }
                }
            } catch (Exception e) {
                UIUtils.showError(e.getMessage(), SwingUtilities.getWindowAncestor(configViewer.getViewer()));
                Log.logException(5, e);
                return;
            }
        }

        if (defaultConfig == null) {
            defaultConfig = ConfigHelper.getDefaultConfig(config, cd);
            // Only on the ConfigHelper path is the child keyed by the description's own key
            // removed from config before merging.
            config.removeChild(cd.getKey());
        }

        if (defaultConfig != null) {
            // Each child of config whose key matches a default child is replaced in place at the
            // same index, so child order is kept and children with no default stay as they are.
            for (Config defaultChild : defaultConfig.getChildren()) {
                Config child = config.getChild(defaultChild.getKey());
                if (child != null) {
                    int index = config.getChildren().indexOf(child);
                    if (index > -1) {
                        config.setChild(index, defaultChild);
                    }
                }
            }
        }
        if (updateGUI) {
            return;
        }
        updateGUI = true;
        try {
            updateConfigViewer(cd, config);
        } finally {
            updateGUI = false;
        }
    }

    protected ConfigMutableTreeNode getSelectedNode() {
        // Uses the last of the selected paths and returns its leaf node; at least one path must be
        // selected.
        TreePath[] paths = navigationTree.getSelectedPaths();
        TreePath lastSelectedPath = paths[paths.length - 1];
        return (ConfigMutableTreeNode)lastSelectedPath.getLastPathComponent();
    }

    public AbstractTreeViewer getConfigNavigationTree() {
        return navigationTree;
    }

    public IConfigViewer getConfigViewer() {
        return configViewer;
    }

    /**
     * Acts only on a custom tree event for a ConfigTreeNode that names a child property: selects
     * that property in the viewer's property editor and, when the property is configured to
     * display as a dialog, opens its custom editor in a dialog titled with its display name over
     * the GUI frame. Failures are logged, not shown.
     */
    protected void handleCustomEvents(TreeSelectionEvent treeSelectionEvent, Object nodeSelected) {
        if (!(treeSelectionEvent instanceof AbstractTreeViewer.CustomTreeSelectionEvent)) {
            return;
        }

        if (!(nodeSelected instanceof ConfigTreeNode)) {
            return;
        }

        AbstractTreeViewer.CustomTreeSelectionEvent customTreeSelectionEvent = (AbstractTreeViewer.CustomTreeSelectionEvent) treeSelectionEvent;
        ConfigTreeNode configTreeNode = (ConfigTreeNode) nodeSelected;

        String propertyName = customTreeSelectionEvent.getNavigateToChild();
        if (propertyName != null) {
            Editor configDescriptionEditor = getConfigViewer().getConfigDescriptionEditor();
            if (configDescriptionEditor instanceof ConfigDescriptionPropertyEditor) {
                ConfigDescriptionPropertyEditor propertyEditor = (ConfigDescriptionPropertyEditor) configDescriptionEditor;
                propertyEditor.setPropertySelection(propertyName);

                try {
                    ConfigDescription configDesc = configTreeNode.getConfigDescription();
                    ConfigDescription propConfigDesc = configDesc.getChild(propertyName);

                    if (propConfigDesc != null) {
                        ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS displayOption = ConfigEditorFactory.getDisplayOption(propConfigDesc);
                        if (ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG.equals(displayOption)) {
                            CellEditor editor = propertyEditor.getEditor(propertyName);
                            // The editor component is built against the selected node's config, so
                            // changes made in the dialog act on that config.
                            Component component = ConfigUIUtil.getCustomEditorComponent(editor, configDesc,propertyName,
                                                                                        configTreeNode.getConfig(),
                                                                                        null, false);
                            ConfigUIUtil.showInDialog(
                                ConfigNodeUtil.getConfigNodeProperty
                                (propConfigDesc, ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME),
                                component, getGUIFrame());

                        }

                    } else {
                        Log.error("ConfigGUI", "valueChanged", "Property config description is null. Cannot launch the editor" );
                    }
                } catch (Exception e) {
                    Log.error(getClass().getName(), "handleCustomTreeSelectionEvent", "Exception occurred while handling custom linked tree selections : " + e.getMessage());
                }
            }
        }
    }
    
    private void registerGenericConfigListener() {
        // Registered at the end of a successful startup and unregistered in close.
        GenericConfigListener.getInstance().register();
    }

    private void unRegisterGenericConfigListener() {
        GenericConfigListener.getInstance().unRegister();
    }
}
