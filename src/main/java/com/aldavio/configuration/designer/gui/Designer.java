/*
 * Builds a Swing editor for configuration description metadata: a tree of config nodes on the
 * left, whose folders come from each node's slash-separated alias, and on the right a tree table
 * of categories and fields with description and tooltip panes below it. The designer works on deep
 * copies of the controller's node list. Edits to names, aliases, descriptions and tooltips land in
 * those copies until Apply or Export hands a fresh copy back to the DesignController. Table rows
 * are mapped to category and field indices by position, so row order and list order must stay in
 * step. A non-editable instance serves as the 'View Original' window and is linked to its main
 * designer, so that either side can clear the link on close.
 */
package com.aldavio.configuration.designer.gui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorOptionPane;
import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.indigo.utils.StringUtils;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.Category;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.designer.data.ConfigNodeMetaData;
import com.aldavio.configuration.designer.data.Field;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * One ActionListener serves every button and menu item; actionPerformed dispatches by comparing
 * the event source with the stored component references, so each such item must be kept in a
 * field.
 */
public class Designer extends JPanel implements ActionListener
{
    /**
     * Window created by showInFrame and null until then; closeGUI, saveChanges and
     * updateJFrameComponents dereference it, so those paths need showInFrame to have run first.
     */
    private JFrame frame;

    private JSplitPane horizontalSplitPane;

    private JSplitPane viewerPane;

    /**
     * Initial pixel position of the divider between the tree and the right-hand viewer, applied
     * once in initComponents.
     */
    private int horizontalDividerLocation = 220;

    /**
     * Initial pixel position of the divider between the category table and the description and
     * tooltip panes.
     */
    private int verticalDividerLocation = 400;

    /**
     * Folder nodes in this tree hold plain String user objects, nodes that stand for a ConfigNode
     * hold a ConfigTreeNode, and the root holds ROOT_NODE.
     */
    private JTree configData;

    /**
     * DefaultTreeModel built in initComponents; its root is replaced on import, on restore and
     * when a view-original window is refreshed.
     */
    private TreeModel configDataModel;

    // Tells whether data under the designer JFrame can be changed.
    // If set to true the data can be edited, if set to false the data can not be edited.
    private boolean isEditMode;

    /**
     * Lists the categories of the selected config node as top-level rows, with each category's
     * fields as child rows.
     */
    private TreeTable categoryFieldsTable;

    /**
     * The row list is replaced on every tree selection change and emptied whenever the tree is
     * rebuilt.
     */
    private CategoryFieldsTreeTableModel categoryFieldsTableModel;

    /* constant strings used for editor pane titles and default names */
    private final String DESCRIPTION_LABEL_TEXT = "Description (If blank description will match tooltip)";
    private final String TOOLTIP_LABEL_TEXT = "Tooltip (If blank tooltip will match description)";
    /**
     * Base label for folders made by addNewNode; a numeric suffix is added when siblings already
     * start with it.
     */
    private final String DEFAULT_NODE_NAME = "New Node";
    /**
     * Base alias for categories made by addCategoryAt, numbered the same way as new nodes.
     */
    private final String DEFAULT_CATEGORY_NAME = "New Category";
    /**
     * User object of the tree root; the root can't be edited, and buildNewAlias leaves it out of
     * every alias.
     */
    private final String ROOT_NODE = "ROOT";

    /* Title of the main and view original frame. All method must use this String instead of hardcoding title */
    private String frameTitle = "Configuration Manager Designer";

    /**
     * Disabled in a view-original window by disableButtonsAndMenuItems.
     */
    private JButton applyButton;

    /**
     * Opens or refreshes the single view-original window for the whole original data set.
     */
    private JButton viewOriginalButton;

    // editor panes for description and tool tip of the selected category/field
    private JEditorPane description;

    /**
     * Paired with the description pane. Its text is stored back into the selected category or
     * field when focus leaves it.
     */
    private JEditorPane toolTip;

    /* config data being modeled and displayed in free configuration designer JFrame */
    private List<ConfigNode> currentDesignData;

    /* last modified date. It will tell the date when last time changes has been made to the designer meta data.
     * It will also tell the date when data has been imported from a file to the designer. This strings value is
     * used as part of JFrame name when designer is opened. For View original designer last modified date is always null. */
    private String lastModifiedDate;

    /* Menu items for right click on config data tree */
    private JPopupMenu jTreeMenu;

    /**
     * Tree popup items; enableMenuItems turns on the ones that suit the node that was clicked.
     */
    private JMenuItem addNode;

    private JMenuItem deleteNode;

    private JMenuItem renameNode;

    private JMenuItem viewOriginal;

    /* Menu items for right click on config categories JTable */
    private JPopupMenu treeTableMenu;

    /**
     * Table popup items; Add is enabled for any selected row, Delete only for a category row with
     * no field rows.
     */
    private JMenuItem addCategory;

    private JMenuItem deleteCategory;

    /* Menu items in frame's menubar */
    private JMenuItem importData;

    /**
     * Menu bar items exist only after showInFrame has called getMenu.
     */
    private JMenuItem exportData;

    private JMenuItem exit;

    // restore to original designer
    private JMenuItem restoreOriginal;

    /* listeners instances */
    private MouseListener mouseListener = createMouseListener();

    /**
     * Listener fields are initialized before the constructor body runs, so initComponents can
     * attach them at once; removelisteners later detaches the same instances.
     */
    private KeyListener keyListener = createKeyListener();

    private TreeSelectionListener treeSelectionListener = createTreeSelectionListener();

    /**
     * Created only in edit mode, so it stays null in a view-only designer; removelisteners checks
     * for that.
     */
    private TreeModelListener treeModelListener;

    private ListSelectionListener listSelectionListener = createListSelectionListener();

    private FocusListener focusListener = createFocusListener();

    /* Separator string used in key of config node */
    private static String separator = "/";

    /* last selected tree node in config data tree when focus is lost */
    private DefaultMutableTreeNode lastSelectedNode;

    /* last selected table row in category fields tree table when focus is lost */
    private DataRow lastSelectedRow;

    /* view original designer */
    private Designer viewOriginalDesigner;

    /* main designer instance if current designer instance is 'View Original' designer. 
     * null of current designer instance itself acts as 'MAIN' designer. */
    private Designer mainFrame;

    /* bolean variables */
    private boolean isMainFrame = true;

    /**
     * Optional callback, run as the last step of closeGUI.
     */
    private Closable closable;

    /**
     * Builds an editable designer seeded from the controller's current metadata.
     */
    public Designer()
    {
        this(null, true);
    }

    /**
     * Passing null loads from the controller, including the last-modified text shown in the title.
     * A passed-in list is copied and leaves that date null.
     */
    public Designer(List<ConfigNode> designData, boolean isEditable)
    {

        if (designData == null)
        {
            // Reads through the DesignController instance, so a designer built this way reflects
            // whatever metadata was last set there.
            DesignController controller = DesignController.getInstance();
            ConfigNodeMetaData metaData = controller.getCurrentConfigMetaData();
            this.lastModifiedDate = metaData.getLastModified();
            this.currentDesignData = deepCopyConfigNodes(metaData.getConfigNodeList());
        }
        else
            this.currentDesignData = deepCopyConfigNodes(designData);
        // Must be set before initComponents, which reads isEditMode to decide which editors, drag
        // support and listeners to install.
        this.isEditMode = isEditable;
        initComponents();
    }

    public void setClosable(Closable close)
    {
        this.closable = close;
    }

    /**
     * Copies each node's key and alias and, through the helpers below, its categories and fields.
     * Edits in the designer therefore never touch the controller's lists until saveChanges hands
     * over a new copy.
     */
    private List<ConfigNode> deepCopyConfigNodes(List<ConfigNode> configNodes)
    {
        List<ConfigNode> copyOfConfigNodes = new ArrayList<>();

        for (ConfigNode configNode : configNodes)
        {
            ConfigNode node = new ConfigNode();
            node.setKey(configNode.getKey());
            node.setAliasName(configNode.getAliasName());
            // A null or empty category list is not copied, which leaves the copy's categories at
            // whatever a new ConfigNode starts with.
            if ((configNode.getCategories() != null) && (configNode.getCategories().size() > 0))
            {
                List<Category> copyOfCategories = deepCopyCategories(configNode.getCategories());
                node.setCategories(copyOfCategories);
            }
            copyOfConfigNodes.add(node);
        }
        return copyOfConfigNodes;
    }

    private List<Category> deepCopyCategories(List<Category> categories)
    {
        List<Category> copyOfCategories = new ArrayList<>();

        for (Category category : categories)
        {
            Category newCategory = new Category();
            newCategory.setAlias(category.getAlias());
            newCategory.setDescription(category.getDescription());
            newCategory.setTooltip(category.getTooltip());
            // A null or empty field list is skipped in the same way, leaving the new Category's
            // default list.
            if (category.getFieldsList() != null && category.getFieldsList().size() > 0)
            {
                List<Field> copyOfFields = deepCopyFields(category.getFieldsList());
                newCategory.setFieldsList(copyOfFields);
            }
            copyOfCategories.add(newCategory);
        }
        return copyOfCategories;
    }

    private List<Field> deepCopyFields(List<Field> fieldsList)
    {
        List<Field> copyOfFields = new ArrayList<>();

        for (Field field : fieldsList)
        {
            // Only key, alias, description and tooltip are carried over to the copy.
            Field newField = new Field();
            newField.setKey(field.getKey());
            newField.setAlias(field.getAlias());
            newField.setDescription(field.getDescription());
            newField.setTooltip(field.getTooltip());
            copyOfFields.add(newField);
        }

        return copyOfFields;
    }

    /**
     * Initializes components in this JPanel(Designer).
     */
    private void initComponents()
    {
        setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory
                .createEtchedBorder()));
        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));

        horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        horizontalSplitPane.setOneTouchExpandable(true);// lets the user collapse/expand the divider with a single click
        horizontalSplitPane.setDividerLocation(this.horizontalDividerLocation);
        horizontalSplitPane.setDividerSize(6);

        // The tree nodes are built from currentDesignData, so that list must be filled before
        // initComponents runs.
        DefaultMutableTreeNode root = buildTreeNodes();

        this.configDataModel = new DefaultTreeModel(root)
        {
            /**
             *  Overridden to set ConfigTreeNode display name.
             */
            @Override
            public void valueForPathChanged(TreePath path, Object newValue)
            {
                // For a ConfigTreeNode, the edited text only renames it and the same object stays
                // the user object, so its link to the ConfigNode survives. For a folder, the new
                // String replaces the user object. super then stores it and fires
                // treeNodesChanged, which the model listener uses to rebuild aliases.
                Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                if (userObject instanceof ConfigTreeNode)
                    ((ConfigTreeNode) userObject).setName(newValue.toString());
                else
                    userObject = newValue;
                super.valueForPathChanged(path, userObject);
            }
        };

        this.configData = new JTree(this.configDataModel);
        // The selection listener is attached in every mode; the editing-related listeners are
        // added in configureConfigDataTree.
        this.configData.addTreeSelectionListener(this.treeSelectionListener);
        configureConfigDataTree();
        // Zero minimum sizes let the one-touch divider move fully to either side.
        Dimension dimension = new Dimension(0, 0);
        configData.setMinimumSize(dimension);
        horizontalSplitPane.setLeftComponent(new JScrollPane(this.configData));
        // Built after the tree because configureCategoryFieldsTable passes configData to the
        // table's transfer handler.
        this.viewerPane = getViewerPanel();
        viewerPane.setMinimumSize(dimension);
        horizontalSplitPane.setRightComponent(this.viewerPane);

        createMenuItems();
        mainPanel.add(horizontalSplitPane, BorderLayout.CENTER);
        JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        this.applyButton = new JButton("Apply");
        this.applyButton.addActionListener(this);
        this.viewOriginalButton = new JButton("View Original");
        this.viewOriginalButton.addActionListener(this);
        footerPanel.add(applyButton);
        footerPanel.add(viewOriginalButton);
        add(mainPanel, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.PAGE_END);

    }

    /**
     * Create TreeSelectionListener for config data tree.
     *
     * @return TreeSelectionListener
     */
    private TreeSelectionListener createTreeSelectionListener()
    {
        return new TreeSelectionListener()
        {
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                // save pending description and tool tip edits of the previous selection
                updateDescriptionToolTip();

                // when the leaf node is changed, the values of description and tool tip should be cleared
                Designer.this.clearEditorPanes();
                // The panes stay read-only until a table row is selected, since a tree change
                // reloads the table with nothing selected.
                setEditableEditorPanes(false);

                if (e.getNewLeadSelectionPath() == null) // when all tree is collapsed there will be no new value
                    return;

                // The event path is applied again through setSelectionPath. In edit mode this goes
                // through the selection model override, which refuses the change while the table
                // editor holds an invalid value.
                TreePath path = e.getPath();
                configData.setSelectionPath(path);

                // A selected folder, or a config node with no category list, gives an empty row
                // list, so the table is cleared.
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) configData.getLastSelectedPathComponent();

                List<DataRow> rootList = new ArrayList<>();
                if (selectedNode.getUserObject() instanceof ConfigTreeNode)
                {
                    ConfigTreeNode node = (ConfigTreeNode) selectedNode.getUserObject();
                    ConfigNode configNode = node.getConfigNode();
                    List<Category> categories = configNode.getCategories();
                    if (categories != null)
                    {
                        for (Category item : categories)
                        {
                            rootList.add(new DataRow(item));
                        }
                    }
                }
                // Each category becomes a top-level row in list order; every later index lookup
                // from a row relies on this order.
                Designer.this.categoryFieldsTableModel.setOriginalRows(rootList);
                Designer.this.categoryFieldsTableModel.expandAll();

            }
        };
    }

    private void setEditableEditorPanes(boolean isEditable)
    {
        this.description.setEditable(isEditable);
        this.toolTip.setEditable(isEditable);
    }

    private void clearEditorPanes()
    {
        this.description.setText("");
        this.toolTip.setText("");
    }

    /**
     * Add mouse listener and set selection model and custom cell renderer.
     *
     */
    private void configureConfigDataTree()
    {
        // Editing, drag and drop, popup menus, key handling and alias upkeep are installed only in
        // edit mode. A view-only tree gets just single selection, tooltips and the renderer.
        if (this.isEditMode)
        {
            configData.setEditable(true);
            configData.setDragEnabled(true);
            configData.setDropMode(DropMode.ON_OR_INSERT);
            TransferHandler handler = new JTreeTransferHandler();
            configData.setTransferHandler(handler);
            configData.addMouseListener(this.mouseListener);
            configData.setSelectionModel(new DefaultTreeSelectionModel()
            {
                // refuses a selection change while the table editor holds an invalid value
                @Override
                public void setSelectionPath(TreePath path)
                {
                    // stopCellEditing both validates and commits; when it returns false the table
                    // editor stays open and the tree keeps its old selection.
                    TableCellEditor editor = Designer.this.categoryFieldsTable.getCellEditor();
                    if ((editor != null) && (!editor.stopCellEditing()))
                    { // Do not allow tree selection to change. Select the current one
                        return;

                    }
                    super.setSelectionPath(path);
                }
            });
            configData.addKeyListener(this.keyListener);

            // The editor is built around the default renderer in place at this point; the tree's
            // own renderer is swapped for ConfigDataTreeCellRenderer below.
            TreeCellEditor editor = new ConfigDataTreeCellEditor(configData,
                    (DefaultTreeCellRenderer) configData.getCellRenderer());
            configData.setCellEditor(editor);
            // With this set, a focus or selection change calls stopCellEditing, so the name checks
            // in ConfigDataTreeCellEditor run instead of the edit being cancelled.
            configData.setInvokesStopCellEditing(true);
            this.treeModelListener = createTreeModelListener();
            this.configDataModel.addTreeModelListener(this.treeModelListener);
        }

        // Handlers throughout read only the last or lead selected path, which assumes a single
        // selection.
        configData.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // JTree shows the per-node tooltips set by the renderer only once it is registered with
        // the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(configData);
        DefaultTreeCellRenderer renderer = new ConfigDataTreeCellRenderer();
        configData.setCellRenderer(renderer);
    }

    /* Custom cell renderer for tree.*/
    private class ConfigDataTreeCellRenderer extends DefaultTreeCellRenderer
    {
        /**
         * Overridden to set the tool tip text and do not set leaf icon.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
        {
            // The tooltip is the ConfigNode's key for nodes backed by a ConfigNode. It is cleared
            // otherwise, because one renderer component is reused for every row.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            if (node.getUserObject() instanceof ConfigTreeNode)
            {
                setToolTipText(((ConfigTreeNode) node.getUserObject()).getConfigNode().getKey());
            }
            else
            {
                setToolTipText(null);
            }

            setLeafIcon(null); // no icon before leaf node

            // Only ConfigNode-backed leaves are drawn as leaves, and with no icon. Every other
            // node, including an empty folder, is passed as a non-leaf so it gets a folder icon.
            if (node.isLeaf() && node.getUserObject() instanceof ConfigTreeNode)
            {
                return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            }

            return super.getTreeCellRendererComponent(tree, value, sel, expanded, false, row, hasFocus);

        }

    }

    /**
     * Create TreeModelListener for config data tree.
     *
     */
    private TreeModelListener createTreeModelListener()
    {
        // Keeps each ConfigNode's alias equal to its place in the tree whenever the model reports
        // nodes as changed or inserted.
        return new TreeModelListener()
        {
            @Override
            public void treeNodesChanged(TreeModelEvent e)
            {
                fireNodePathChanged(e);

            }

            /**
             *  Generate alias name from node path changed event.
             */
            private void fireNodePathChanged(TreeModelEvent e)
            {

                // Each reported child index names a node under the event's parent path. That node
                // and all its descendants get new aliases, so renaming or inserting a folder
                // updates every config node below it.
                int[] insertedIndices = e.getChildIndices();
                for (int i = 0; i < insertedIndices.length; i++)
                {

                    int index = insertedIndices[i];
                    TreePath path = e.getTreePath();
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                    DefaultMutableTreeNode insertedNode = (DefaultMutableTreeNode) node.getChildAt(index);
                    updateNodesAlias(insertedNode);
                }
            }

            /**
             *  Update alias name for changed/inserted nodes.
             */
            private void updateNodesAlias(DefaultMutableTreeNode node)
            {
                // Only ConfigNode-backed nodes store an alias; folders are walked through so their
                // descendants can be reached.
                if (node.getUserObject() instanceof ConfigTreeNode)
                {
                    ConfigTreeNode configNode = (ConfigTreeNode) node.getUserObject();
                    String alias = buildNewAlias(node.getPath());
                    // The built alias is empty only for the root, which has nothing to store.
                    if (!StringUtils.isNullOrEmpty(alias))
                        configNode.getConfigNode().setAliasName(alias);
                }

                for (int i = 0; i < node.getChildCount(); i++)
                    updateNodesAlias((DefaultMutableTreeNode) node.getChildAt(i));

            }

            /**
             *  Creates new alias name from node path.
             */
            private String buildNewAlias(TreeNode[] path)
            {
                // Starts at index 1 to skip the root and joins the display text of each node.
                // Example: the path ROOT, net, proxy, port gives '/net/proxy/port', the same form
                // that buildTreeNodes splits.
                String aliasName = "";
                for (int i = 1; i < path.length; i++)
                    aliasName = aliasName + separator + path[i];

                return aliasName;
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e)
            {
                fireNodePathChanged(e);
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e)
            { //do nothing

            }

            @Override
            public void treeStructureChanged(TreeModelEvent e)
            { // do nothing

            }

        };
    }

    /**
     *  Method to build config data tree from the current design data.
     */
    private DefaultMutableTreeNode buildTreeNodes()
    {

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(ROOT_NODE); //root node

        // Maps each path prefix, such as '/a' or '/a/b', to its tree node, so config nodes that
        // share a prefix share the same folder nodes.
        Map<String, DefaultMutableTreeNode> nodeMap = new HashMap<>();

        for (ConfigNode configNode : this.currentDesignData)
        {
            String configNodePath = configNode.getAliasName();
            // Example: alias '/a/b/c' splits into '', 'a', 'b', 'c'. The leading empty piece is
            // skipped, the prefixes '/a' and '/a/b' become folder nodes, and 'c', at the last
            // index, becomes a ConfigTreeNode leaf.
            String[] nodes = configNodePath.split(separator);
            String lastPath = null;
            DefaultMutableTreeNode parentNode = rootNode;
            for (int i = 0; i < nodes.length; i++)
            {
                String node = nodes[i];
                if (StringUtils.isNullOrEmpty(node))
                    continue;
                String pathNode = (lastPath == null) ? separator + node : lastPath + separator + node;
                // A prefix already in the map is reused as the parent even when it is the last
                // piece. A config node whose alias equals an existing path therefore adds no node
                // of its own.
                if (!nodeMap.containsKey(pathNode))
                {
                    DefaultMutableTreeNode newNode = null;
                    if (i == nodes.length - 1)
                    {
                        // leaf node
                        newNode = new DefaultMutableTreeNode(new ConfigTreeNode(configNode, node));
                    }
                    else
                    {
                        newNode = new DefaultMutableTreeNode(node);
                    }

                    parentNode.add(newNode);
                    parentNode = newNode;
                    nodeMap.put(pathNode, newNode);
                }
                else
                {
                    parentNode = nodeMap.get(pathNode);
                }
                lastPath = pathNode;
            }
        }
        return rootNode;
    }

    /**
     * Create key listener for config data tree.
     */
    private KeyListener createKeyListener()
    {
        return new KeyListener()
        {

            @Override
            public void keyTyped(KeyEvent e)
            {
                // do nothing
            }

            @Override
            public void keyReleased(KeyEvent e)
            { // keep editing when the entered name is rejected
                // For a blank or duplicate name, stopCellEditing shows a warning and returns
                // false. Restarting the edit at the lead path reopens the editor so the name can
                // be corrected.
                if (((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_ESCAPE))
                        && configData.isEditing() && (!configData.getCellEditor().stopCellEditing()))
                    configData.startEditingAtPath(configData.getLeadSelectionPath());
            }

            @Override
            public void keyPressed(KeyEvent e)
            {
                // do nothing
            }
        };
    }

    /**
     *  Add all the menu items for configData menu (while right clicking on tree nodes) and categoryFieldsTable menu.
     */
    private void createMenuItems()
    {
        // set popup menu for tree nodes
        jTreeMenu = new JPopupMenu();
        addNode = new JMenuItem("Add");
        jTreeMenu.add(addNode);
        addNode.addActionListener(this);
        deleteNode = new JMenuItem("Delete");
        jTreeMenu.add(deleteNode);
        deleteNode.addActionListener(this);
        renameNode = new JMenuItem("Rename");
        jTreeMenu.add(renameNode);
        renameNode.addActionListener(this);
        viewOriginal = new JMenuItem("View Original");
        jTreeMenu.add(viewOriginal);
        viewOriginal.addActionListener(this);

        // set popup menu for category fields table
        treeTableMenu = new JPopupMenu();
        addCategory = new JMenuItem("Add Category");
        treeTableMenu.add(addCategory);
        addCategory.addActionListener(this);
        deleteCategory = new JMenuItem("Delete Category");
        treeTableMenu.add(deleteCategory);
        deleteCategory.addActionListener(this);
    }

    /**
     * Tree editor that keeps the root fixed and requires non-blank names that are unique among
     * siblings.
     */
    private class ConfigDataTreeCellEditor extends DefaultTreeCellEditor
    {

        public ConfigDataTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer)
        {
            super(tree, renderer);
        }

        /**
         * Overriden to disable edit of config data tree root.
         */
        @Override
        public boolean isCellEditable(EventObject event)
        {
            // The root check uses the current selection, not the clicked location, and can only
            // narrow what super already allows.
            boolean returnValue = super.isCellEditable(event);
            if (returnValue)
            {
                Object selectedNode = tree.getLastSelectedPathComponent();
                if (selectedNode != null)
                {
                    if (selectedNode instanceof DefaultMutableTreeNode)
                    {
                        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectedNode;
                        if (treeNode.isRoot())
                        {
                            returnValue = false;
                        }
                    }
                }
            }
            return returnValue;
        }

        /**
         * overridden to validate for empty names and duplicate names in the same level.
         */
        @Override
        public boolean stopCellEditing()
        {
            Object selectedNode = tree.getLastSelectedPathComponent();
            if (selectedNode != null && (selectedNode instanceof DefaultMutableTreeNode))
            {
                DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selectedNode;
                DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeNode.getParent();
                // A node without a parent is the root, which has no siblings to clash with.
                if (parentNode == null)
                    return super.stopCellEditing();

                // Names are compared trimmed and case-insensitively. Example: with siblings
                // 'Alpha' and 'beta', entering ' ALPHA ' for a third node is rejected. Keeping
                // 'Alpha' on the node itself passes, because its own index is skipped.
                String nodeName = (String) getCellEditorValue();
                if (nodeName.trim().isEmpty())
                {
                    String message = "Display name of node can't be empty";
                    displayPopup(message);
                    return false;
                }
                for (int i = 0; i < parentNode.getChildCount(); i++)
                {
                    DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentNode.getChildAt(i);
                    if ((parentNode.getIndex(treeNode) != i)
                            && (nodeName.trim().equalsIgnoreCase(childNode.toString().trim())))
                    {
                        String message = "Another node already exists with same name - " + nodeName;
                        displayPopup(message);
                        return false;
                    }
                }
            }
            return super.stopCellEditing();
        }

        private void displayPopup(String message)
        {
            // The warning dialog is owned by this designer's frame, so it appears over the right
            // window when two designers are open.
            MultiMonitorOptionPane.showMessageDialog(frame, message, "Warning!", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     *  Create Category and fields panel for category fields tree table.
     */
    private JSplitPane getViewerPanel()
    {
        JSplitPane splitPane = new JSplitPane();
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerLocation(this.verticalDividerLocation);

        this.categoryFieldsTable = new TreeTable();
        this.categoryFieldsTable.setSortable(false);
        this.categoryFieldsTableModel = new CategoryFieldsTreeTableModel();
        this.categoryFieldsTable.setModel(this.categoryFieldsTableModel);
        this.categoryFieldsTable.getSelectionModel().addListSelectionListener(this.listSelectionListener);

        configureCategoryFieldsTable();

        JScrollPane scrollPane = new JScrollPane(this.categoryFieldsTable);

        splitPane.setLeftComponent(scrollPane);
        // A resize weight of 1 gives all extra height to the table and leaves the description and
        // tooltip panes at their size.
        splitPane.setResizeWeight(1);

        JSplitPane innerSplitPane = getInnerSplitPane();
        splitPane.setRightComponent(innerSplitPane);

        return splitPane;
    }

    private void configureCategoryFieldsTable()
    {
        if (this.isEditMode)
        {
            this.categoryFieldsTable.setDragEnabled(true);
            this.categoryFieldsTable.setDropMode(DropMode.ON_OR_INSERT);
            this.categoryFieldsTable.setTransferHandler(new TreeTableTransferHandler(this.configData));
            this.categoryFieldsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.categoryFieldsTable.addMouseListener(this.mouseListener);
        }

        // Every column gets the renderer that shades category rows, so a category reads as one
        // band across the table.
        for (int i = 0; i < this.categoryFieldsTable.getColumnModel().getColumnCount(); i++)
        {

            TableColumn column = this.categoryFieldsTable.getColumnModel().getColumn(i);
            column.setCellRenderer(new CategoryFieldsTableCellRenderer());
        }

        // Only column 0 gets the validating editor. Its listener writes accepted names back to the
        // model, and only in edit mode.
        TableColumn col = this.categoryFieldsTable.getColumnModel().getColumn(0);
        col.setCellEditor(new CategoryFieldsTableCellEditor(this.categoryFieldsTable));
        this.categoryFieldsTable.getTableHeader().setEnabled(false);

        if (this.isEditMode)
            col.getCellEditor().addCellEditorListener(createCellEditorListener());

    }

    private CellEditorListener createCellEditorListener()
    {
        return new
                CellEditorListener()
        {

                    @Override
                    public void editingCanceled(ChangeEvent e)
                    {
                        // do nothing
                    }

                    // Runs after stopCellEditing has accepted the value. It copies the edited
                    // alias from the row into the Category or Field at the same position, using
                    // the row's index among its siblings as the list index.
                    @Override
                    public void editingStopped(ChangeEvent e)
                    {
                        // Updates the alias name of the category or field in data model on editing completed.

                        DataRow row = (DataRow) Designer.this.categoryFieldsTable.getRowAt(Designer.this.categoryFieldsTable
                                .getSelectedRow());

                        if (row == null)
                            return;

                        String aliasName = (String) row.getValueAt(0);

                        TreePath path = Designer.this.configData.getLeadSelectionPath();
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                        // The cast holds whenever the table has rows, because the tree selection
                        // listener fills rows only for ConfigNode-backed nodes.
                        ConfigTreeNode configData = (ConfigTreeNode) node.getUserObject();
                        List<Category> categories = configData.getConfigNode().getCategories();

                        if (row.isCategory())
                        {

                            // Example: the second category row has child index 1 and updates
                            // categories.get(1).
                            int categoryIndex = row.getParent().getChildIndex(row);
                            categories.get(categoryIndex).setAlias(aliasName);

                        }
                        else
                        {

                            // A field row's parent is its category row. The category's index picks
                            // the Category, and the field's index within that row picks the Field.
                            DataRow categoryRow = (DataRow) row.getParent();

                            int categoryIndex = categoryRow.getParent().getChildIndex(categoryRow);
                            Category category = categories.get(categoryIndex);

                            List<Field> fields = category.getFieldsList();

                            int fieldIndex = categoryRow.getChildIndex(row);
                            fields.get(fieldIndex).setAlias(aliasName);

                        }

                    }
                };
    }

    // cell renderer for category fields table
    private class CategoryFieldsTableCellRenderer extends DefaultTableCellRenderer
    {

        public CategoryFieldsTableCellRenderer()
        {
            super();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus,
                int row, int column)
        {
            Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            CategoryFieldsTreeTableModel model = (CategoryFieldsTreeTableModel) table.getModel();
            DataRow dataRow = model.getRowAt(row);

            // Selected rows keep the selection colors from DefaultTableCellRenderer. Unselected
            // rows are recolored every time because the component is shared: category rows gray,
            // field rows white.
            if (!table.isRowSelected(row))
            {
                // Un-selected color
                cell.setForeground(Color.BLACK);

                if (dataRow.isCategory())
                    cell.setBackground(Color.lightGray);
                else
                    cell.setBackground(new Color(255, 255, 255));

            }

            return cell;
        }
    }

    // cell editor for category fields table
    private class CategoryFieldsTableCellEditor extends DefaultCellEditor
    {

        private TreeTable table;

        public CategoryFieldsTableCellEditor(JTable table)
        {
            // A JTextField is required here, because showErrorPopUp casts getComponent to one.
            super(new JTextField());
            this.table = (TreeTable) table;
        }

        /**
         * Sets a black line border on the editor component.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            JComponent c = (JComponent) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            // reset the border, which may have been turned red by a validation error
            c.setBorder(new LineBorder(Color.black));
            return c;
        }

        /**
         * Overriden to check for double click event.
         */
        @Override
        public boolean isCellEditable(EventObject anEvent)
        {
            // Mouse edits need edit mode and a double click. Any other trigger, such as the null
            // event from a programmatic editCellAt, goes to the DefaultCellEditor check; that is
            // what lets addCategoryAt open the editor.
            if (anEvent instanceof MouseEvent)
            {
                MouseEvent event = (MouseEvent) anEvent;
                if (!Designer.this.isEditMode)
                    return false;
                if (event.getClickCount() == 2)
                    return super.isCellEditable(anEvent);
                return false;
            }
            return super.isCellEditable(anEvent);
        }

        /**
         * overridden to validate for blank and duplicate alias name in case of category and field.
         */
        @Override
        public boolean stopCellEditing()
        {
            // The edited row is taken from the table's selection, which in edit mode is limited to
            // a single row.
            DataRow editingRow = (DataRow) table.getRowAt(table.getSelectedRow());

            if (editingRow != null)
            {
                String cellvalue = (String) getCellEditorValue();

                if (cellvalue == null || cellvalue.trim().isEmpty())
                {
                    String errMsg = "Alias should not be blank.";
                    showErrorPopUp(table, errMsg);
                    return false;
                }

                // Category aliases must be unique among the sibling categories, compared trimmed
                // and case-insensitively, with the edited row itself skipped.
                if (editingRow.isCategory())
                {
                    Expandable parent = editingRow.getParent();

                    for (int i = 0; i < parent.getChildrenCount(); i++)
                    {
                        if (!(parent.getChildAt(i).equals(editingRow)))
                        {
                            DataRow categoryRow = (DataRow) parent.getChildAt(i);
                            if (categoryRow.getValueAt(0).toString().trim().equalsIgnoreCase(cellvalue.trim()))
                            {
                                String errMsg = "A category already exists with Alias name ' "
                                        + cellvalue.toString() + " '";
                                showErrorPopUp(table, errMsg);
                                return false;
                            }
                        }
                    }
                }
                else
                {
                    // The grandparent of a field holds all the categories, so a field alias must
                    // be unique across every category of the config node. Example: a field
                    // 'Timeout' in category A blocks renaming a field in category B to 'timeout'.
                    // The message names the clashing field by its column 1 value and by its
                    // category's alias.
                    Expandable parent = editingRow.getParent().getParent();
                    for (int i = 0; i < parent.getChildrenCount(); i++)
                    {
                        Expandable categoryRow = (Expandable) parent.getChildAt(i);
                        for (int j = 0; j < categoryRow.getChildrenCount(); j++)
                        {
                            if (!(categoryRow.getChildAt(j).equals(editingRow)))
                            {
                                DataRow fieldRow = (DataRow) categoryRow.getChildAt(j);
                                if (fieldRow.getValueAt(0).toString().trim().equalsIgnoreCase(cellvalue.trim()))
                                {
                                    DataRow category = (DataRow) categoryRow;
                                    String errMsg = "Alias name ' " + cellvalue.toString()
                                            + " ' already exists for another Field with Permanent Name ' "
                                            + fieldRow.getValueAt(1)
                                            + " ' under the category " + "' " + category.getValueAt(0) + " '";
                                    showErrorPopUp(table, errMsg);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }

            return super.stopCellEditing();
        }

        private void showErrorPopUp(Component parentComponent, String errMsg)
        {
            // The red border marks the rejected value; getTableCellEditorComponent puts the black
            // border back when editing restarts.
            JTextField textField = (JTextField) this.getComponent();
            textField.setBorder(new LineBorder(Color.red));
            MultiMonitorOptionPane.showMessageDialog(parentComponent, errMsg, "Warning!", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Create list selection listener for category fields table.
     *
     */
    private ListSelectionListener createListSelectionListener()
    {
        return new
                ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e)
                    {

                        int selectedRowIndex = Designer.this.categoryFieldsTable.getSelectedRow();
                        if (selectedRowIndex == -1)
                            return; // when table is emptied

                        // Pending pane text is saved for the previous row before the panes are
                        // cleared and reused for the new one.
                        updateDescriptionToolTip();

                        // when the leaf node is changed, the values of description and tool tip should be cleared
                        clearEditorPanes();

                        // The panes become editable for any selected row, but only an edit-mode
                        // designer has the focus listener that writes their text back.
                        setEditableEditorPanes(true);

                        DataRow selectedRow = Designer.this.categoryFieldsTableModel
                                .getRowAt(selectedRowIndex);

                        // get description and tool tip values for the selected category/field and show it in its
                        // description and tool tip editor panes
                        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) Designer.this.configData
                                .getLastSelectedPathComponent();
                        if (selectedNode != null) {
                            if (selectedNode.getUserObject() instanceof ConfigTreeNode) {
                                ConfigTreeNode node = (ConfigTreeNode) selectedNode.getUserObject();
                                List<Category> categories = node.getConfigNode().getCategories();

                                // A config node with a null category list shows no text.
                                if (categories == null)
                                    return;

                                if (selectedRow.isCategory()) {

                                    int categoryIndex = selectedRow.getParent().getChildIndex(selectedRow);
                                    String desc = categories.get(categoryIndex).getDescription();
                                    String tooltip = categories.get(categoryIndex).getTooltip();

                                    if (desc != null)
                                        Designer.this.description.setText(parseAndReplaceHtmlTags(desc));
                                    if (tooltip != null)
                                        Designer.this.toolTip.setText(parseAndReplaceHtmlTags(tooltip));

                                } else {

                                    DataRow categoryRow = (DataRow) selectedRow.getParent();

                                    int categoryIndex = categoryRow.getParent().getChildIndex(categoryRow);
                                    Category category = categories.get(categoryIndex);

                                    List<Field> fields = category.getFieldsList();

                                    int fieldIndex = categoryRow.getChildIndex(selectedRow);

                                    if (fields != null) {
                                        String desc = fields.get(fieldIndex).getDescription();
                                        String tooltip = fields.get(fieldIndex).getTooltip();

                                        if (desc != null)
                                            Designer.this.description.setText(parseAndReplaceHtmlTags(desc));
                                        if (tooltip != null)
                                            Designer.this.toolTip.setText(parseAndReplaceHtmlTags(tooltip));
                                    }

                                }

                            }
                        }
                    }

                    // Reverses replaceNewLineWithHtmlTags for display: HTML and /HTML tags are
                    // dropped and BR becomes a newline, all case-insensitively. Example:
                    // '<html>a<br>b</html>' shows as the two lines 'a' and 'b'.
                    private String parseAndReplaceHtmlTags(String data)
                    {
                        data = data.replaceAll("(?i)" + "<HTML>", "");
                        data = data.replaceAll("(?i)" + "</HTML>", "");
                        data = data.replaceAll("(?i)" + "<BR>", "\n");
                        return data;

                    }
                };
    }

    /**
     * Attached to the tree and the table only in edit mode; popupTrigger tells the two apart by
     * the event source.
     */
    private MouseListener createMouseListener()
    {
        return new MouseListener()
        {

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                    popupTrigger(e);
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger()) // X11 reports the popup trigger on press, Windows on release
                    popupTrigger(e);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                // do nothing
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                // do nothing
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // do nothing
            }
        };
    }

    /**
     * Does not show a popup menu if a cell editor holds an invalid value.
     * Enables the JMenus according to whether it is tree or treeTable being right clicked.
     */
    private void popupTrigger(MouseEvent e)
    {
        // For tree treeData

        if (e.getSource() instanceof JTree)
        {

            // When there is a selection and a pending edit fails validation, no menu is shown, so
            // nothing acts on a half-renamed node.
            if ((this.configData.getSelectionPath() != null) && (!isStopCellEditing()))
                return;

            // Items are disabled first, so a click on empty space leaves nothing enabled from the
            // previous popup.
            disableAllMenuItems();

            TreePath selPath = this.configData.getPathForLocation(e.getX(), e.getY());

            if (selPath == null)
                return;

            // A right click selects the node under the pointer; Delete, Rename and View Original
            // then act on that selection.
            this.configData.setSelectionPath(selPath);

            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) this.configData.getLastSelectedPathComponent();

            enableMenuItems(selectedNode);

            this.jTreeMenu.show(e.getComponent(), e.getX(), e.getY());

        }

        // for tree table

        else if (e.getSource() instanceof TreeTable)
        { // =categoryFieldTable

            if (!isStopCellEditing())
                return;

            this.deleteCategory.setEnabled(false);
            this.addCategory.setEnabled(false);

            // The table menu acts on the table's current selection, not on the row under the
            // pointer.
            int selectedRowIndex = this.categoryFieldsTable.getSelectedRow();

            DataRow selectedRow = (DataRow) this.categoryFieldsTable.getRowAt(selectedRowIndex);
            if (selectedRow == null)
                return;

            this.addCategory.setEnabled(true);

            // Deletion is offered only for a category row with no field rows.
            if (selectedRow.isCategory() && selectedRow.getChildrenCount() == 0)
                this.deleteCategory.setEnabled(true);

            this.treeTableMenu.show(e.getComponent(), e.getPoint().getLocation().x,
                    e.getPoint().getLocation().y);

        }

    }

    // For tree nodes popup menu
    private void enableMenuItems(DefaultMutableTreeNode selectedNode)
    {

        // Add is always enabled. For the root, only Add. For a ConfigNode-backed node, Rename and
        // View Original but never Delete. For a folder, Rename, plus Delete only when no
        // ConfigNode-backed node lies anywhere below it, so deleting a folder never drops config
        // nodes.
        this.addNode.setEnabled(true);

        if (!selectedNode.isRoot())
        {
            this.renameNode.setEnabled(true);
            if (selectedNode.getUserObject() instanceof ConfigTreeNode)
                this.viewOriginal.setEnabled(true);
            else
            {

                boolean hasConfigNode = isChildNodeConfig(selectedNode, false);
                if (!hasConfigNode)
                    this.deleteNode.setEnabled(true);

            }
        }

    }

    /**
     * Returns true if the selected node's children have user object instance of ConfigTreeNode class.
     *
     */
    private boolean isChildNodeConfig(DefaultMutableTreeNode selectedNode, boolean value)
    {
        // Depth-first search that stops at the first ConfigNode-backed descendant. Example: folder
        // A holds folder B, which holds config leaf C. A's only child B is a folder, so the search
        // recurses into B, finds C and returns true. Callers pass false as the starting value.
        boolean result = value;
        for (int i = 0; i < selectedNode.getChildCount(); i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) selectedNode.getChildAt(i);
            if (childNode.getUserObject() instanceof ConfigTreeNode) {
                result = true;
                break;
            }
            else if (!result)
            { // = we go recursively until there is no child leaf
                result = isChildNodeConfig(childNode, result);
            }
            else
                break;
        }

        return result;
    }

    private void disableAllMenuItems()
    {
        this.addNode.setEnabled(false);
        this.deleteNode.setEnabled(false);
        this.renameNode.setEnabled(false);
        this.viewOriginal.setEnabled(false);
    }

    /**
     *  Method to create inner split pane for category fields table view.
     */
    private JSplitPane getInnerSplitPane()
    {
        JSplitPane innerSplitPane = new JSplitPane();
        innerSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        // description splitter node constructor panel

        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setLayout(new BorderLayout(0, 0));
        descriptionPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
                this.DESCRIPTION_LABEL_TEXT, TitledBorder.LEADING,
                TitledBorder.TOP, null, Color.black));
        this.description = new JEditorPane();
        descriptionPanel.add(this.description);

        // tool tip splitter node constructor panel

        JPanel toolTipPanel = new JPanel();
        toolTipPanel.setLayout(new BorderLayout(0, 0));
        toolTipPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null),
                this.TOOLTIP_LABEL_TEXT, TitledBorder.LEADING,
                TitledBorder.TOP, null, Color.black));
        this.toolTip = new JEditorPane();

        toolTipPanel.add(this.toolTip);
        // Both panes start read-only until a table row is selected.
        setEditableEditorPanes(false);

        configureDescriptionAndToolTip();

        innerSplitPane.setLeftComponent(descriptionPanel);
        innerSplitPane.setRightComponent(toolTipPanel);
        // Extra space is split evenly between the description and tooltip panes.
        innerSplitPane.setResizeWeight(0.5);

        return innerSplitPane;
    }

    /**
     * Set focus listener for description and tool tip editor for editing readable data in editor pane.
     *
     */
    private void configureDescriptionAndToolTip()
    {
        // Without these focus listeners, pane text is never written back, so a view-only designer
        // keeps its descriptions unchanged.
        if (this.isEditMode)
        {
            this.description.addFocusListener(this.focusListener);
            this.toolTip.addFocusListener(this.focusListener);
        }
    }

    /**
     *  Method to save the description and tool tip to the list of fields or categories when new data is selected to be edited.
     */
    private void updateDescriptionToolTip()
    {
        // Both references are set only by focusGained on a pane, so nothing is written unless a
        // pane has been focused since the last save.
        if (this.lastSelectedNode == null || this.lastSelectedRow == null)
            return;

        if (this.lastSelectedNode.getUserObject() instanceof ConfigTreeNode)
        {
            ConfigTreeNode configNode = (ConfigTreeNode) this.lastSelectedNode.getUserObject();
            List<Category> categories = configNode.getConfigNode().getCategories();

            // The saved row's position maps to the category or field index, as in the editor
            // listener. Text is trimmed, and multi-line text is wrapped in HTML tags.
            if (this.lastSelectedRow.isCategory())
            {
                int categoryIndex = this.lastSelectedRow.getParent().getChildIndex(this.lastSelectedRow);
                Category category = categories.get(categoryIndex);
                category.setDescription(replaceNewLineWithHtmlTags(this.description.getText()));
                category.setTooltip(replaceNewLineWithHtmlTags(this.toolTip.getText()));
            }
            else
            {
                DataRow categoryRow = (DataRow) this.lastSelectedRow.getParent();

                int categoryIndex = categoryRow.getParent().getChildIndex(categoryRow);
                Category category = categories.get(categoryIndex);

                List<Field> fields = category.getFieldsList();

                int fieldIndex = categoryRow.getChildIndex(this.lastSelectedRow);
                Field field = fields.get(fieldIndex);

                field.setDescription(replaceNewLineWithHtmlTags(this.description.getText()));
                field.setTooltip(replaceNewLineWithHtmlTags(this.toolTip.getText()));
            }
            // Clearing the references after a write keeps a later call from writing cleared or new
            // pane text into the old category or field.
            resetLastSelectedNodeAndRow();
        }

    }

    //replaces new line(\n) character with <HTML> and <BR> tags for proper parsing into XML file
    private String replaceNewLineWithHtmlTags(String value)
    {
        // Example: 'a\nb ' is trimmed to 'a\nb' and stored as '<HTML>a<BR>b</HTML>'. Single-line
        // text is stored trimmed with no tags, and null passes through unchanged.
        if (value == null)
            return value;

        value = value.trim(); // remove leading/trailing spaces

        boolean isNewLinePresent = value.contains("\n");
        if (isNewLinePresent)
            return "<HTML>" + value.replace("\n", "<BR>") + "</HTML>";

        return value;
    }

    /**
     *  Not a generic method to reset the last selected tree node and table row. Should be resetted when curren data is updated to 
     * avoid the updation anywhere else.
     */
    private void resetLastSelectedNodeAndRow()
    {
        this.lastSelectedNode = null;
        this.lastSelectedRow = null;
    }

    private FocusListener createFocusListener()
    {
        return new FocusListener()
        {

            @Override
            public void focusGained(FocusEvent e)
            {
                // Records which tree node and table row the pane text belongs to when editing
                // begins, so a save after a selection change still targets the right item.
                Designer.this.lastSelectedNode = (DefaultMutableTreeNode) Designer.this.configData.getLastSelectedPathComponent();

                Designer.this.lastSelectedRow = (DataRow) Designer.this.categoryFieldsTable
                        .getRowAt(Designer.this.categoryFieldsTable.getSelectedRow());

            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // Saves when focus leaves either pane; the selection listeners also save before
                // they switch items.
                updateDescriptionToolTip();
            }
        };
    }

    /* Method for displaying the panel into a JFrame. */
    public void showInFrame(Dimension dimension)
    {
        // The override sends a close request to performCloseOperation and does not call super, so
        // no other window event gets further handling from this frame.
        frame = new JFrame()
        {
            @Override
            protected void processWindowEvent(WindowEvent e)
            {
                if (e.getID() == WindowEvent.WINDOW_CLOSING)
                {
                    performCloseOperation();
                }

            }
        };
        frame.setTitle(getFrameTitle());
        // getMenu creates the menu bar items, so it must run before disableButtonsAndMenuItems
        // below, which dereferences them.
        frame.setJMenuBar(getMenu());
        frame.getContentPane().add(this);
        // Closing stays under the control of performCloseOperation.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.setPreferredSize(dimension);
        frame.pack();
        frame.setIconImage(IconsFactory.getImageIcon(getClass(), ConfigConstants.ICON_NAME.FRAME_IMAGE.toString()).getImage());
        if (!this.isEditMode)
            disableButtonsAndMenuItems();// to disable certain buttons and menu items of view original JFrame
        MultiMonitorUtilities.centerComponent(frame);
        frame.setVisible(true);
    }

    /**
     *  Method to close the free configuration designer JFrame.
     */
    private void performCloseOperation()
    {
        // Only the main designer asks for confirmation. A view-original designer uses 0, which
        // equals JOptionPane.YES_OPTION, so it closes at once.
        int confirmResult = isMainFrame ? MultiMonitorOptionPane.showConfirmDialog(this,
                "Do you want to exit " + frameTitle + "?", "Confirm Exit?", JOptionPane.YES_NO_OPTION) : 0;

        if (confirmResult == JOptionPane.YES_OPTION)
            closeGUI();

    }

    /* Method for closing the free configuration designer JFrame. */
    public void closeGUI()
    {
        // Clears this designer's own copy of the data; the controller's lists are separate copies
        // and are not touched.
        if (this.currentDesignData != null)
            this.currentDesignData.clear();

        removelisteners();

        frame.setVisible(false);
        frame.dispose();

        // The main designer also disposes its view-original window. A view-original designer
        // instead clears the main designer's reference to it, so the next View Original builds a
        // new window.
        if (isMainFrame)
        {
            if (this.viewOriginalDesigner != null)
            {
                this.viewOriginalDesigner.getFrame().dispose();
                this.viewOriginalDesigner = null;
            }

        }
        else
            mainFrame.viewOriginalDesigner = null;

        // The owner's callback runs only after the frame has been disposed.
        if (this.closable != null)
            this.closable.hanldeClose();

    }

    /**
     * Detaches every listener this designer attached. Removing one that was never added, as
     * happens in view-only mode, has no effect.
     */
    private void removelisteners()
    {
        //remove listeners from various components 
        this.configData.removeMouseListener(this.mouseListener);
        this.configData.removeKeyListener(this.keyListener);
        if (this.treeModelListener != null)
            this.configData.getModel().removeTreeModelListener(this.treeModelListener);
        this.configData.removeTreeSelectionListener(this.treeSelectionListener);

        this.categoryFieldsTable.removeMouseListener(this.mouseListener);
        this.categoryFieldsTable.getSelectionModel().removeListSelectionListener(this.listSelectionListener);

        this.description.removeFocusListener(this.focusListener);
        this.toolTip.removeFocusListener(this.focusListener);
    }

    /**
     * Initializes the menu for this JPanel(Designer) frame.
     */
    private JMenuBar getMenu()
    {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();

        fileMenu.setText("File");
        // The item references are stored in fields so that actionPerformed and
        // disableButtonsAndMenuItems can reach them.
        this.exportData = new JMenuItem("Export Data");
        fileMenu.add(this.exportData);
        this.exportData.addActionListener(this);

        this.importData = new JMenuItem("Import Data");
        fileMenu.add(this.importData);
        this.importData.addActionListener(this);

        fileMenu.addSeparator();

        this.exit = new JMenuItem("Exit");
        fileMenu.add(this.exit);
        this.exit.addActionListener(this);

        menuBar.add(fileMenu);

        JMenu editMenu = new JMenu();
        editMenu.setText("Edit");
        this.restoreOriginal = new JMenuItem("Restore To Original");
        editMenu.add(this.restoreOriginal);
        this.restoreOriginal.addActionListener(this);

        menuBar.add(editMenu);
        return menuBar;

    }

    // to arrange tree nodes and create modifiable tree node objects
    class ConfigTreeNode
    {

        /**
         * Links a tree node to its ConfigNode. The display name is separate from the alias and is
         * what a rename changes; toString returns it as the tree label and as the text that
         * buildNewAlias joins.
         */
        private ConfigNode node;
        private String displayName;

        public ConfigTreeNode(ConfigNode node, String name)
        {
            this.node = node;
            this.displayName = name;
        }

        public ConfigNode getConfigNode()
        {
            return this.node;
        }

        public String getName()
        {
            return this.displayName;
        }

        public void setName(String name)
        {
            this.displayName = name;
        }

        @Override
        public String toString()
        {
            return this.displayName;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Sources are matched by identity. The tree menu branches rely on popupTrigger having
        // selected the clicked node, and dereference the selection path without a null check.
        Object source = e.getSource();

        if (source == this.addNode)
            addNewNode();
        else if (source == this.deleteNode)
        {

            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) this.configData.getSelectionPath()
                    .getLastPathComponent();
            removeNode(selectedNode);
        }
        else if (source == this.renameNode)
        {
            // Starting the editor here runs the same name checks as a direct edit, through
            // ConfigDataTreeCellEditor.
            this.configData.startEditingAtPath(this.configData.getSelectionPath());
        }
        else if (source == this.viewOriginal)
        {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) this.configData.getSelectionPath()
                    .getLastPathComponent();

            if (selectedNode.getUserObject() instanceof ConfigTreeNode)
            {
                ConfigTreeNode selectedConfigNode = (ConfigTreeNode) selectedNode.getUserObject();
                viewOriginal(selectedConfigNode.getConfigNode());
            }

        }
        else if (source == this.deleteCategory)
        {
            deleteCategory();

        }
        else if (source == this.addCategory)
        {
            addNewCategory();
        }
        else if (source == this.importData)
        {
            importData();
        }
        else if (source == this.exportData)
        {
            if (!isStopCellEditing()) // do not export data when cell is edited in tree or table
                return;
            exportData();
        }
        else if (source == this.restoreOriginal)
        {
            restoreToOriginal();
        }
        else if (source == this.applyButton)
        {
            if (!isStopCellEditing()) // do not save data when cell is edited in tree or table
                return;

            // saveChanges returns true on every path, so a successful save is always followed by
            // the confirmation message.
            boolean isSuccess = saveChanges();
            if (isSuccess) {
                MultiMonitorOptionPane.showMessageDialog(this,
                        "Applied the changes made to Config Descriptions meta data.",
                        "Message", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        else if (source == this.viewOriginalButton)
        {
            if (!isStopCellEditing()) // do not open view original window when cell is edited in tree or table
                return;
            viewOriginalButtonPressed();
        }
        else if (source == this.exit)
            performCloseOperation();

    }

    /**
     *  Method which will stop the cell editing in both tree and table.
     */
    private boolean isStopCellEditing()
    {
        // Both editors are asked to stop even when the first one refuses, so either warning can
        // appear. The result is false if either editor kept an invalid value.
        boolean isValid = true;

        if (this.configData.isEditing())
        {
            TreeCellEditor editor = this.configData.getCellEditor();
            if ((editor != null) && (!editor.stopCellEditing()))
                isValid = false;

        }

        if (this.categoryFieldsTable.isEditing())
        {
            TableCellEditor editor = this.categoryFieldsTable.getCellEditor();
            if ((editor != null) && (!editor.stopCellEditing()))
                isValid = false;
        }

        return isValid;
    }

    /**
     * Method to import the data to free configuration data designer.
     */
    private void importData()
    {
        // open a dialog box (Open dialog) to open an XML file.

        JFileChooser fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("XML files", "xml");
        fileChooser.setFileFilter(filter);

        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            String fileName = null;
            try
            {

                fileName = fileChooser.getSelectedFile().getAbsolutePath();
                // call the corresponding import method from Design controller
                DesignController.getInstance().importData(fileName);

            }
            catch (Exception e)
            {
                // On failure the displayed data is left as it was.
                Log.error(Designer.class.getName(), "importData()", e);

                MultiMonitorOptionPane.showMessageDialog(this, "Can not import the file " + fileName,
                        "Import Failure",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // need to update the free configuration Designer with this data
            // now get the data and construct the Tree and update it.
            ConfigNodeMetaData metaData = DesignController.getInstance().getCurrentConfigMetaData();
            this.lastModifiedDate = metaData.getLastModified();
            // The imported data replaces the designer's copy, discarding unsaved edits; the tree,
            // the table and the title are then rebuilt.
            this.currentDesignData = deepCopyConfigNodes(metaData.getConfigNodeList());

            updateJFrameComponents();

            MultiMonitorOptionPane.showMessageDialog(this,
                    "Successfully imported config descriptions meta data.",
                    "Message", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Method that updates various components and attributes of the free configuration designer JFrame.
     */
    private void updateJFrameComponents()
    {
        DefaultTreeModel treeModel = (DefaultTreeModel) this.configData.getModel();
        // setRoot rebuilds the whole tree from the new copy. The table is emptied because its rows
        // belonged to the old tree's nodes.
        treeModel.setRoot(buildTreeNodes());

        this.categoryFieldsTableModel.setOriginalRows(new ArrayList<DataRow>());

        // when import or restore to original option is done from menu bar options for the current designer
        // then the description and tool tip values for the current designer window should be cleared
        clearEditorPanes();

        frame.setTitle(getFrameTitle());
    }

    // get the title for JFrame (including last modified date of data) in new window
    private String getFrameTitle()
    {
        // Example: with last-modified text X the title is 'Configuration Manager Designer - X';
        // with null it is the plain title.
        return (this.lastModifiedDate == null) ? this.frameTitle : this.frameTitle + " - "
                + this.lastModifiedDate;
    }

    private JFrame getFrame()
    {
        return this.frame;
    }

    /**
     * method that restores the free configuration designer data to its original state.
     */
    private void restoreToOriginal()
    {
        // Replaces only the designer's copy with the controller's original descriptor data.
        // Nothing reaches the controller's current metadata until Apply or Export.
        int dialogResult = MultiMonitorOptionPane.showConfirmDialog(this,
                "Are you sure that you want to Restore the Config Descriptions to original state ?",
                "Confirm Restore To Original?",
                JOptionPane.YES_NO_OPTION);

        if (dialogResult == JOptionPane.YES_OPTION)
        {
            Log.notice(Designer.class.getName(), "restoreToOriginal()",
                    "About to restore config descriptions to original state in Configuration Manager Designer.");

            // restore to original will change the lastModifiedDate variable to null and will display the config data as in config files

            List<ConfigNode> configNodes = DesignController.getInstance()
                    .getConfigDescriptorDesignData();
            this.currentDesignData = deepCopyConfigNodes(configNodes);

            // remove the last modified date of data. Because the data is restored to its original, not imported.
            this.lastModifiedDate = null;

            // update the ui
            updateJFrameComponents();

            Log.notice(Designer.class.getName(), "restoreToOriginal()",
                    "Successfully restored config descriptions to original state in Configuration Manager Designer.");

            MultiMonitorOptionPane.showMessageDialog(this,
                    "The config descriptions are restored to their original state.",
                    "Message", JOptionPane.INFORMATION_MESSAGE);

        }

    }

    /**
     * Method for 'View Original' designer.
     * Shows the original data of the selected tree node (Leaf node) in the 'View Original' designer.
     */
    private void viewOriginal(ConfigNode configNode)
    {

        List<ConfigNode> configNodes = DesignController.getInstance().getConfigDescriptorDesignData();
        // indexOf depends on ConfigNode.equals, because the designer holds copies made as new
        // ConfigNode objects rather than the controller's own instances.
        int index = configNodes.indexOf(configNode);

        if (index == -1)
        {
            MultiMonitorOptionPane.showMessageDialog(this,
                    "Can not find the original config description.", "Message",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Wrapped in a one-element list so that launchDesigner expands the whole tree for it.
        List<ConfigNode> actualConfigNode = new ArrayList<>();
        actualConfigNode.add(configNodes.get(index));

        launchDesigner(actualConfigNode);

    }

    /**
     * {@code viewOriginalButtonPressed} method launches {@code Designer} in view original mode showing the original values.
     */
    private void viewOriginalButtonPressed()
    {
        List<ConfigNode> configNodes = DesignController.getInstance().getConfigDescriptorDesignData();
        launchDesigner(configNodes);
    }

    /**
     * {@code getConfigDataTree} return the tree displaying treenodes
     *
     * @return JTree Designer configuration tree
     */
    private JTree getConfigDataTree()
    {
        return this.configData;
    }

    /**
     * {@code launchDesigner} method launches {@code Designer} in view original mode showing the original values.
     * It uses the passed in as parameter the orginial values.
     */
    private void launchDesigner(List<ConfigNode> configNodes)
    {
        // There is one view-original window per main designer: the first call creates it, and
        // later calls reload its data in place.
        if (this.viewOriginalDesigner == null)
        {
            // create view original designer only if null
            this.viewOriginalDesigner = new Designer(configNodes, false);
            // Marks the window as secondary, so closing it skips the confirmation and clears this
            // designer's reference instead of disposing another window.
            this.viewOriginalDesigner.isMainFrame = false;
            this.viewOriginalDesigner.showInFrame(new Dimension(900, 700));
            String title = frameTitle + " ( View Original )";
            // This title replaces the one showInFrame set from getFrameTitle.
            this.viewOriginalDesigner.getFrame().setTitle(title);
            // closeGUI dereferences mainFrame for a secondary window, so the link must be set
            // here.
            this.viewOriginalDesigner.setParentFrame(this);
        }
        else
        {

            // Repeats the steps of updateJFrameComponents on the other instance, except for the
            // title, which keeps its view-original text.
            this.viewOriginalDesigner.currentDesignData = this.viewOriginalDesigner.deepCopyConfigNodes(configNodes);
            DefaultTreeModel model = (DefaultTreeModel) this.viewOriginalDesigner.configData.getModel();
            model.setRoot(this.viewOriginalDesigner.buildTreeNodes());

            this.viewOriginalDesigner.categoryFieldsTableModel.setOriginalRows(new ArrayList<DataRow>());
            this.viewOriginalDesigner.clearEditorPanes();
            this.viewOriginalDesigner.getFrame().setState(Frame.NORMAL); // restore the frame if it is iconified
            this.viewOriginalDesigner.getFrame().setVisible(true);
            this.viewOriginalDesigner.getFrame().toFront();
            // Notifies the model's listeners that the root's label may have changed.
            model.nodeChanged((TreeNode) model.getRoot());
        }

        // A single node comes from the tree's View Original item and is shown fully expanded; the
        // whole list from the button stays collapsed.
        if (configNodes.size() == 1)
            com.jidesoft.tree.TreeUtils.expandAll(this.viewOriginalDesigner.getConfigDataTree());

        // if multiple nodes are being passed don't expand xml designer tree

    }

    /* PArent frame to set the main free configuration designer JFrame from 'View Original' designer JFrame */
    private void setParentFrame(Designer designer)
    {
        this.mainFrame = designer;
    }

    /* TO disable certain buttons and menu items in 'View Original' designer JFrame. */
    private void disableButtonsAndMenuItems()
    {
        this.applyButton.setEnabled(false);
        this.viewOriginalButton.setEnabled(false);
        this.exportData.setEnabled(false);
        this.importData.setEnabled(false);
        this.restoreOriginal.setEnabled(false);

    }

    /**
     * Method to export the data from the free configuration designer JFrame to a file.
     */
    private void exportData()
    {
        //create a dialog box(Save Dialog) to save an XML file

        JFileChooser fileChooser = new JFileChooser();
        // Only a suggested name; the user can pick any location.
        fileChooser.setSelectedFile(new File("configDesigner.xml"));

        int returnVal = fileChooser.showSaveDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            String xmlExtension = ".xml";
            File file = fileChooser.getSelectedFile();
            String filePath = file.getAbsolutePath();

            // The chosen name always ends in .xml. Examples: 'data.txt' becomes 'data.xml',
            // 'report' becomes 'report.xml', and '/tmp/my.dir/file' becomes
            // '/tmp/my.dir/file.xml', because that dot lies before the last separator.
            int extensionIndex = filePath.lastIndexOf(".");
            // a dot before the last separator belongs to a directory name, not to the file extension
            if (extensionIndex == -1 || extensionIndex < filePath.lastIndexOf(File.separator))
            {
                filePath = filePath + xmlExtension;
            }
            else
            {
                filePath = filePath.substring(0, extensionIndex) + xmlExtension;
            }
            file = new File(filePath);

            // The prompt names the directory part of the path; declining leaves both the file and
            // the controller untouched.
            if (file.exists())
            {
                int result = MultiMonitorOptionPane.showConfirmDialog(
                        this,
                        "This location ( " + (filePath.substring(0, filePath.lastIndexOf(File.separator))) + " ) " +
                                "already contains \n"
                                + "a file with the name " + file.getName() + ". Would you like to replace existing file? ",
                        "Confirm File Replace", JOptionPane.YES_NO_OPTION);

                if (result != JOptionPane.YES_OPTION)
                    return;
            }

            // The current tree is handed to the controller first, so the export writes what the
            // designer shows; the title then takes the controller's new last-modified value.
            saveChanges();

            DesignController controller = DesignController.getInstance();
            this.lastModifiedDate = controller.getCurrentConfigMetaData().getLastModified();
            this.frame.setTitle(getFrameTitle());

            boolean isExport = DesignController.getInstance().exportData(filePath);
            if (isExport)
            {
                MultiMonitorOptionPane.showMessageDialog(this, "Successfully exported data to file - "
                        + filePath, "Export Data Status", JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                MultiMonitorOptionPane.showMessageDialog(this, "Failed to export data to file - "
                        + filePath, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Method to set the changes made in the free configuration designer JFrame to the DesignController.
     */
    private boolean saveChanges()
    {

        Log.notice(Designer.class.getName(), "saveChanges()",
                "About to save changes made in Configuration Manager Designer.");

        // Reads the live tree rather than currentDesignData, so moved, renamed and re-aliased
        // nodes are saved in their current places.
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) this.configData.getModel().getRoot();
        List<ConfigNode> finalDesignData = new ArrayList<>();
        // Collects every ConfigNode-backed node in depth-first order, so the saved order follows
        // the tree's layout.
        traverseAllNodes(rootNode, finalDesignData);

        ConfigNodeMetaData configNodeMetaData = new ConfigNodeMetaData();

        // categories without fields are dropped from the saved copy
        List<ConfigNode> copyOfNodes = deepCopyConfigNodes(finalDesignData);
        removeEmptyCategories(copyOfNodes);
        // Only the copy is pruned; the designer's own nodes keep their empty categories, so those
        // stay visible and editable.
        configNodeMetaData.setConfigNodeList(copyOfNodes);

        // get the metadata and set it to the controller

        DesignController designController = DesignController.getInstance();

        designController.setCurrentConfigMetaData(configNodeMetaData);
        // Every save sets the controller's design-XML flag to true.
        DesignController.getInstance().setDesignXMLAvailable(true);
        this.lastModifiedDate = designController.getCurrentConfigMetaData().getLastModified();
        this.getFrame().setTitle(getFrameTitle());

        Log.notice(Designer.class.getName(), "saveChanges()",
                "Successfully saved changes made in Configuration Manager Designer.");

        return true;
    }

    /**
     *  Removes categories from ConfigNode meta data that has no fields.
     */
    private void removeEmptyCategories(List<ConfigNode> configNodes)
    {
        for (ConfigNode configNode : configNodes)
        {
            List<Category> categories = configNode.getCategories();
            if (categories != null)
            {
                Iterator<Category> categoriesIterator = categories.iterator(); // for concurrent modification exception
                while (categoriesIterator.hasNext())
                {
                    Category category = categoriesIterator.next();
                    // A null field list counts as empty. Example: categories with 2, 0 and null
                    // fields leave only the first.
                    if (category.getFieldsList() == null || category.getFieldsList().size() == 0)
                        categoriesIterator.remove();
                }
            }
        }
    }

    /**
     *  Traverses all Tree Nodes and adds the internal ConfigNode object to a list.
     */
    private void traverseAllNodes(DefaultMutableTreeNode rootNode, List<ConfigNode> finalDesignData)
    {
        for (int i = 0; i < rootNode.getChildCount(); i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            // A ConfigNode-backed node that also has children contributes itself first and then
            // its descendants.
            if (childNode.getUserObject() instanceof ConfigTreeNode)
            {
                ConfigTreeNode userObject = (ConfigTreeNode) childNode.getUserObject();
                finalDesignData.add(userObject.getConfigNode());
            }
            if ((childNode.getChildCount()) > 0)
                traverseAllNodes(childNode, finalDesignData);
        }
    }

    /**
     * Deletes the selected category from categoryFieldsTable.
     */
    private void deleteCategory()
    {

        // The popup enables this only for a category row with no field rows.
        DataRow selectedRow = (DataRow) this.categoryFieldsTable.getRowAt(this.categoryFieldsTable.getSelectedRow());

        // The row leaves the table first. Then the first Category whose alias exactly equals the
        // row's text (case-sensitive) is removed from the config node.
        selectedRow.getParent().removeChild(selectedRow);
        String aliasName = (String) selectedRow.getValueAt(0);

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) this.configData.getLastSelectedPathComponent();
        ConfigTreeNode configData = (ConfigTreeNode) node.getUserObject();
        List<Category> categories = configData.getConfigNode().getCategories();

        for (Category category : categories)
        {
            if (category.getAlias().equals(aliasName)) {
                categories.remove(category);
                // Stopping right after the removal ends the for-each before it would continue over
                // the modified list.
                break;
            }
        }

    }

    /**
     * Adds a new category in the IDesigner categoryFieldsTable.
     */
    private void addNewCategory()
    {

        TreeTable table = this.categoryFieldsTable;

        DataRow selectedRow = (DataRow) table.getRowAt(table.getSelectedRow());

        // The new category goes right after the selected category, or after the category holding
        // the selected field. Example: for a field under the category at index 2, the new one is
        // inserted at index 3.
        if (selectedRow.isCategory())
        {
            int index = selectedRow.getParent().getChildIndex(selectedRow);
            addCategoryAt(selectedRow.getParent(), ++index);
        }
        else
        {
            Expandable category = selectedRow.getParent();
            int index = category.getParent().getChildIndex(category);
            addCategoryAt(category.getParent(), ++index);
        }
    }

    private void addCategoryAt(Expandable row, int index)
    {
        // Counts existing aliases that start with the default name to pick a suffix. Example: with
        // 'New Category' and 'New Category1' present, count is 2 and the name is 'New Category2';
        // with none, the name is 'New Category'.
        int count = 0;

        for (int i = 0; i < row.getChildrenCount(); i++)
        {
            DataRow category = (DataRow) row.getChildAt(i);
            if (category.getValueAt(0).toString().startsWith(DEFAULT_CATEGORY_NAME))
                count++;
        }

        String newCategoryName = (count == 0) ? DEFAULT_CATEGORY_NAME : DEFAULT_CATEGORY_NAME + count;
        DataRow newCategory = new DataRow(newCategoryName);

        // The row and the Category are inserted at the same index, so the table and the category
        // list keep matching positions.
        row.addChild(index, newCategory);
        addCategoryToConfigObject(newCategoryName, index);

        this.categoryFieldsTable.setSelectedRow(newCategory);

        // Opens the editor on the alias column: column 0 when its header still matches the model's
        // first column name, otherwise column 1.
        if (this.categoryFieldsTable.getColumnName(0).equals(CategoryFieldsTreeTableModel.COLUMN_NAMES[0]))
            this.categoryFieldsTable.editCellAt(this.categoryFieldsTable.getSelectedRow(), 0);
        else // in case columns are rearranged program does not rely on column order
            this.categoryFieldsTable.editCellAt(this.categoryFieldsTable.getSelectedRow(), 1);

        // Scrolls the new row into view, since it may be inserted below the visible area.
        this.categoryFieldsTable.scrollRectToVisible(this.categoryFieldsTable.getCellRect(this.categoryFieldsTable
                .getSelectedRow(), 0, true));

    }

    private void addCategoryToConfigObject(String newCategoryName, int index)
    {

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) this.configData.getLastSelectedPathComponent();
        ConfigTreeNode configObject = (ConfigTreeNode) selectedNode.getUserObject();
        // Starts with an empty field list, so unless fields are added the category is dropped from
        // saved data by removeEmptyCategories.
        Category newCategory = new Category();
        newCategory.setAlias(newCategoryName);
        newCategory.setFieldsList(new ArrayList<Field>());
        configObject.getConfigNode().getCategories().add(index, newCategory);

    }

    private void removeNode(DefaultMutableTreeNode selectedNode)
    {
        DefaultTreeModel model = (DefaultTreeModel) this.configData.getModel();
        TreeNode parentNode = selectedNode.getParent();
        // removeNodeFromParent fires treeNodesRemoved, which the model listener ignores. The
        // structure refresh on the parent then redraws that level with its expansion restored.
        model.removeNodeFromParent(selectedNode);
        fireNodeStructureChanged(this.configData, parentNode);
    }

    private void addNewNode()
    {

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) this.configData.getSelectionPath()
                .getLastPathComponent();
        // The suffix is chosen as in addCategoryAt, counting children whose label starts with 'New
        // Node'.
        int count = 0;

        for (int i = 0; i < selectedNode.getChildCount(); i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) selectedNode.getChildAt(i);
            if (childNode.toString().startsWith(DEFAULT_NODE_NAME))
                count++;
        }

        String nodeName = (count == 0) ? DEFAULT_NODE_NAME : DEFAULT_NODE_NAME + count;

        // The new node is a folder holding a String, never a ConfigTreeNode, and goes first under
        // the selected node. Inserting through the node itself sends no insert event; the model
        // hears of it only through nodeStructureChanged.
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(nodeName);
        selectedNode.insert(newNode, 0);

        fireNodeStructureChanged(this.configData, selectedNode);

        TreePath newNodePath = new TreePath(newNode.getPath());
        this.configData.expandPath(newNodePath);
        this.configData.setSelectionPath(newNodePath);
        // Editing starts at once so the folder can be named; the sibling name checks apply when
        // editing stops.
        this.configData.startEditingAtPath(newNodePath);

    }

    // fires tree change event
    private void fireNodeStructureChanged(JTree configData, TreeNode root)
    {
        // nodeStructureChanged makes JTree drop the expanded state below the node, so the
        // expansion state is saved before the call and restored after it.
        Enumeration<TreePath> expansionState = com.jidesoft.tree.TreeUtils
                .saveExpansionStateByTreePath(configData);

        ((DefaultTreeModel) configData.getModel()).nodeStructureChanged(root);
        com.jidesoft.tree.TreeUtils.loadExpansionStateByTreePath(configData, expansionState);
    }

    /**
     * Callback for whoever owns the designer window, invoked at the end of closeGUI.
     */
    public interface Closable
    {
        public void hanldeClose();
    }

}
