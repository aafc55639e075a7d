/*
 * Builds and runs a dialog for removing user or group overrides: the leaf config descriptions
 * under one description are grouped by category into a check-box tree, and checked properties are
 * removed from the user config when the dialog is confirmed. The constructor runs init, which
 * builds the category map, and then setUpGUI and setUpActions, but only if that map is non-empty.
 * setUpGUI builds the tree model before the tree and then swaps in a filtered display model. A
 * selection listener keeps selectedCds and the summary text area in step with the checked paths,
 * and the Un-Override action reads selectedCds. Callers may preselect rows with setSelectedPath
 * and then call showInDialog.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.tree.FilterableCheckBoxTreeSelectionModel;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.tree.AutoExpandQuickTreeFilterField;
import com.aldavio.library.ui.tree.TreeExpandCollapsePanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * The dialog's state is shared between the tree listener, the button actions and setSelectedPath,
 * so every step reads the fields set during construction.
 */
public class DeleteMultiplePropertyGUI {
    private ConfigDescription configDescription;
    private List<ConfigDescription> childCDs;
    private JButton okButton;
    private JButton cancelButton;
    private JDialog userPropertiesDialog;
    private JPanel mainPanel;
    private Config userConfig;
    /**
     * Maps each category display name to a list of GlobalPropertyNode values, in the order the
     * categories were first seen.
     */
    private MultiValueMap propertiesMap;
    /**
     * Cleared when there is nothing to un-override or building the GUI throws; showInDialog then
     * does nothing.
     */
    private boolean initializedSuccessfully = true;
    private TreeModel treeModel;
    private CheckBoxTree propertyListTree;
    /**
     * Rebuilt from scratch on every check-box change; it is a set, so a property reached through
     * both the root and its category is held once.
     */
    private Set<ConfigDescription> selectedCds = new HashSet<ConfigDescription>();
    private JTextArea selectedItemsTextArea;
    private Container parentComponent;
    private PropertyTable pTable;
    /**
     * Replaced by "Group Properties" in init when the user config id contains "/Groups/".
     */
    private String title = "Un-Override Properties";
    
    public DeleteMultiplePropertyGUI(ConfigDescription configDescription, Container parentComponent, Config userConfig, PropertyTable pTable) {
        this.configDescription = configDescription;
        this.userConfig = userConfig;
        this.parentComponent = parentComponent;
        this.pTable = pTable;
        // pTable must be assigned before init, because getCategorizedMap looks up each key in its
        // model.
        init();
        if (initializedSuccessfully) {
            try {
                setUpGUI();
                setUpActions();
            } catch (Exception e) {
                // If setUpGUI fails before the dialog is created, the owner passed here is null.
                JOptionPane.showMessageDialog(userPropertiesDialog, e.getMessage(), "Cannot Un-Override", JOptionPane.INFORMATION_MESSAGE);
                initializedSuccessfully = false;
            }
        }
    }
    
    private void init() {
        childCDs = ConfigHelper.getLeafConfigDescriptions(configDescription);
        propertiesMap = getCategorizedMap(childCDs);
        if (propertiesMap == null || propertiesMap.isEmpty()) {
            // The dialog has not been built yet, so this message is shown without that owner.
            JOptionPane.showMessageDialog(userPropertiesDialog, "No more properties available to un-override");
            initializedSuccessfully = false;
        } else {
            if (userConfig != null) {
                String id = userConfig.getId();
                if (id != null && id.contains("/Groups/")) {
                    title = "Group Properties";
                }
            }
        }
    }
    
    private MultiValueMap getCategorizedMap(List<ConfigDescription> childCDs) {
        // Each key gets a LinkedList of values and the LinkedHashMap keeps the categories in
        // insertion order, which fixes the order of the category nodes in the tree.
        MultiValueMap map = MultiValueMap.decorate(new LinkedHashMap(), LinkedList.class);
        
        for (ConfigDescription cd : childCDs) 
        {
            // Descriptions that cannot be overridden are left out of the tree completely.
            if(cd.isOverridable() == false)
            {
            	continue; 
            }
            com.jidesoft.grid.Property property = pTable.getPropertyTableModel().getProperty(cd.getKey());
            // Only properties that the property table actually shows can be offered for
            // un-overriding.
            if(property != null)
            {
            map.put(ConfigNodeUtil.getConfigNodeCategoryProperty(cd,cd.getCategory(),ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME), new GlobalPropertyNode(ConfigNodeUtil.getDisplayName(cd), cd));
        } 
        }
        return map;
    }
    
    private void setUpGUI() throws Exception {
        userPropertiesDialog = new JDialog(JideSwingUtilities.getFrame(parentComponent));
        userPropertiesDialog.setTitle(title);
        userPropertiesDialog.setLayout(new BorderLayout());
        
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        // The tree is constructed on treeModel, so the model has to exist first.
        createTreeModel();
        createTree();
        
        QuickTreeFilterField filterField = new AutoExpandQuickTreeFilterField(treeModel , true);
        filterField.setWildcardEnabled(true);
        filterField.setHintText("Type here to Filter");
        filterField.setHideEmptyParentNode(true);
        // The tree now shows the filter's display model, while treeModel stays the unfiltered
        // source; the tree lookups in the listener and in setSelectedPath search this displayed
        // model.
        propertyListTree.setModel(filterField.getDisplayTreeModel());
        filterField.setTree(propertyListTree);
        
        TreeUtils.expandAll(propertyListTree);
        
        JPanel filterPanel = new JPanel(new BorderLayout());
        filterPanel.add(new TreeExpandCollapsePanel(propertyListTree, true),BorderLayout.WEST);
        filterPanel.add(filterField, BorderLayout.CENTER);
        
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(filterPanel,BorderLayout.NORTH);
        treePanel.add(new JScrollPane(propertyListTree),BorderLayout.CENTER);
        treePanel.setBorder(BorderFactory.createTitledBorder("please select the properties"));
        mainPanel.add(treePanel);
        
        selectedItemsTextArea = new JTextArea();
        selectedItemsTextArea.setRows(2);
        selectedItemsTextArea.setEditable(false);
        selectedItemsTextArea.setBorder(BorderFactory.createTitledBorder("Selected properties"));
        
        // The split keeps the tree on top and the read-only list of checked properties below it.
        JideSplitPane splitPane = new JideSplitPane();
        splitPane.add(mainPanel);
        splitPane.add(new JScrollPane(selectedItemsTextArea));
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        
        okButton = new JButton("Un-Override");
        cancelButton = new JButton("Cancel");
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(buttonPanel,BorderLayout.SOUTH);
        
        userPropertiesDialog.add(splitPane,BorderLayout.CENTER);
        userPropertiesDialog.add(bottomPanel,BorderLayout.SOUTH);
    }
    
    private void createTree() {
        propertyListTree = new CheckBoxTree(treeModel) {
            private static final long serialVersionUID = 1L;
            
            // A filterable selection model is used so that the check-box selection works with the
            // filtered display model that setUpGUI installs.
            protected CheckBoxTreeSelectionModel createCheckBoxTreeSelectionModel(TreeModel model) {
                return new FilterableCheckBoxTreeSelectionModel (model);
            }
        };
        propertyListTree.setRootVisible(true);
        propertyListTree.setShowsRootHandles(true);
        propertyListTree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            
            public void valueChanged(TreeSelectionEvent e) {
                TreePath[] treePaths = propertyListTree.getCheckBoxTreeSelectionModel ().getSelectionPaths();
                // The set is rebuilt from every checked path rather than updated incrementally, so
                // unchecking a node also drops its properties.
                selectedCds.clear();
                
                if (treePaths != null) {
                    for (TreePath path : treePaths) {
                        String key = path.getLastPathComponent ().toString ();
                        // A checked root adds only those properties whose node can still be found
                        // in the displayed tree, so nodes hidden by the filter are not included.
                        if(path.getParentPath() == null) {//Root is selected
                            Collection<GlobalPropertyNode> values = propertiesMap.values();
                            for (GlobalPropertyNode value : values) {
                                if (TreeUtils.findTreeNode(propertyListTree, value) != null) {
                                    selectedCds.add(value.getConfigDescription ());
                                }
                            }
                        } else if (propertiesMap.containsKey (key)) {
                            Collection<GlobalPropertyNode> values = propertiesMap.getCollection (key);
                            for (GlobalPropertyNode value : values) {
                                selectedCds.add(value.getConfigDescription ());
                            }
                        } else {
                            //a single property: look up its node under the selected path
                            GlobalPropertyNode node = new GlobalPropertyNode(key, null);
                            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)TreeUtils.findTreeNode(propertyListTree , path, node);
                            selectedCds.add(((GlobalPropertyNode)treeNode.getUserObject()).getConfigDescription());
                        }
                    }
                }
                
                StringBuffer selectedProperties = new StringBuffer();
                int count = 1;
                for (ConfigDescription cd : selectedCds) {
                	// Each line is numbered in the set's iteration order, for example "1 : Timeout
                	// - Network" followed by "2 : Retries - Network".
                	selectedProperties.append(count + " : " + ConfigNodeUtil.getDisplayName(cd) + " - " + ConfigNodeUtil.getConfigNodeCategoryProperty(cd,cd.getCategory(),ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME) + "\n");
                    count ++;
                }
                selectedItemsTextArea.setText(selectedProperties.toString());
            }
        });
        SearchableUtils.installSearchable(propertyListTree);
        TreeUtils.expandAll(propertyListTree, true);
    }
    
    private void createTreeModel() {
        // The root shows "All Properties", and there is one child node per category with one leaf
        // per GlobalPropertyNode below it.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("All Properties");
        HashMap<String, DefaultMutableTreeNode> nodes = new HashMap<String, DefaultMutableTreeNode>();
        
        for (Object category : propertiesMap.keySet()) {
            Collection<GlobalPropertyNode> childKeys = propertiesMap.getCollection (category);
            for (GlobalPropertyNode child : childKeys) {
                DefaultMutableTreeNode treeNode = nodes.get (category);
                if (treeNode == null) {
                    // A null category is replaced by the empty string, so the node text and its
                    // key in nodes are "" from then on.
                    if(category == null)
                        category = "";
                    treeNode = new DefaultMutableTreeNode(category);
                    nodes.put (category.toString (), treeNode);
                    root.add (treeNode);
                }
                treeNode.add(new DefaultMutableTreeNode(child));
            }
        }
        treeModel = new DefaultTreeModel(root);
    }
    
    /**
     * Checks the tree nodes that match the rows selected in the property table; propertyListTree
     * must already exist, which holds only after a successful construction.
     */
    public void setSelectedPath() {
        selectedCds.clear();
        int index = 0;
        int[] selectedRows = pTable.getSelectedRows();
        // The array is sized for every selected row, but only property rows fill a slot, so
        // skipped category rows leave null slots at the end and an unmatched property leaves a
        // null slot in place.
        TreePath[] selectedPaths = new TreePath[selectedRows.length];
        for (int rowIndex : selectedRows) {
            final Property property = pTable.getPropertyTableModel().getPropertyAt(rowIndex);
            if (property != null && property.getName() != null && !property.isCategoryRow()) {
            	// Look up the tree node of the property shown in this table row
                TreePath path = null;
                Collection<GlobalPropertyNode> values = propertiesMap.values();
                for (GlobalPropertyNode value : values) {
                    // The table property and the node are matched by identity of the Property
                    // object that the table model returns for the node's key.
                    if (pTable.getPropertyTableModel().getProperty(value.getConfigDescription().getKey()) == property) {
                        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) TreeUtils.findTreeNode(propertyListTree, value);
                        if (treeNode != null) {
                            path = new TreePath(treeNode.getPath());
                        }
                        break;
                    }
                }
                selectedPaths[index] = path;
                index ++;
            }
        }
        // Setting the paths fires the selection listener, which rebuilds selectedCds and the
        // summary text from these checks.
        propertyListTree.getCheckBoxTreeSelectionModel ().setSelectionPaths(selectedPaths);
    }

    private void setUpActions() {
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                try {
                    if (selectedCds != null && !selectedCds.isEmpty()) {
                        //Default config supplies the children to remove
                        Config defaultConfig = ConfigHelper.getDefaultConfig(null, configDescription);
                        // The dialog is disposed before the removals, so it closes even if one of
                        // them throws.
                        userPropertiesDialog.dispose();
                        for (ConfigDescription cd : selectedCds) {
                            Config child = defaultConfig.getChild(cd.getKey());
                            if (child != null) {
                                userConfig.removeChild(child);
                            }
                        }
                        
                        // After all removals, one local save event for the whole user config is
                        // published, rather than one event per property.
                        SaveConfigEvent saveEvent = new SaveConfigEvent(userConfig.getId(), userConfig);
                        saveEvent.setLocalEvent(true);
                        ConfigEventController.getInstance().notifyConfigSaved(saveEvent);
                    } else {
                        JOptionPane.showMessageDialog(userPropertiesDialog, "Cannot un-override without selecting the children");
                    }
                } catch (Exception e) {
                  Log.error (getClass ().getName (), "setUpActions", e);
                  UIUtils.showError(e.getMessage(), userPropertiesDialog);
                }
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
    }
    
    public void showInDialog() {
        if (initializedSuccessfully) {
            // The height is the tree panel's preferred height plus 300, capped at 450: a preferred
            // height of 120 gives 420, and 200 gives 450.
            int height = mainPanel.getPreferredSize().height + 300;
            if(height > 450)
                height = 450;
            userPropertiesDialog.setSize(400, height);
            MultiMonitorUtilities.centerComponent (userPropertiesDialog);
            userPropertiesDialog.setVisible(true);
        }
    }

    private void close() {
        userPropertiesDialog.setVisible(false);
        childCDs.clear();
        userPropertiesDialog.dispose();
    }      
}
