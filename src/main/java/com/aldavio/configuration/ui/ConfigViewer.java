/*
 * Swing panel that shows and edits one configuration description together with its config values.
 * The constructor fills in a default config when none is given, loads the user set from an
 * optional manager, builds an inner container and registers a listener with the shared event
 * controller. The container holds a tree viewer, an editor for the current description and an
 * action panel filtered by isValidAction; when a manager is present and the config is assignable
 * and writable, it also holds an assignment editor. updateViewer runs the registered validators
 * and then rebuilds the info panel and the container, or clears the view and reports each error on
 * failure. close unregisters the listener and closes the editors.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigDescriptionValidator;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.editor.AssignableEditor;
import com.aldavio.configuration.ui.editor.ConfigDescriptionEditor;
import com.aldavio.configuration.ui.editor.ConfigDescriptionPropertyEditor;
import com.aldavio.configuration.ui.editor.IConfigEditor;
import com.aldavio.configuration.ui.tree.AbstractTreeViewer;
import com.aldavio.configuration.ui.tree.ConfigTreeViewer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.ExceptionCollection;
import com.aldavio.library.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class ConfigViewer extends JPanel implements IConfigViewer
{
    private static final long serialVersionUID = 1L;

    /**
     * Optional; when null no users are loaded and no assignment editor is built.
     */
    private  IConfigManager configManager;
  
    protected ConfigDescription configDescription;
    protected Config config;

    private JFrame frame;

    private Collection<Action> userDefinedActions;
    
    /**
     * Created during field initialisation but only registered in setupActions and removed in
     * close; it reads configDescription and config when an event arrives, so it follows whatever
     * updateViewer last stored.
     */
    private ConfigEventController.ConfigUIListener configListener = createConfigListener();

    /**
     * Starts empty so that a missing manager or a failed lookup still hands AssignableEditor an
     * empty set rather than null.
     */
    private Set<String> allUsers = new HashSet<String>();
    
    /**
     * Read once per viewer: false builds a new ConfigDescriptionEditor on every update, true
     * reuses cached property editors from cdToEditorMap.
     */
    private boolean showPropertyPaneDescriptionEditor = ConfigHelper.usePropertyPaneEditor();
    
    private ProductInfoPanel customerInfoPanel;
    
    private ConfigDescriptionEditorContainer configDescriptionContainer;
    
    private boolean addStatusBar;

    /**
     * Used only in property-pane mode; a description seen again gets its existing editor with only
     * the config refreshed, and entries are never removed here.
     */
    private Map<ConfigDescription,IConfigEditor> cdToEditorMap = new HashMap<ConfigDescription,IConfigEditor>();
    
    public ConfigViewer (ConfigDescription configDescription,Config config,Action confirmationAction){
        this(configDescription, config, Arrays.asList(confirmationAction));
    }
    
    public ConfigViewer(ConfigDescription configDescription,Config config,Collection<Action> userDefinedActions) {
        this(configDescription, config, userDefinedActions, null);
    }
    
    public ConfigViewer(ConfigDescription configDescription,Config config,Collection<Action> userDefinedActions,IConfigManager configManager) {
        this(configDescription, config, userDefinedActions, configManager,true);
    }
    
    /**
     * Fields must be assigned before init and setupGUI, because the inner container reads
     * configDescription, config, configManager and allUsers while it is constructed. The tooltip
     * dismiss delay is set on the shared ToolTipManager, so it applies to every component in the
     * application.
     */
    public ConfigViewer(ConfigDescription configDescription,Config config,Collection<Action> userDefinedActions,IConfigManager configManager,boolean addStatusBar) {
        Util.assertNotNull(configDescription);
        this.configDescription = configDescription;
        this.config = config == null ? ConfigHelper.getDefaultConfig(null, configDescription) : config;
        this.userDefinedActions = userDefinedActions;
        this.configManager = configManager;
        this.addStatusBar = addStatusBar;
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        init();
        setupGUI();
        setupActions();
    }
    
    /**
     * A failing manager call is only logged, leaving allUsers as the empty set.
     */
    private void init() {
        try {
            if(configManager != null) {
                this.allUsers = configManager.getAllUsers();    
            }
        } catch (Exception e) {
            Log.logException(5, e);
        }
        
    }
    
    public Editor getConfigDescriptionEditor() {
        return configDescriptionContainer.getConfigDescriptionEditor();
    }
    
    public AbstractTreeViewer getTreeViewer() {
        return configDescriptionContainer.getTreeViewer();
    }
    
    public ConfigActionPanel getConfigActionPanel() {
        return configDescriptionContainer.getConfigActionPanel();
    }
    
    public Config getConfig() {
        return this.config;
    }
    
    public ConfigDescription getConfigDescription() {
        return this.configDescription;
    }

    public JPanel getViewer() {
        return this;
    }
    
    public void showInFrame(String title,boolean addMenuControls,boolean maximize) {    
        showInFrame(title, addMenuControls, maximize,null);
    }
    
    public void showInFrame(String title,boolean addMenuControls,boolean maximize,Dimension dimension) {
        // Window events are handled only here and are not passed on to JFrame's own handling, so a
        // close request goes to the controller's exit with this viewer.
        frame = new JFrame() {
            protected void processWindowEvent(WindowEvent e) {
                if(e.getID() == WindowEvent.WINDOW_CLOSING) {
                    ConfigEventController.getInstance().exit(ConfigViewer.this);
                }
            }
        };
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle(title);
        if(addMenuControls) {
            frame.setJMenuBar(getMenu());
        }
        frame.getContentPane().add(getViewer());
        frame.setIconImage(IconsFactory.getImageIcon(getClass(), ConfigConstants.ICON_NAME.FRAME_IMAGE.toString()).getImage());
        frame.pack();
        // When maximize is true the dimension argument is ignored; with neither, the packed size
        // stays.
        if(maximize) {
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else if (dimension != null){
            frame.setSize(dimension);
        }
        MultiMonitorUtilities.centerComponent(frame);
        frame.setVisible(true);
    }
    
    public JFrame getFrame() {
        return frame;
    }
    
    /**
     * Call when discarding the viewer, otherwise the shared controller keeps this listener and
     * keeps notifying it.
     */
    public void close(){
        ConfigEventController.getInstance().removeConfigListener(configListener);
        configDescriptionContainer.close();
    }
    
    public void updateViewer(ConfigDescription cd,Config config) {
        updateViewer(cd, config,true);
    }
    
    public void updateViewer(ConfigDescription cd,Config config,boolean showCustomInfoPanel) {   
        // The new description and config are stored before validation, so even after a failure the
        // viewer and its listener refer to them.
        this.configDescription = cd;
        this.config = config; 
        try{
            validateConfigDescription(cd);
            if(showCustomInfoPanel) {
                updateCustomerInfoPanel();
            }
            configDescriptionContainer.updateContainer(cd, config);
        }catch(Exception e) {
            Log.error(getClass().getName(), "updateViewer", e.getMessage());
            clearViewer();
            // Only an ExceptionCollection reaches the status bar, one line per error; for example,
            // two failing validators give two status updates, while any other exception is only
            // logged.
            if(e instanceof ExceptionCollection) {
                @SuppressWarnings("unchecked")
                ExceptionCollection exceptions = (ExceptionCollection)e;
                List<ErrorObject<Exception>> eObjs = exceptions.getExceptions();
                for(ErrorObject<Exception> eObj : eObjs) {
                	if (eObj.getObject() != null) {
                		ConfigStatusBar.getInstance().updateStatus(eObj.getObject().toString());
                	}
                }
            }
            
        }
        // Components were added or removed above, so the layout is redone here.
        getViewer().invalidate();
        getViewer().validate();
    }
    
    public void clearViewer() {
        // The field keeps pointing at the removed panel; a later updateCustomerInfoPanel simply
        // removes it again before replacing it.
        if(customerInfoPanel != null) {
            getViewer().remove(customerInfoPanel);
        }
        if(configDescriptionContainer != null){ 
            configDescriptionContainer.clearContainer();
        }
    }

    private void updateCustomerInfoPanel() {
        if(customerInfoPanel != null) {
            getViewer().remove(customerInfoPanel);
        }
        customerInfoPanel = new ProductInfoPanel(configDescription, config);
        getViewer().add(customerInfoPanel,BorderLayout.NORTH);
    }

    private boolean isValidAction(Action action) {
        
        // Override actions are kept only for global or multi-instance-global descriptions whose
        // config id is non-null, is not "GLOBAL" and contains "/". For example, id "GLOBAL" drops
        // them, while id "a/b" on a global description keeps them.
        if(isGlobalOvverideAction(action) && 
                ((!configDescription.isGlobal() && !configDescription.isMultiInstanceGlobal()) 
                 || config.getId() == null || config.getId().equals("GLOBAL")
                 || !config.getId().contains("/"))) {
            return false;
        }
        
        // The restore action needs the description's boolean custom property for
        // restore-to-default to be true; any other action always passes.
        if(isRestoreToDefaultAction(action) &&
             !configDescription.getBooleanCustomProperty(ConfigDescription.CUSTOM_PROPERTY.RESTORE_TO_DEFAULT.getKey())) {
            return false;
        }

        return true;
    }

    private boolean isRestoreToDefaultAction(Action action) {
        // Actions are recognised only by their short description, so an action without one is
        // treated as an ordinary action.
        String shortDescription = (String)action.getValue(Action.SHORT_DESCRIPTION);
        if(shortDescription != null) {
            return shortDescription.equals(ConfigDescription.CUSTOM_PROPERTY.RESTORE_TO_DEFAULT.getKey());
        }
        return false;
    }

    private boolean isGlobalOvverideAction(Action action) {
        String shortDescription = (String)action.getValue(Action.SHORT_DESCRIPTION);
        if(shortDescription != null) {
            return (shortDescription.equals("Remove user properties") ||
                    shortDescription.equals(ConfigConstants.ACTION_METHODS.overrideConfigAction.getDescription()));
        }
        return false;
    }
       
    private JMenuBar getMenu(){
        JMenuBar mainMenuBar = new JMenuBar();
        try{       
            JMenu menu = new JMenu();  
            JSeparator separator = new JSeparator(); 
            menu.setText("File");
            menu.setMnemonic('F');
            // The menu lists every user action unfiltered, unlike the action panels, which use
            // getValidActions.
            for(Action action : userDefinedActions) {   
                menu.add(action);
            }
            menu.add(separator);
            mainMenuBar.add(menu);
        }catch(Exception e){
            Log.logException(5, e);
            UIUtils.showError(e.getMessage(), this);
        }
        return mainMenuBar;
    }
        
    private void setupGUI() {
        setLayout(new BorderLayout());
        configDescriptionContainer = new ConfigDescriptionEditorContainer();
        add(configDescriptionContainer,BorderLayout.CENTER); 
        if(addStatusBar) {
            // The status bar is one shared instance; since a Swing component has a single parent,
            // adding it to another viewer moves it there.
            add(ConfigStatusBar.getInstance().getStatusBar(),BorderLayout.SOUTH);
        }
    }
    
    private void setupActions() {
        ConfigEventController.getInstance().addConfigListener(configListener);
    }
    
    private ConfigEventController.ConfigUIListener createConfigListener() {
        return new ConfigEventController.ConfigUIListenerAdapter() {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void configSaved(SaveConfigEvent saveConfigEvent) {
                // Only local saves of global or multi-instance-global descriptions refresh the
                // view, and that refresh also rebuilds the info panel.
                if((configDescription.isGlobal() || configDescription.isMultiInstanceGlobal())&& saveConfigEvent.isLocalEvent()) {
                    updateViewer(configDescription, config);
                }
            }
            
        };
    }
    
    private Collection<Action> getValidActions(){
        // LinkedHashSet keeps the callers' order and drops duplicate actions before filtering.
        Collection<Action> actions = new LinkedHashSet<Action>(userDefinedActions);
        Iterator<Action> iterator = actions.iterator(); 
        while(iterator.hasNext()) {
            Action action  = iterator.next();
            if(!isValidAction(action)) {
                iterator.remove();
            }
        }
        return actions;
    }
    
    /**
     * Every validator runs even after one fails; all failures are gathered and thrown together,
     * and an empty validator list throws nothing.
     */
    private void validateConfigDescription(ConfigDescription cd) throws Exception {
        List<IConfigDescriptionValidator> cdValidators = ConfigEventController.getInstance().getConfigDescriptionValidatorImpls();
        ExceptionCollection exceptions = new ExceptionCollection();
        for(IConfigDescriptionValidator cdValidator : cdValidators) {
            try{
               cdValidator.validate(cd);
            }catch (Exception e) {
                Log.error(getClass().getName(), "setupGUI", e.getMessage());
                exceptions.addException(new ErrorObject<Exception>(e.getMessage(), e));
            }
        }
        
        if(exceptions.hasException()) {
            throw exceptions;
        }
        
    }
    
    /**
     * Built inside the outer setupGUI, so it reads the outer fields at construction time and on
     * each update.
     */
    private class ConfigDescriptionEditorContainer extends JPanel {
        
        private static final long serialVersionUID = 1L;
        
        private JSplitPane containerSplitPane;
        private ConfigTreeViewer treeViewer;
        private IConfigEditor configDescriptionEditor;
        private JPanel configDescriptionPallete; 
        private ConfigActionPanel configActionPanel;
        private AssignableEditor assignableEditor;
        
        public ConfigDescriptionEditorContainer() {
            setupGUI();
        }
        
        public void close() {
            if(configDescriptionEditor != null) {
                configDescriptionEditor.close();
            }
            if(assignableEditor != null) {
                assignableEditor.close();
            }
            if(treeViewer != null) {
                treeViewer.close();
            }
        }
        
        public AbstractTreeViewer getTreeViewer() {
            return treeViewer;
        }
        
        public ConfigActionPanel getConfigActionPanel() {
            return configActionPanel;
        }
        
        private void setupGUI() {
            setLayout(new BorderLayout());
            configDescriptionPallete = new JPanel(new BorderLayout());
            // The selection listener reads treeViewer only when an event fires, by which time the
            // field is assigned.
            treeViewer = new ConfigTreeViewer(configDescription, config,createTreeSelectionListener());
            containerSplitPane = ConfigUIUtil.getSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            // This first action panel is replaced by the one updateContainer builds on the next
            // line.
            configActionPanel = new ConfigActionPanel(getValidActions(), configDescription, config);
            updateContainer(configDescription, config);
        }
        
        /**
         * Runs on tree selection: the current editors are closed before replacement, and, unlike
         * updateContainer, no assignment editor is shown and the split pane is not touched.
         */
        private void updateConfigDescriptionPallete(ConfigDescription configDescription,Config config) {
            close();
            configDescriptionPallete.removeAll();
            if(!showPropertyPaneDescriptionEditor) {
                configDescriptionEditor = new ConfigDescriptionEditor(configDescription, config);
            }else{
                configDescriptionEditor = cdToEditorMap.get(configDescription);
                if(configDescriptionEditor == null) {
                    configDescriptionEditor = new ConfigDescriptionPropertyEditor(configDescription, config);
                    cdToEditorMap.put(configDescription, configDescriptionEditor);
                }else {
                    ((ConfigDescriptionPropertyEditor)configDescriptionEditor).updatePropertyEditor(config);
                }
            }
            configDescriptionPallete.add(configDescriptionEditor.getEditorComponent(),BorderLayout.CENTER);
            configActionPanel = new ConfigActionPanel(getValidActions(), configDescription, config);
            configDescriptionPallete.add(configActionPanel,BorderLayout.SOUTH);
            validate();  
        }
        
        public void updateContainer(ConfigDescription cd,Config config) {
            // Clearing first detaches the palette and all children, so the components added below
            // are not duplicated.
            clearContainer();
            treeViewer.udpateTreeModel(new ConfigTreeNode(cd, config));
            if(!showPropertyPaneDescriptionEditor) {
                configDescriptionEditor = new ConfigDescriptionEditor(cd, config);
            }else{
                configDescriptionEditor = cdToEditorMap.get(cd);
                if(configDescriptionEditor == null) {
                    configDescriptionEditor = new ConfigDescriptionPropertyEditor(cd, config);
                    cdToEditorMap.put(cd, configDescriptionEditor);
                }else {
                    ((ConfigDescriptionPropertyEditor)configDescriptionEditor).updatePropertyEditor(config);
                }
            }
            // The assignment editor appears only with a manager, an assignability other than
            // UN_ASSIGNABLE and a config that is not read-only; otherwise the action panel sits
            // directly under the editor.
            if(configManager != null && !cd.getAssignability().equals(ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE) && !config.isReadOnly()) {
                configDescriptionPallete.add(configDescriptionEditor.getEditorComponent(),BorderLayout.CENTER);
                String id = config.getId();
                // A config without an id uses the last path segment of its key as the id of the
                // assignment path.
                if(id == null) {
                    id = ConfigHelper.getConfigDescriptionLastPath(config.getKey());
                }
                
                if(assignableEditor != null) {
                    assignableEditor.close();
                }
                
                // A config without an id is also passed to the assignment editor itself, unlike a
                // config that has one.
                if(config.getId() == null) {
                    assignableEditor = new AssignableEditor(configManager,new ConfigPath(config.getKey(),id),config,allUsers);
                }else {
                    assignableEditor = new AssignableEditor(configManager,new ConfigPath(config.getKey(),id),allUsers);
                }
                
                JPanel actionAndAssignmentsPanel = new JPanel();
                actionAndAssignmentsPanel.setLayout(new BorderLayout());
                actionAndAssignmentsPanel.add(assignableEditor.getEditorComponent(),BorderLayout.NORTH);
                configActionPanel = new ConfigActionPanel(getValidActions(), cd, config);
                actionAndAssignmentsPanel.add(configActionPanel,BorderLayout.SOUTH);
                configDescriptionPallete.add(actionAndAssignmentsPanel,BorderLayout.SOUTH);
            }else{
                configDescriptionPallete.add(configDescriptionEditor.getEditorComponent(),BorderLayout.CENTER);
                configActionPanel = new ConfigActionPanel(getValidActions(), cd, config);
                configDescriptionPallete.add(configActionPanel,BorderLayout.SOUTH);
            }
            containerSplitPane.setLeftComponent(treeViewer.getTreeViewer());
            containerSplitPane.setRightComponent(configDescriptionPallete);
            // The split pane with the tree is shown only when multi-instance descriptions exist;
            // otherwise the palette fills the container alone.
            boolean hasMultipleInstances = !ConfigHelper.getMultiInstanceConfigDescriptions(cd,true).isEmpty();
            if(hasMultipleInstances) {
                this.add(containerSplitPane,BorderLayout.CENTER);
            }else{
                this.add(configDescriptionPallete,BorderLayout.CENTER);
            }
            validate();
        }
        
        public void clearContainer(){
            close();
            // The palette is taken out of the split pane before it is emptied, so updateContainer
            // can attach it again.
            containerSplitPane.remove(configDescriptionPallete);
            configDescriptionPallete.removeAll();
            removeAll();
        }

        public Editor getConfigDescriptionEditor() {
            return configDescriptionEditor;
        }
        
        private TreeSelectionListener createTreeSelectionListener() {
            return new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    DefaultMutableTreeNode node = treeViewer.getSelectedNode();
                    // The selected node is null when the selection is cleared, and the palette
                    // then stays as it is.
                    if (node == null) return;   
                    ConfigTreeNode confogNode = (ConfigTreeNode)node.getUserObject();
                    updateConfigDescriptionPallete(confogNode.getConfigDescription(), confogNode.getConfig());
                }
            };
         }  
    }
    
    /**
     * Empty entry point; running it creates no viewer.
     */
    public static void main(String[] args) throws Exception {
       
    }
    
}
