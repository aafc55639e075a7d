/*
 * Shows a Config and its ConfigDescription as a Swing tree whose nodes hold ConfigTreeNode
 * objects, and offers right-click menus with custom actions and adding child instances. The
 * constructor fills in a default config when none is given, builds the model recursively through
 * createTreeNode, lays out the panel in setupGUI, and then registers with the
 * ConfigEventController singleton and the tree. Controller events (add, save, validation failure,
 * delete, rename) are routed to the handle methods or to reloadTree. The mouse listener keeps the
 * clicked row selected, trims multi-selections relative to the lead path, and shows the popup
 * built for the selected node. removeListeners must be called when the viewer is discarded, so
 * that the controller stops calling it.
 */
package com.aldavio.configuration.ui.tree;

import com.indigo.utils.Log;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.tree.QuickTreeFilterField;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IAddNodeValueProvider;
import com.aldavio.configuration.IConfigAction;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.editor.AddNodeEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;
import com.aldavio.configuration.util.GenericAction;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.tree.TreeExpandCollapsePanel;
import com.aldavio.library.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.collections.functors.InstanceofPredicate;

/**
 * Tree view over one configuration; the base class supplies the shared tree, tree model, selection
 * helpers and reload.
 */
public class ConfigTreeViewer extends AbstractTreeViewer {
    private static final long serialVersionUID = 1L;

    /**
     * Replaced together with config by udpateTreeModel when a different root node is shown.
     */
    private ConfigDescription configDescription;
    private Config config;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private TreeSelectionListener treeSelectionListener = null;
    /**
     * Created once during field initialization, before the constructor body, so addListeners and
     * removeListeners register and unregister the same instance.
     */
    private ConfigEventController.ConfigUIListener configListener = createConfigListener();

    public ConfigTreeViewer(ConfigDescription configDescription, Config config) {
        this(configDescription, config, null);
    }


    /**
     * Constructs a ConfigTreeViewer.
     * 
     * @param configDescription the config description to render.
     * @param config the config to render.
     * @param treeSelectionListener a tree selection listener is to be set if the client wants to capture selection events on the tree.
     */
    public ConfigTreeViewer(ConfigDescription configDescription, Config config, TreeSelectionListener treeSelectionListener) {
        // A description is required because both the default config and the tree nodes are derived
        // from it; a null config is replaced by ConfigHelper's default.
        Util.assertNotNull(configDescription, "ConfigDescription Cannot be null");
        this.configDescription = configDescription;
        this.config = (config == null) ? ConfigHelper.getDefaultConfig(null, configDescription): config;
        this.treeSelectionListener = treeSelectionListener;
        // setupGUI must run first, because addListeners attaches the selection listener to the
        // tree that setupGUI creates.
        setupGUI();
        addListeners();
    }

    @Override
    public JTree getTree() {
        return tree;
    }

    @Override
    public DefaultTreeModel getTreeModel() {
        return treeModel;
    }


    /**
     * Passed as the persist flag to ConfigEventController.addConfig when a node is added from this
     * viewer.
     */
    public boolean shouldPersistConfig() {
        return false;
    }

    /**
     * Because this returns false, setupGUI adds only the tree panel; the filter field is still
     * built, because it supplies the tree's model.
     */
    @Override
    protected boolean shouldSupportTreeFilter() {
        return false;
    }

    /**
     * Custom action items come first, and each item's action command is the method name, which
     * customConfigAction later reads back. The add item appears only when the description allows
     * multiple instances and has at least one multi-instance child description. On an exception
     * the error is shown and logged, and the menu is returned with the items added up to that
     * point.
     */
    public JPopupMenu createPopUpMenu(ConfigTreeNode configNode) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem mi = null;
        Collection<ConfigDescription> multipleInstanceCd = ConfigHelper.getMultiInstanceConfigDescriptions(configNode.getConfigDescription()).values();
        try {
            if (configNode.getConfigDescription().hasCustomActions()) {
                for (String methodName : configNode.getConfigDescription().getCustomActionNames()) {
                    GenericAction action = ConfigUIUtil.getCustomConfigAction(this, methodName);
                    mi = new JMenuItem(action);
                    mi.setActionCommand(methodName);
                    popup.add(mi);
                }
            }

            // This early return also skips the opacity and lightweight settings below.
            if(!configNode.getConfigDescription().hasMultipleInstances()) return popup;
            if (!multipleInstanceCd.isEmpty()) {
                mi = new JMenuItem(ConfigUIUtil.getAddNodeAction(this));
                popup.add(mi);
            }

            popup.setOpaque(true);
            popup.setLightWeightPopupEnabled(true);
        } catch (Exception e) {
            UIUtils.showError(e.getMessage(), getTreeViewer());
            Log.logException(5, e);
        }
        return popup;
    }


    public void createTree() {
        // A null parent makes createTreeNode return the root of a new hierarchy. The JTree is
        // created without this model; setupGUI later sets the filter field's display model on it.
        treeModel = new DefaultTreeModel(createTreeNode(null, config, configDescription));
        tree = new JTree();
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(createTreeCellRenderer());
        tree.setShowsRootHandles(true);
    }


    public void close() {
    }

    /**
     * Undoes addListeners in the same order: base class first, then the controller, then the tree.
     */
    public void removeListeners() {
        super.removeListeners();
        ConfigEventController.getInstance().removeConfigListener(configListener);
        tree.removeTreeSelectionListener(treeSelectionListener);
    }

    public void addListeners() {
        super.addListeners();
        ConfigEventController.getInstance().addConfigListener(configListener);
        tree.addTreeSelectionListener(treeSelectionListener);
    }

    /**
     * Anything that is not a ConfigTreeNode, including null, is ignored. Otherwise the node's
     * config and description become the viewer's own, and the whole tree is rebuilt from them.
     */
    public void udpateTreeModel(Object obj) {
        if(!InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(obj)) return;
        ConfigTreeNode treeNode = (ConfigTreeNode) obj; 
        config = treeNode.getConfig();
        configDescription = treeNode.getConfigDescription();
        treeModel.setRoot(createTreeNode(null, config, configDescription));
        this.getTree().updateUI();
    }

    /**
     * Asks the user for a name and one of the parent's multi-instance child keys, maps the chosen
     * key back to its description, and asks the controller to add the config. The tree itself is
     * updated only when the resulting local add event reaches configAdded.
     */
    public void addConfigAction(ActionEvent event) {
        DefaultMutableTreeNode parentTreeNode = getSelectedNode();
        final ConfigTreeNode parentConfigNode = (ConfigTreeNode) parentTreeNode.getUserObject(); 
        try {
            if(parentConfigNode == null) throw new Exception("No Node Selected");
            Set<String> children = ConfigHelper.getMultiInstanceConfigDescriptions(parentConfigNode.getConfigDescription()).keySet();
            // With no multi-instance children there is nothing to offer, so no dialog is shown.
            if (children.isEmpty()) return; 
            final Object[] raObject = children.toArray(); 
            IAddNodeValueProvider valueProvider = new IAddNodeValueProvider() {
                public List<?> getValues() {
                    return Arrays.asList(raObject);
                }
                public String getName() {
                    return "default node name";
                }
            };

            AddNodeEditor addNodeEditor = new AddNodeEditor(valueProvider);
            int retVal = JOptionPane.showConfirmDialog(null, addNodeEditor.getEditorComponent(), "New Config", JOptionPane.OK_CANCEL_OPTION);

            // Cancel or closing the dialog leaves the configuration unchanged.
            if(retVal != JOptionPane.OK_OPTION) return;

            AddNodeEditor.EditorInfo info = (AddNodeEditor.EditorInfo) addNodeEditor.get();
            String newNodeName = info.getValue();
            // Yields null when no multi-instance child has the chosen key.
            ConfigDescription selectedCd = getSelectedConfigDescription(parentConfigNode.getConfigDescription(), info.getSelectedValue());
            ConfigEventController.getInstance().addConfig(newNodeName, parentConfigNode.getConfig(), selectedCd, shouldPersistConfig());
        } catch(Exception e) {
            Log.logException(5, e);
            UIUtils.showError(e.getMessage(), getTreeViewer());
        }
    }

    public void deleteConfigAction(ActionEvent event) {
    }

    /**
     * Add and delete events are applied only when they are local. Save and validation failure
     * reload the whole tree, and a rename first patches the selected node and then reloads.
     */
    protected ConfigEventController.ConfigUIListener createConfigListener() {
        return new ConfigEventController.ConfigUIListenerAdapter() {
            private static final long serialVersionUID = 1L;

            public void configAdded(AddConfigEvent addConfigEvent) {
                if (!addConfigEvent.isLocalEvent()) return;
                handleConfigAdded(addConfigEvent.getParentConfig(), addConfigEvent.getNewConfig(), addConfigEvent.getConfigDescription(), true);
            }

            public void configSaved(SaveConfigEvent saveConfigEvent) {
                reloadTree();
            }

            public void configValidationFailed(ConfigEvent configEvent) {
                reloadTree();
            }

            public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
                if (!deleteConfigEvent.isLocalEvent()) return;
                try {
                    // A failure while deleting is logged and shown to the user instead of being
                    // passed back to the controller.
                    handleConfigDeleted(deleteConfigEvent.getConfigs());
                } catch(Exception e) {
                    Log.logException(5, e);
                    UIUtils.showError(e.getMessage(), getTreeViewer());
                }
            }

            public void configRenamed(RenameConfigEvent renameConfigEvent) {
                handleConfigRenamed(renameConfigEvent.getOldPath(), renameConfigEvent.getNewPath());
                reloadTree();
            }
        };
    }

    /**
     * Only the currently selected node is checked. Its config's id is replaced only if it equals
     * the old instance name, so a rename of some other config changes nothing here and relies on
     * the reload that follows.
     */
    protected void handleConfigRenamed(ConfigPath oldPath, ConfigPath newConfigPath) {
        DefaultMutableTreeNode selectedNode = getSelectedNode();
        if(selectedNode == null) return;
        ConfigTreeNode treeNode = (ConfigTreeNode) selectedNode.getUserObject();
        if(treeNode == null) return;
        Config config = treeNode.getConfig();
        if(config.getId().equals(oldPath.getInstanceName())) {
            config.setId(newConfigPath.getInstanceName());
            Log.info(getClass().getName(), "handleConfigRenamed", "Rename on Tree Successfull, " + oldPath + " -> " + newConfigPath);
        }
    }

    /**
     * The tree must exist before the filter field is wired, and the tree's model is set from the
     * field before field.setTree links the two. expandAll runs last, so every node starts
     * expanded.
     */
    private void setupGUI() {
        setLayout(new BorderLayout(6, 6));
        createTree();
        QuickTreeFilterField field = createQuickFilteredField();
        JPanel treePanel = new JPanel(new BorderLayout(2, 2));
        treePanel.setBorder(BorderFactory.createCompoundBorder(new JideTitledBorder(new PartialEtchedBorder(1, 1), "", 4, 1), BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        tree.setModel(field.getDisplayTreeModel());
        field.setTree(tree);
        treePanel.add(new JideScrollPane(tree), BorderLayout.CENTER);
        SearchableUtils.installSearchable(tree);
        JPanel filterPanel = new JPanel(new BorderLayout());
        filterPanel.add(field, BorderLayout.CENTER);
        filterPanel.add(new TreeExpandCollapsePanel(tree, true), BorderLayout.WEST);
        // The filter panel, with its expand and collapse controls, is built in both branches but
        // placed only when filtering is supported.
        if(shouldSupportTreeFilter()) {
            add(filterPanel, BorderLayout.NORTH);
            add(treePanel, BorderLayout.CENTER);
        } else {
            add(treePanel, BorderLayout.CENTER);
        }
        expandAll();
    }

    /**
     * Wraps each config in a ConfigTreeNode, appends it under currentNode when one is given, and
     * recurses using the child description found by the child's key. A child config without
     * children of its own gets no node: for a root with children X (which has children) and Y
     * (which has none), the tree holds the root and X's subtree only.
     */
    private TreeNode createTreeNode(DefaultMutableTreeNode currentNode, Config config, ConfigDescription configDescription) {
        ConfigTreeNode treeNode = new ConfigTreeNode(configDescription, config, shouldAddChildren(configDescription));
        DefaultMutableTreeNode currConfigNode = new DefaultMutableTreeNode(treeNode);
        if(currentNode != null) currentNode.add(currConfigNode);
        // A null config still yields a node, but one without children.
        if(config == null) return currConfigNode;
        for (int i = 0; i < config.getChildCount();i++) {
            Config thisConfig = config.getChild(i);
            if (thisConfig.getChildren() == null || !thisConfig.hasChildren()) continue;  
            createTreeNode(currConfigNode, thisConfig, configDescription.getChild(thisConfig.getKey()));
        }
        return currConfigNode;
    }

    /**
     * True when the description has at least one multi-instance child description; stored on each
     * ConfigTreeNode as its add-children flag.
     */
    private boolean shouldAddChildren(ConfigDescription configDsc) {
        Collection<ConfigDescription> multipleInstanceCd = ConfigHelper.getMultiInstanceConfigDescriptions(configDsc).values();
        return !multipleInstanceCd.isEmpty();
    }

    /**
     * Linear search by key among the parent's multi-instance child descriptions; returns null when
     * none matches, and key must not be null.
     */
    private ConfigDescription getSelectedConfigDescription(ConfigDescription parentConfigDescription, String key) {
        Collection<ConfigDescription> multipleInstanceCd = ConfigHelper.getMultiInstanceConfigDescriptions(parentConfigDescription).values();
        for(ConfigDescription cd : multipleInstanceCd) {
            if(key.equals(cd.getKey())) return cd;
        }
        return null;
    }

    /**
     * The action command is the method name set in createPopUpMenu; the matching IConfigAction
     * gets the event and the selected node's config, with null as the third argument. A missing
     * selection or an unknown action is logged and shown as an error.
     */
    public void customConfigAction(ActionEvent event) {
        try {
            DefaultMutableTreeNode selectedNode = getSelectedNode();
            if(selectedNode == null) throw new Exception("No node selected");
            ConfigTreeNode selectedNavigationNode = (ConfigTreeNode) selectedNode.getUserObject();
            IConfigAction action = selectedNavigationNode.getConfigDescription().getCustomAction(event.getActionCommand());
            if (action == null) throw new Exception("Could not find Custom Action with name : " + event.getActionCommand());
            action.actionPerformed(event, selectedNavigationNode.getConfig(), null);
        } catch (Exception e) {
            Log.error(getClass().getName(), "customConfigAction", e);
            UIUtils.showError(e.getMessage(), this);
        }
    }

    /**
     * Acts on mouse release. A popup trigger or a right click keeps the clicked row selected and
     * opens a menu; any other click only trims the selection.
     */
    protected MouseListener createMouseListener() {
        return new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) { // X11 flags the trigger on press only
                    // A right click outside any row opens no menu.
                    if(SwingUtilities.isRightMouseButton(e) && !selectCurrentRow(e)) return;
                    TreePath[] paths = getSelectedPaths();
                    // With several paths selected, a single menu is built without a node.
                    if (paths.length > 1) {
                        JPopupMenu popupMenu = createPopUpMenu(null);
                        if (popupMenu != null)
                            popupMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
                        return;
                    }
                    Object selectedObject = getSelectedNode().getUserObject();
                    // Rows whose user object is not a ConfigTreeNode open no menu.
                    if(!InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(selectedObject)) return;
                    ConfigTreeNode configNode = (ConfigTreeNode) selectedObject; 
                    if (configNode == null) {
                        getTree().clearSelection();
                        return;
                    }
                    JPopupMenu popupMenu = createPopUpMenu(configNode);
                    if (popupMenu == null)
                        return;
                    popupMenu.show((JComponent) e.getSource(), e.getX(), e.getY());
                } else {
                    if(!selectCurrentRow(e)) return;
                }
            }


            // Returns false only when the click is outside any row; otherwise it trims the
            // selection around the lead path and returns true. A selection of zero or one path is
            // left unchanged.
            private boolean selectCurrentRow(MouseEvent e) {
                TreePath[] paths =  getSelectedPaths();
                int row = getTree().getRowForLocation(e.getX(), e.getY());
                if (row == -1) return false;
                if(paths == null) return true;
                if (paths.length == 1) return true;
                TreePath currentPath = getTree().getLeadSelectionPath();
                DefaultMutableTreeNode currentTreeNode = (DefaultMutableTreeNode) currentPath.getLastPathComponent();
                // When the base class rejects the lead path for export, it is dropped, unless
                // exactly two paths are selected.
                if(!isSelectableForExport(currentTreeNode, paths)) {
                    if (paths.length != 2) getTree().removeSelectionPath(currentPath);
                    return true;
                }
                if(!InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(currentTreeNode.getUserObject())) return true;
                ConfigTreeNode currentNode = (ConfigTreeNode) currentTreeNode.getUserObject();
                // For an add-children lead node, any selected node without a config that is a
                // proper ancestor of the lead is deselected, and so is any selected node with a
                // config that is a proper descendant of the lead.
                if(currentNode.isAddChildren()) {
                    List<Config> currentNodeChildren = currentNode.getConfig().getChildren();
                    // A lead node whose config has no children needs no trimming.
                    if (currentNodeChildren.isEmpty()) return true;
                    for (int i = 0; i < paths.length; i++) {
                        DefaultMutableTreeNode localtreeNode = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
                        ConfigTreeNode localnode = (ConfigTreeNode) localtreeNode.getUserObject();
                        if(localnode.getConfig() == null) {
                            TreePath localNodePath = new TreePath(localtreeNode.getPath());
                            TreePath currentParentPath = new TreePath(currentTreeNode.getPath());
                            if (localNodePath.isDescendant(currentParentPath) && !localNodePath.equals(currentParentPath)){
                                getTree().removeSelectionPath(localNodePath);
                            }
                        } else {   
                            TreePath localNodePath = new TreePath(localtreeNode.getPath());
                            TreePath currentParentPath = new TreePath(currentTreeNode.getPath());
                            if (currentParentPath.isDescendant(localNodePath) && !localNodePath.equals(currentParentPath)){
                                getTree().removeSelectionPath(localNodePath);
                            }
                        }
                    }
                } else {
                    // For a lead node with a config, the first selected path that is the lead's
                    // parent or one of its ancestors is removed, and the loop stops. Example:
                    // selection root, A, A/B in that order with lead A/B: root is an ancestor of
                    // A, so only root is dropped.
                    if(currentNode.getConfig() != null) {
                        for (int i = 0; i < paths.length; i++) {
                            DefaultMutableTreeNode localtreeNode = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
                            TreeNode[] nodeArray = ((DefaultMutableTreeNode)currentTreeNode.getParent()).getPath();
                            TreePath currentParentPath = new TreePath(nodeArray);  
                            TreePath localNodePath = new TreePath(localtreeNode.getPath());
                            if (localNodePath.isDescendant(currentParentPath)){  
                                getTree().removeSelectionPath(localNodePath);
                                return true;
                            }
                        }
                        return true;
                    }
                    // handled case when combination of Add Node and non Add nodes in selected
                    for (int i = 0; i < paths.length; i++) {
                        DefaultMutableTreeNode localtreeNode = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
                        TreePath localNodePath = new TreePath(localtreeNode.getPath());
                        TreePath currentParentPath = new TreePath(currentTreeNode.getPath());
                        if (currentParentPath.isDescendant(localNodePath) && !localNodePath.equals(currentParentPath)){
                            getTree().removeSelectionPath(localNodePath);
                        }
                    }
                }
               return true;
            }
        };
    }
}
