/*
 * Builds a Swing panel that shows configuration nodes in a filterable tree and keeps that tree in
 * step with config save, add, rename, delete, duplicate and validation events. setupGUI calls
 * createTree, which asks the subclass for the root through createConfigTreeNodes and installs a
 * chain of cell renderers, then puts a quick-filter field on top of the tree. Two listeners feed
 * changes in: one registered with ConfigEventController and one registered with the config
 * manager. Both hand their work to the Swing event thread with invokeLater, where
 * handleConfigSaved and handleConfigDeleted replace node user objects or remove nodes and then
 * reload. addListeners and removeListeners register and release the same listener instances, so
 * they are meant to be called as a pair.
 */
package com.aldavio.configuration.ui.tree;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.IAddNodeValueProvider;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.DuplicateConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.ConfigEventController;
import com.aldavio.configuration.ui.table.GlobalPropertiesConfigTable;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.configuration.util.ConfigTreeNodeComparator;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.tree.TreeExpandCollapsePanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.StringUtils;

/**
 * Config navigation tree used to navigate the global config
 * configs
 */
public abstract class AbstractConfigNavigationTree extends AbstractTreeViewer
{
    private static final long serialVersionUID = 1L;

    /**
     * TreeSelectionListener that is notified of the selection in a node
     */
    protected TreeSelectionListener treeSelectionListener = null;
    /**
     * Created by a field initializer, so it exists before any constructor body runs. For most
     * event kinds it skips locally raised events and forwards the rest to the handlers on the
     * event thread.
     */
    private ConfigEventController.ConfigUIListener localConfigListener = createLocalConfigListener();
    /**
     * Built through the overridable createConfigListener while this class's fields are being
     * initialized, so an override runs before the subclass's own fields are set.
     */
    protected ConfigListener configListener = createConfigListener();
    protected String sessionUser;
    protected Set<String> users;
    private GlobalPropertiesConfigTable table;
    /**
     * Looked up once from the startup singleton when the object is built; addListeners and
     * removeListeners both use this same manager.
     */
    private IConfigManager configManager = ConfigManagerStartup.getInstance().getConfigManager();
    protected ConfigMutableTreeNode rootNode = new ConfigMutableTreeNode("ROOT");

    /* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.tree.AbstractTreeViewer#getTree()
	 */
    public JTree getTree()
    {
        return tree;
    }

    /* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.tree.AbstractTreeViewer#getTreeModel()
	 */
    public DefaultTreeModel getTreeModel()
    {
        return treeModel;
    }

    /* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.tree.AbstractTreeViewer#shouldPersistConfig()
	 */
    public boolean shouldPersistConfig()
    {
        return true;
    }

    /* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.tree.AbstractTreeViewer#createTree()
	 */
    public void createTree()
    {
        // The subclass supplies the full node hierarchy. treeModel is not set on the JTree here;
        // setupGUI later gives the tree the filter field's display model instead.
        DefaultMutableTreeNode treeNode = createConfigTreeNodes();
        treeModel = new DefaultTreeModel(treeNode);
        // The no-argument JTree starts with Swing's default sample model until setupGUI replaces
        // it.
        tree = new JTree();
        tree.setSelectionModel(treeSelectionModel);
        // Lets several unrelated nodes be selected at once, which handleConfigDeleted relies on
        // when it adds a selection path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(createTreeCellRenderer());
        tree.setShowsRootHandles(true);
        tree.setRootVisible(true);
    }

    /* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.tree.AbstractTreeViewer#createTreeCellRenderer()
	 */
    protected TreeCellRenderer createTreeCellRenderer()
    {
        // Each renderer is built with the previous one as its argument. The chain starts from the
        // global renderer, which has no predecessor, and ends with ConfigTreeCellRenderer as the
        // one returned to the tree.
        DefaultTreeCellRenderer globalRenderer = new GlobalConfigTreeCellRenderer(null);
        DefaultTreeCellRenderer singleInstanceRenderer = new SingleInstanceConfigTreeCellRenderer(
                globalRenderer);
        DefaultTreeCellRenderer readOnlyRenderer = new ReadOnlyConfigTreeCellRenderer(
                singleInstanceRenderer);
        DefaultTreeCellRenderer uncommittedRenderer = new UnCommitedConfigTreeCellRenderer(
                readOnlyRenderer);
        DefaultTreeCellRenderer validationRenderer = new ValidationErrorConfigTreeCellRenderer(
                uncommittedRenderer);

        DefaultTreeCellRenderer lazyNodeRenderer = new LazyConfigNodeTreeCellRenderer(
                validationRenderer);
        TreeCellRenderer treeCellRenderer = new ConfigTreeCellRenderer(lazyNodeRenderer);

        return treeCellRenderer;
    }

    /* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.tree.AbstractTreeViewer#addListeners()
	 */
    public void addListeners()
    {
        // Superclass listeners are added first, then the tree selection listener and the local UI
        // listener.
        super.addListeners();
        tree.addTreeSelectionListener(treeSelectionListener);
        ConfigEventController.getInstance().addConfigListener(localConfigListener);
        try
        {
            // If registration with the config manager fails, the exception is logged at level 5
            // and swallowed. The tree still works but gets no events from the manager.
            configManager.addConfigListener(configListener);
        }
        catch (Exception e)
        {
            Log.logException(5, e);
            // ignore for now
        }
    }

    /* (non-Javadoc)
	 * @see com.aldavio.configuration.ui.tree.AbstractTreeViewer#removeListeners()
	 */
    public void removeListeners()
    {
        super.removeListeners();
        tree.removeTreeSelectionListener(treeSelectionListener);
        ConfigEventController.getInstance().removeConfigListener(localConfigListener);
        try
        {
            // This mirrors addListeners: a failure is logged and swallowed so the rest of the
            // teardown has already finished.
            configManager.removeConfigListener(configListener);
        }
        catch (Exception e)
        {
            Log.logException(5, e);
            // ignore for now
        }
    }


    /**
     * Initializes the Tree in Global Properties screen.
     */
    protected void setupGUI()
    {
        setLayout(new BorderLayout(6, 6));

        // createTree must run first, because every later step uses tree.
        createTree();

        QuickTreeFilterField field = createQuickFilteredField();

        JPanel treePanel = new JPanel(new BorderLayout(2, 2));
        treePanel.setBorder(BorderFactory.createCompoundBorder(new JideTitledBorder(
                new PartialEtchedBorder(1, 1), "", 4,
                1), BorderFactory.createEmptyBorder(0, 0, 0, 0)));

        // From here on the tree shows the filter field's display model rather than treeModel
        // directly. handleConfigDeleted switches filters off and on again on this display model
        // around its removals.
        tree.setModel(field.getDisplayTreeModel());
        field.setTree(tree);
        treePanel.add(new JideScrollPane(tree), BorderLayout.CENTER);

        // Installs type-ahead search on the tree itself, separate from the filter field.
        SearchableUtils.installSearchable(tree);

        setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        //add the search and other controls to North
        JPanel filterPanel = new JPanel(new BorderLayout());
        filterPanel.add(field, BorderLayout.CENTER);

        //add expand / collapse buttons
        filterPanel.add(new TreeExpandCollapsePanel(this.tree, true), BorderLayout.WEST);

        // When filtering is not supported, the filter panel is built but never added, so the
        // expand/collapse buttons are not shown either.
        if (shouldSupportTreeFilter())
        {
            add(filterPanel, BorderLayout.NORTH);
            add(treePanel, BorderLayout.CENTER);
        }
        else
        {
            add(treePanel, BorderLayout.CENTER);
        }

        setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 3));

        // Runs after all components are added, so the tree opens fully expanded.
        expandAll();
    }

    /**
     * Subclasses return the root of the config hierarchy; createTree calls this on each build.
     */
    protected abstract DefaultMutableTreeNode createConfigTreeNodes();

    private ConfigEventController.ConfigUIListener createLocalConfigListener()
    {
        return new ConfigEventController.ConfigUIListenerAdapter()
        {
            private static final long serialVersionUID = 1L;

            /** {@inheritDoc} */
            public void configAdded(final AddConfigEvent addConfigEvent)
            {
                // A locally raised event returns at once. Any other event is handled later on the
                // Swing event thread so that tree changes happen there.
                if (addConfigEvent.isLocalEvent())
                    return;
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        handleConfigAdded(addConfigEvent.getParentConfig(),
                                addConfigEvent.getNewConfig(), addConfigEvent.getConfigDescription(),
                                true);
                    }
                });
            }

            public void configValidationFailed(final ConfigEvent configEvent)
            {
                if (configEvent.isLocalEvent())
                    return;

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // A validation failure raised elsewhere rebuilds the whole tree with
                        // reloadTree rather than patching single nodes.
                        reloadTree();
                    }
                });
            }

            /** {@inheritDoc} */
            public void configSaved(final SaveConfigEvent saveConfigEvent)
            {
                if (saveConfigEvent.isLocalEvent())
                    return;

                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        handleConfigSaved(saveConfigEvent);
                    }
                });
            }

            /** {@inheritDoc} */
            public void configRenamed(final RenameConfigEvent renameConfigEvent)
            {
                if (renameConfigEvent.isLocalEvent())
                    return;
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // The node paths are updated first, then the whole tree is reloaded.
                        handleConfigRenamed(renameConfigEvent.getOldPath(), renameConfigEvent
                                .getNewPath());
                        reloadTree();
                    }
                });
            }

            /** {@inheritDoc} */
            public void configDeleted(final DeleteConfigEvent deleteConfigEvent)
            {
                // This handler works the other way round from the others: only local events are
                // handled, and only when the event carries no config paths. Events that have paths
                // return without doing anything, and non-local events are ignored.
                if (deleteConfigEvent.isLocalEvent())
                {
                    Set<ConfigPath> paths = deleteConfigEvent.getConfigPaths();
                    if (paths != null && !paths.isEmpty())
                        return;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // The removal here uses the Config set from getConfigs, not paths.
                            handleConfigDeleted(deleteConfigEvent.getConfigs());
                        }
                    });
                }
            }

            public void configDuplicated(final DuplicateConfigEvent duplicateConfigEvent)
            {
                if (duplicateConfigEvent.isLocalEvent())
                    return;
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // A duplicate is handled as a save of the target config, wrapped in a new
                        // SaveConfigEvent that carries the source id.
                        handleConfigSaved(new SaveConfigEvent(duplicateConfigEvent.getSourceId(),
                                duplicateConfigEvent.getToConfig()));
                    }
                });
            }
        };
    }

    /**
     * Method which creates a config listener. Override this to return your own config listener
     *
     * @return ConfigListener instance
     */
    protected ConfigListener createConfigListener()
    {
        // These handlers do no isLocalEvent check of their own. handleConfigSaved filters out
        // local events itself, while handleConfigDeleted(ConfigEvent) does not.
        return new ConfigListenerAdapter()
        {
            private static final long serialVersionUID = 1L;

            /**
             * Invoked as soon as a config is saved
             *
             * @param saveEvent - SaveConfigEvent
             */
            public void configSaved(final SaveConfigEvent saveEvent)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        handleConfigSaved(saveEvent);
                    }
                });
            }

            /**
             * Invoked as soon as a config is deleted
             *
             * @param deleteEvent - DeleteConfigEvent
             */
            public void configDeleted(final DeleteConfigEvent deleteEvent)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        handleConfigDeleted(deleteEvent);
                    }
                });
            }

            public void configRenamed(final RenameConfigEvent renameEvent)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        // handle rename
                        handleConfigRenamed(renameEvent.getOldPath(), renameEvent.getNewPath());
                        // Reloads the whole tree after the paths are updated, as the local
                        // listener does.
                        reloadTree();
                    }
                });
            }
        };
    }

    /**
     * All the saved configs are updated in the tree. If the config was added(none of the nodes were
     * existing) tree is refreshed after adding the new nodes to the tree
     * <p/>
     * todo - if a huge set of config changes are published, try reloading the subtree instead of
     * reloading the whole tree
     */
    protected void handleConfigSaved(ConfigEvent configEvent)
    {
        // A non-save event returns here with no change. The predicate returns false for null, so a
        // null event also returns here. Local saves are skipped on the next line.
        if (!InstanceofPredicate.getInstance(SaveConfigEvent.class).evaluate(configEvent)) return;
        if (configEvent.isLocalEvent()) return;

        SaveConfigEvent saveConfigEvent = (SaveConfigEvent) configEvent;

        Set<Config> configs = saveConfigEvent.getConfigs();

        // The configs are split by the current user's privileges. Privileged configs are updated
        // or added in the tree; the rest (all configs minus the privileged ones, via
        // CollectionUtils.subtract) are removed from it.
        Collection<Config> privilegedConfigs = ConfigPermissionManager.getUserPrivilegedConfigs(configs);
        Collection<Config> unPrivilegedConfigs = CollectionUtils.subtract(configs, privilegedConfigs);

        //for read only configs user should get an updated tree
        for (Config config : privilegedConfigs)
        {
            // A config whose key has no known description is skipped.
            ConfigDescription configDescription = ConfigCollectionManager.getInstance()
                    .getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
            if (configDescription == null) continue;

            ConfigTreeNode treeNode = null;
            // Global and multi-instance global configs get a node named after the user or group.
            // If that name is empty, the code falls through to the plain node below.
            if (configDescription.isGlobal() || configDescription.isMultiInstanceGlobal())
            {
                String nodeName = GlobalPropertiesManager.getUserOrGroupName(config);
                if (StringUtils.isNotEmpty(nodeName))
                    treeNode = new ConfigTreeNode(configDescription, config, false, nodeName);
            }
            if (treeNode == null)
            {
                treeNode = new ConfigTreeNode(configDescription, config, false);
                // A single-instance node is named after the last path segment of the description's
                // display name.
                if (!configDescription.hasMultipleInstances())
                    treeNode.setNodeName(
                            ConfigHelper.getConfigDescriptionLastPath(ConfigNodeUtil.getDisplayName(configDescription)));
            }

            // Searches the tree for an existing node that matches treeNode. If one is found, it
            // only gets the new ConfigTreeNode as its user object (the else branch below).
            DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) TreeUtils.findTreeNode(getTree(), treeNode);
            if (defaultMutableTreeNode == null)
            {
                //might be a config added event and would happen only for single instance configs
                //set the user object of the node

                if (!configDescription.hasMultipleInstances())
                {
                    // A single-instance node may already be in the tree without an id, so the
                    // search uses an id-less copy. If no such node is found, this config leaves
                    // the tree unchanged.
                    Config singleInstanceConfig = config.copy();
                    singleInstanceConfig.setId(null);
                    defaultMutableTreeNode = (DefaultMutableTreeNode) TreeUtils.findTreeNode(getTree(),
                            new ConfigTreeNode(configDescription, singleInstanceConfig, false));
                    if (defaultMutableTreeNode != null)
                    {
                        defaultMutableTreeNode.setUserObject(treeNode);
                    }
                }
                else
                {
                    // For multi-instance configs, a parent config is built with the same key. For
                    // user or group multi-instance configs, the id is split on '!' and the second
                    // part becomes the parent id: for example, id "a!b!c" gives parent id "b".
                    // With fewer than two parts, the parent id stays unset.
                    Config parentConfig = new Config();
                    try
                    {
                        parentConfig.setKey(config.getKey());
                        if (GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(config))
                        {
                            String[] ids = config.getId().split("!");
                            if (ids.length >= 2)
                                parentConfig.setId(ids[1]);
                        }
                        // The last argument is true only when the event carries exactly one
                        // config.
                        handleConfigAdded(parentConfig, config, configDescription, configs.size() == 1);
                    }
                    catch (Exception e)
                    {
                        // A failure is logged with the config and parent, and the loop goes on
                        // with the next config.
                        Log.error(getClass().getName(), "handleConfigSaved",
                                "Exception occurred while adding config " + config + " to parent " + parentConfig,
                                new Object[]{e.getMessage()});
                    }
                }
            }
            else
            {
                defaultMutableTreeNode.setUserObject(treeNode);
            }
        }

        // Existing nodes for unprivileged configs are detached directly from their parent. This
        // fires no model events; the reloadTree call at the end refreshes the view.
        for (Config config : unPrivilegedConfigs)
        {
            ConfigDescription configDescription = ConfigCollectionManager.getInstance()
                    .getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
            if (configDescription == null) continue;
            ConfigTreeNode treeNode = new ConfigTreeNode(configDescription, config, false);
            DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) TreeUtils.findTreeNode(getTree(), treeNode);
            if (defaultMutableTreeNode != null)
                defaultMutableTreeNode.removeFromParent();
        }

        // A single full reload covers all the changes, whatever the number of configs in the
        // event.
        reloadTree();
    }


    protected void handleConfigDeleted(ConfigEvent configEvent)
    {
        // The cast assumes a DeleteConfigEvent. A null or empty path set means there is nothing to
        // do.
        DeleteConfigEvent deleteConfigEvent = (DeleteConfigEvent) configEvent;
        Set<ConfigPath> deletedConfigPaths = deleteConfigEvent.getConfigPaths();
        if (deletedConfigPaths == null || deletedConfigPaths.isEmpty()) return;

        Set<Config> configs = new HashSet<>();

        // Each path becomes a lookup Config that carries only a key (the description path) and an
        // id (the instance name).
        for (ConfigPath path : deletedConfigPaths)
        {
            Config config = new Config();
            config.setKey(path.getConfigDescriptionPath());
            config.setId(path.getInstanceName());
            configs.add(config);
        }

        try
        {
            handleConfigDeleted(configs);

        }
        catch (Exception e)
        {
            Log.logException(5, e);
            // Any failure is logged and also passed to UIUtils.showError with the inherited parent
            // component.
            UIUtils.showError(e.getMessage(), parent);
        }
    }

    protected void handleConfigDeleted(Set<Config> configsToBeDeleted)
    {
    	// The expansion state is captured before any removal so it can be restored after the
    	// reload. This happens even when the set turns out to be empty.
    	Enumeration<TreePath> expansionPath = getTreeExpansionPath();

        if (CollectionUtils.isEmpty(configsToBeDeleted)) return;

        DefaultMutableTreeNode parent = null;
        TreePath selectionPath = null;
        // While a search text is active, filtering is switched off and the display model
        // refreshed, so the removals work on the unfiltered tree. Filtering is switched back on
        // after the loop.
        String searchText = field.getSearchingText();
        if (StringUtils.isNotEmpty(searchText)) //remove filter
        {
            this.field.getDisplayTreeModel().setFiltersApplied(false);
            this.field.getDisplayTreeModel().refresh();
        }

        for (Config c : configsToBeDeleted)
        {
            ConfigDescription cd = ConfigCollectionManager.getInstance()
                    .getConfigDescriptionCollection().lookupByConfigKey(c.getKey());
            if (cd == null)
            {
                Log.error(getClass().getName(), "handleConfigDeleted",
                        "Failed fetching configDescriptin from collection : " + c.getKey());
                continue;
            }

            DefaultMutableTreeNode nodeToBeDeleted =
                (DefaultMutableTreeNode) TreeUtils.findTreeNode(getTree(), new ConfigTreeNode(cd, c, false));

            if (nodeToBeDeleted == null)
            {
                Log.error(getClass().getName(), "handleConfigDeleted",
                        "Failed retriving Tree node from Tree : ID " + c.getId());
                continue;
            }

            // A node with no parent (the root) is left in place and does not affect the selection.
            parent = (DefaultMutableTreeNode) nodeToBeDeleted.getParent();
            if (parent != null)
            {
                // Removing through treeModel, rather than through the node, notifies the model's
                // listeners.
                treeModel.removeNodeFromParent(nodeToBeDeleted);
                Log.info(getClass().getName(), "handleConfigDeleted",
                        nodeToBeDeleted + " Deleted successfully");

                boolean parentRemoved = false;
                DefaultMutableTreeNode par = null;
                // For a multi-instance global config whose id contains '!', an intermediate parent
                // left with no children is also removed. Its own parent then becomes the node to
                // reload.
                if (cd.isMultiInstanceGlobal() && c.getId().contains("!") && parent.getChildCount() == 0)
                {
                    par = (DefaultMutableTreeNode) parent.getParent();
                    if (par != null)
                    {
                        treeModel.removeNodeFromParent(parent);
                        parentRemoved = true;
                        parent = par;
                    }
                }

                // Only the first removed node sets the selection: the grandparent when the
                // intermediate node was also removed, otherwise the direct parent.
                if (selectionPath == null)
                {
                    if (parentRemoved && par != null)
                        // set selection on parent when user node removes due to no more instances
                        selectionPath = new TreePath(par.getPath());
                    else
                        selectionPath = new TreePath(parent.getPath());
                }
            }
        }

        if (StringUtils.isNotEmpty(searchText)) //refresh the filter
        {
            this.field.getDisplayTreeModel().setFiltersApplied(true);
            this.field.getDisplayTreeModel().refresh();
        }

        // parent holds the value from the last node processed, so only that subtree is reloaded.
        if (parent != null)
        {
            treeModel.reload(parent);
        }
        // Expansion must be restored after the reload, because the reload collapses the reloaded
        // subtree.
        setTreeExpansionPath(expansionPath);//tree is reloaded; so need to set the expansion after that

        if (selectionPath != null) // do after expansion of tree nodes above, to show selection clearly
        {
            // The path is added to the current selection rather than replacing it, and its subtree
            // is expanded after the expansion state is restored.
            tree.addSelectionPath(selectionPath);
            TreeUtils.expandAll(tree, selectionPath, true);
        }
    }

    /**
     * This is an empty hook; calling it has no effect on the tree.
     */
    public void udpateTreeModel(Object obj)
    {
    }

    /**
     * Subclasses load child nodes in response to a selection change.
     */
    public abstract void loadChildren(TreeSelectionEvent event);


    /**
     * Offers the user names in the set through IAddNodeValueProvider; getName always returns null.
     */
    static class UserAddNodeProvider implements IAddNodeValueProvider
    {
        Set<String> users;

        public UserAddNodeProvider(Set<String> users)
        {
            // Keeps the caller's set as given; getValues reads it each time it is called.
            this.users = users;
        }

        /* (non-Javadoc)
      * @see com.aldavio.configuration.IAddNodeValueProvider#getValues()
      */
        public List<?> getValues()
        {
            // Builds a new list on each call, in the set's iteration order.
            List<String> usersList = new ArrayList<String>();
            usersList.addAll(users);
            return usersList;
        }

        /* (non-Javadoc)
      * @see com.aldavio.configuration.IAddNodeValueProvider#getName()
      */
        public String getName()
        {
            return null;
        }

    }

    /**
     * Turns a description whose default value is a class name into a page node. The class is
     * loaded and created through its no-argument constructor, and only an IConfigTreePage instance
     * is wrapped in a ConfigMutableTreeNode. A non-string default, a load or instantiation
     * failure, or any other type gives null.
     */
    protected ConfigMutableTreeNode getPageNode(ConfigDescription configDescription)
    {
        if (!(configDescription.getDefaultValue() instanceof String))
            return null;
        if (configDescription.getDefaultValue() instanceof String)
        {
            String className = (String) configDescription.getDefaultValue();
            Object value = null;
            try
            {
                value = Class.forName(className).newInstance();
            }
            catch (Exception e)
            {
                // A failure to load or instantiate the class is logged at level 5, and no node is
                // made.
                Log.logException(5, "Unable to load the class : " + className, e);
                return null;
            }
            if (value != null && value instanceof IConfigTreePage)
            {
                IConfigTreePage configTreePage = (IConfigTreePage) value;
                return new ConfigMutableTreeNode(configTreePage);
            }
            else
                Log.error(getClass().getName(), "createConfigTreeNodes",
                        "Invalid type encountered for ConfigDescription : " + configDescription.getKey()
                                + ", Type : " + value.getClass().getName()
                                + ", Expecting IConfigTreePage");
        }
        else
            Log.error(getClass().getName(), "createCOnfigTreeNodes()",
                    "Failed adding config node for Config Description: "
                            + configDescription.getKey()
                            + ", Reason : config page provided is "
                            + configDescription.getDefaultValue().getClass()
                            + ", Expecting class name of the page");
        return null;
    }

    public static List<ConfigNode> getSortedConfigNodes()
    {
        // Sorts the list returned by getConfigNodeList in place with ConfigTreeNodeComparator and
        // returns that same list.
        List<ConfigNode> configNodes = DesignController.getInstance().getCurrentConfigMetaData().getConfigNodeList();
        Collections.sort(configNodes, new ConfigTreeNodeComparator());
        return configNodes;
    }

    /**
     * Standalone launcher. args[0] is the database user and also the user passed to startup and to
     * ConfigNavigationTree; args[1] is the password. Fewer than two arguments cause an index
     * exception.
     */
    public static void main(String[] args) throws Exception
    {
        PropertyFile.getInstance().init(new Properties());
        System.setProperty("DB_URL", "jdbc:oracle:thin:@localhost:1521:PTS");
        System.setProperty("DB_User", args[0]);
        System.setProperty("DB_Password", args[1]);
        ConfigManagerStartup.getInstance().start(ConfigManagerFactory.getInstance()
                .getConfigManager(), args[0]);
        ConfigNavigationTree tree = new ConfigNavigationTree(null, args[0], null);
        UIUtils.showInFrame(null, tree);
    }
}
