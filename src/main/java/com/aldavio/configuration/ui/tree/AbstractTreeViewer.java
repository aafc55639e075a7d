package com.aldavio.configuration.ui.tree;

import com.indigo.utils.Log;
import com.jidesoft.tree.QuickTreeFilterField;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.action.ConfigActionUtils;
import com.aldavio.configuration.ui.popupproviders.MultipleInstanceConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.NonGlobalLeafNodePopupProvider;
import com.aldavio.configuration.ui.popupproviders.UserOrGroupLeafNodePopupProvider;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.ui.tree.AutoExpandQuickTreeFilterField;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.functors.InstanceofPredicate;

/**
 * This class represents the abstract Tree that will be displayed on the left
 * side panel in Tree View. Child classes of this class can implement to create
 * different tree viewers required at different places.
 * 
 */
public abstract class AbstractTreeViewer extends JPanel {

	/**
	 * serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Tree widget
	 */
	protected JTree tree;

	/**
	 * TreeModel of the left side panel
	 */
	protected DefaultTreeModel treeModel;

	/**
	 * Mouse listener on the JTree widget, responsible for performing operations
	 * on mouse clicks
	 */
	private MouseListener mouseListener = createMouseListener();

	/**
	 * Window ancestor of this panel, used as the parent for dialogs
	 */
	protected Window parent = SwingUtilities.getWindowAncestor(this);

	@Override
	public void addNotify() {
		super.addNotify();
		parent = SwingUtilities.getWindowAncestor(this);
	}

	/**
	 * Filter field for the Tree
	 */
	protected QuickTreeFilterField field;

	/**
	 * Selection model for the tree created here
	 */
	protected CustomTreeSelectionModel treeSelectionModel = new CustomTreeSelectionModel();

	/**
	 * Method responsible for creating the initial view of the tree.
	 */
	public abstract void createTree();

	/**
	 * Method to return the JTree represented by this class
	 * 
	 * @return JTree of the viewer
	 */
	public abstract JTree getTree();

	/**
	 * Method to return the DefaultTreeModel for the viewer
	 * 
	 * @return DefaultTreeModel for tree in viewer
	 */
	public abstract DefaultTreeModel getTreeModel();
	
	/**
	 * Returns whether the config should be persisted.
	 * 
	 * @return
	 */
	public abstract boolean shouldPersistConfig();
	
	/**
	 * for moving/copying branch, undo and redo, need to update the tree model
	 * 
	 * @param obj
	 */
	public abstract void udpateTreeModel(Object obj);

	/**
	 * Method to return the selected TreePaths
	 * 
	 * @return TreePath[]
	 */
	public TreePath[] getSelectedPaths() {
		return getTree().getSelectionPaths();
	}

	/**
	 * Method to return the Selected Tree Node
	 * 
	 * @return DefaultMutableTreeNode selected
	 */
	public DefaultMutableTreeNode getSelectedNode() {
		// The first selected path is used. Returns null when nothing is selected.
		TreePath treePath = getTree().getSelectionPath();

		if (treePath == null) {
			return null;
		}
		return (DefaultMutableTreeNode) treePath.getLastPathComponent();
	}

	/**
	 * Returns the set of Configs that are associated with the selected nodes in
	 * tree.
	 * 
	 * @return Set<Config>
	 */
	public Set<Config> getSelectedConfigs() {
		// Never returns null. An empty selection gives an empty set.
		Set<Config> selectedConfigs = new HashSet<Config>();
		TreePath[] paths = getTree().getSelectionPaths();

		if (paths != null) {
			selectedConfigs.addAll(ConfigHelper.getAllDescriptionConfigs(paths)
					.values());
		}
		return selectedConfigs;
	}

	public Component getTreeViewer() {
		return this;
	}

	public void expandAll() {
		TreeUtils.expandAll(getTree());
	}

	public void collapseAll() {
		// expandAll with false collapses every node.
		TreeUtils.expandAll(getTree(), false);
	}

	/**
	 * This function selects the Tree Node which is similar to the Tree node
	 * Passed to it. It is important to note that this function should only be
	 * called when we want to persist the selection.
	 * 
	 */
	public void selectTreeNode(ConfigTreeNode node) {
		selectTreeNode(node, null);
	}

	/**
	 * This function selects the Tree Node which is similar to the Tree node
	 * Passed to it. It is important to note that this function should only be
	 * called when we want to persist the selection.
	 * 
	 */
	public void selectTreeNode(IConfigTreePage nodeObject) {
		selectTreeNode(nodeObject, null);
	}

	/**
	 * This function selects the Tree Node which is similar to the Tree node
	 * Passed to it. It is important to note that this function should only be
	 * called when we want to persist the selection.
	 * 
	 */
	public void selectTreeNode(ConfigTreeNode configTreeNode, String propertyToNavigateTo) {
		selectNode(configTreeNode, propertyToNavigateTo);
	}

	/**
	 * This function selects the Tree Node which is similar to the Tree node
	 * Passed to it. It is important to note that this function should only be
	 * called when we want to persist the selection.
	 * 
	 */
	public void selectTreeNode(IConfigTreePage configTreepage, String propertyToNavigateTo) {
		selectNode(configTreepage, propertyToNavigateTo);
	}

	/**
	 * Sets navigateToChild before the selection changes so the selection event this call fires
	 * carries it. It is cleared afterwards, also when no event fires (the node was already
	 * selected). If no node matches, the method returns without changing the selection.
	 */
	private void selectNode(Object obj, String propertyToNavigateTo) {
		// Here we should not use the DefaultTreeSelection Model, since events
		// fired by that can contain wrong data.
		// Instead create our own selection model, which can comparatively
		// better propagate selection events, on which client code can
		// act upon.
		treeSelectionModel.setNavigateToChild(propertyToNavigateTo);
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) TreeUtils
				.findTreeNode(tree, obj);
		if (treeNode == null) {
			treeSelectionModel.setNavigateToChild(null);
			return;
		}
		TreePath treePath = new TreePath(treeNode.getPath());
		tree.setSelectionPath(treePath);
		treeSelectionModel.setNavigateToChild(null);
		tree.scrollPathToVisible(treePath);
	}

	/**
	 * This function selects the Tree Node which is similar to the Tree node
	 * Passed to it. It is important to note that this function should only be
	 * called when we want to persist the selection.
	 * 
	 */
	public void selectTreeNodes(Set<ConfigTreeNode> tree_nodes) {
		// If any node is not found, the method returns before setSelectionPaths and the selection
		// is left unchanged. An empty set is also a no-op.
		TreePath[] path = new TreePath[tree_nodes.size()];
		int index = 0;

		if (tree_nodes.isEmpty()) {
			return;
		}

		// First create the tree_path from nodes
		for (ConfigTreeNode node : tree_nodes) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) TreeUtils
					.findTreeNode(tree, node);
			if (treeNode == null) {
				return;
			}
			TreePath treePath = new TreePath(treeNode.getPath());
			path[index++] = treePath;
		}
		tree.setSelectionPaths(path);
	}

	/**
	 * Selection and expansion are saved before reload() and restored after it, because reload()
	 * collapses the tree.
	 */
	public void reloadTree() {
		TreePath[] selectedState = TreeUtils.saveSelection(getTree());
		Enumeration<TreePath> expansionPath = getTreeExpansionPath();
		
		getTreeModel().reload();

		setTreeExpansionPath(expansionPath);
		TreeUtils.loadSelection(getTree(), selectedState);
	}

	public void close() {
		removeListeners();
	}

	protected void addListeners() {
		getTree().addMouseListener(mouseListener);
	}

	public void removeListeners() {
		getTree().removeMouseListener(mouseListener);
	}

	/**
	 * Creates the tree cell renderer for the JTree this class represents
	 * 
	 * @return
	 */
	protected TreeCellRenderer createTreeCellRenderer() {

		return new ConfigTreeCellRenderer();
	}

	/**
	 * Creates a Filtered tree field for the JTree this class represents.
	 * 
	 * @return
	 */
	protected QuickTreeFilterField createQuickFilteredField() {
		// Also stores the field in this.field, so callers that ignore the return value can still
		// reach it.
		field = new AutoExpandQuickTreeFilterField(getTreeModel());
		field.setWildcardEnabled(true);
		field.setHintText("Type here to Filter");
		field.setHideEmptyParentNode(true); // if no child matches the filter
		field.setMatchesLeafNodeOnly(false);
		// With keepAllChildren set, a node that matches the filter keeps all its children visible.
		field.setKeepAllChildren(true);
		return field;
	}

	/**
	 * This method is responsible for creating the actions that needs to be
	 * added to the tree when user right clicks on the tree nodes.
	 * 
	 * @return
	 */
	protected MouseListener createMouseListener() {
		MouseListener mouseListener = new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) { // X11 flags the trigger on press only
					if ((SwingUtilities.isRightMouseButton(e))
							&& (!selectCurrentRow(e)))
						return;

					// Paths whose last node is not a ConfigMutableTreeNode get no actions. The
					// LinkedHashSet keeps the selection order and drops duplicates.
					final TreePath[] paths = getSelectedPaths();
					if (paths != null) {

						// choose the nodes that need popup menu
						Set<ConfigMutableTreeNode> configNodes = new LinkedHashSet<ConfigMutableTreeNode>();
						for (TreePath tmppath : paths) {
							if (tmppath.getLastPathComponent() instanceof ConfigMutableTreeNode)
								configNodes
										.add((ConfigMutableTreeNode) tmppath
												.getLastPathComponent());
						}

						// create popup menu
						JPopupMenu popup = ConfigActionUtils
								.createPopupMenuForTree(ConfigActionUtils
										.createAvailableActionArray(configNodes
												.toArray(new ConfigMutableTreeNode[0])));
						// No popup is shown when there are no actions for the chosen nodes.
						if (popup == null)
							return;

						popup.show((JComponent) e.getSource(), e.getX(), e
								.getY());
					}
				} else {
					if (!selectCurrentRow(e))
						return;
				}
			}

			// Returns false only when the click is not on a row, which stops the popup. With zero
			// or one selected path, the clicked row replaces the selection. With several, only the
			// lead path is checked against the others.
			private boolean selectCurrentRow(MouseEvent e) {
				final TreePath[] paths = getSelectedPaths();
				int row = getTree().getRowForLocation(e.getX(), e.getY());

				if (row == -1)
					return false;

				if (paths == null) {
					getTree().setSelectionRow(row);
					return true;
				}

				if (paths.length == 1) {
					getTree().setSelectionRow(row);
					return true;
				}

				TreePath currentPath = getTree().getLeadSelectionPath();
				DefaultMutableTreeNode currentTreeNode = (DefaultMutableTreeNode) currentPath
						.getLastPathComponent();

				// With exactly two paths, isSelectableForExport() has already removed unselectable
				// paths as a side effect before this check.
				if (!isSelectableForExport(currentTreeNode, paths)) {

					// Don't allow the current selected node if they include the
					// user configs
					if (paths.length == 2) {

						// With two selected paths, isSelectableForExport has
						// already deselected the unselectable one, so don't do
						// anything...
					} else {
						getTree().removeSelectionPath(currentPath);
					}
					return true;
				} else {
					// it is an addChildren
					if (InstanceofPredicate.getInstance(ConfigTreeNode.class)
							.evaluate(currentTreeNode.getUserObject())) {
						ConfigTreeNode currentNode = (ConfigTreeNode) currentTreeNode
								.getUserObject();

						if (currentNode.isAddChildren()) {
							List<Config> currentNodeChildren = currentNode
									.getConfig().getChildren();
							if (currentNodeChildren.isEmpty())
								return true;

							// Assumes every selected node holds a ConfigTreeNode. For a node
							// without a config, line 415 drops it if it is a strict ancestor of
							// the lead node. For a node with a config, line 430 drops it if it
							// lies strictly below the lead node. Ancestor and descendant are never
							// left selected together.
							for (int i = 0; i < paths.length; i++) {
								DefaultMutableTreeNode localtreeNode = (DefaultMutableTreeNode) paths[i]
										.getLastPathComponent();

								ConfigTreeNode localnode = (ConfigTreeNode) localtreeNode
										.getUserObject();
								// add children
								if (localnode.getConfig() == null)
								{
									// if the current node selection should
									// remove parent selection
									TreePath localNodePath = new TreePath(
											localtreeNode.getPath());
									TreePath currentParentPath = new TreePath(
											currentTreeNode.getPath());

									if (localNodePath
											.isDescendant(currentParentPath)
											&& !localNodePath
													.equals(currentParentPath)) {
										getTree().removeSelectionPath(
												localNodePath);
									}
								} else {
									// if the current parent node selection
									// should remove local node selection
									TreePath localNodePath = new TreePath(
											localtreeNode.getPath());
									TreePath currentParentPath = new TreePath(
											currentTreeNode.getPath());

									if (currentParentPath
											.isDescendant(localNodePath)
											&& !localNodePath
													.equals(currentParentPath)) {
										getTree().removeSelectionPath(
												localNodePath);
									}
								}
							}
						}// addChildren==false
						else {

							// check whether this node is an addChildren, but
							// its addChildren is false
							if (currentNode.getConfig() != null) {

								// Removes only the first selected path that is the lead node's
								// parent or one of its ancestors, then stops.
								for (int i = 0; i < paths.length; i++) {
									DefaultMutableTreeNode localtreeNode = (DefaultMutableTreeNode) paths[i]
											.getLastPathComponent();

									TreeNode[] nodeArray = ((DefaultMutableTreeNode) currentTreeNode
											.getParent()).getPath();
									TreePath currentParentPath = new TreePath(
											nodeArray);
									TreePath localNodePath = new TreePath(
											localtreeNode.getPath());

									if (localNodePath
											.isDescendant(currentParentPath)) {
										getTree().removeSelectionPath(
												localNodePath);
										return true;
									}
								}
								return true;
							}

							// Reached when the lead node has no config. Deselects every selected
							// node strictly below it.
							for (int i = 0; i < paths.length; i++) {

								DefaultMutableTreeNode localtreeNode = (DefaultMutableTreeNode) paths[i]
										.getLastPathComponent();
								TreePath localNodePath = new TreePath(
										localtreeNode.getPath());
								TreePath currentParentPath = new TreePath(
										currentTreeNode.getPath());

								if (currentParentPath
										.isDescendant(localNodePath)
										&& !localNodePath
												.equals(currentParentPath)) {
									getTree().removeSelectionPath(localNodePath);
								}
							}
						}
					}
				}
				return true;
			}
		};

		return mouseListener;
	}
	protected boolean shouldSupportTreeFilter() {
		return true;
	}

	protected void handleConfigAdded(Config parentConfig, Config newConfig,
			ConfigDescription configDesc, boolean preserveSelection) {
		
		Enumeration<TreePath> expansionPath = getTreeExpansionPath();
		
		ConfigTreeNode parentNode = null;
		boolean expandNewPath = false;

		// This probe node is only used to find the matching tree node through findTreeNode().
		// Without a parent config, a bare Config carrying the description key stands in for it.
		if (parentConfig != null) {
			parentNode = new ConfigTreeNode(configDesc, parentConfig, true);
		} else {
			parentConfig = new Config();
			parentConfig.setKey(configDesc.getKey());
			parentNode = new ConfigTreeNode(configDesc, parentConfig, true);
		}

		DefaultMutableTreeNode parentTreeNode = (DefaultMutableTreeNode) TreeUtils
				.findTreeNode(getTree(), parentNode);
		if (parentTreeNode == null) {
			Log.error(getClass().getName(), "handleConfigAdded",
					"Failed adding " + newConfig + ", Parent node not available");
			return;
		}

		ConfigMutableTreeNode newTreeNode = null;
		ConfigMutableTreeNode node = null;
		ConfigMutableTreeNode childConfigNode = null;

		// Only global or multi-instance-global configs whose id contains "/" are grouped. For an
		// id "a/b/c", nodes is {"a","b","c"}. The child named "b" becomes the parent, and ids with
		// fewer than three segments fall through to a plain leaf.
		if ((configDesc.isGlobal() || configDesc.isMultiInstanceGlobal())
				&& (newConfig.getId().contains("/"))) {

			String userOrGrpName = GlobalPropertiesManager
					.getUserOrGroupName(newConfig);
			String[] nodes = newConfig.getId().split("/");

			if (nodes.length > 2) { // in case we add the user configs from
									// Directory

				for (Enumeration children = parentTreeNode.children(); children != null
						&& children.hasMoreElements();) {
					Object treeNode = children.nextElement();
					String name = treeNode.toString();
					if (name.equals(nodes[1])) {
						if (treeNode instanceof ConfigMutableTreeNode) {
							node = (ConfigMutableTreeNode) treeNode;
							break;
						}
					}
				}

				if (node != null) {
					parentTreeNode = node;
					newTreeNode = new ConfigMutableTreeNode(
							new ConfigTreeNode(configDesc, newConfig, false,
									userOrGrpName));
					newTreeNode
							.setPopupMenuProvider(new UserOrGroupLeafNodePopupProvider(
									newTreeNode));
				} else {
					newTreeNode = new ConfigMutableTreeNode(new ConfigTreeNode(
							configDesc, null, true, nodes[1]));
					newTreeNode
							.setPopupMenuProvider(new MultipleInstanceConfigPopupProvider(
									newTreeNode));
					childConfigNode = new ConfigMutableTreeNode(
							new ConfigTreeNode(configDesc, newConfig, false,
									userOrGrpName));
					childConfigNode
							.setPopupMenuProvider(new UserOrGroupLeafNodePopupProvider(
									childConfigNode));
					newTreeNode.add(childConfigNode);
					if (configDesc.isMultiInstanceGlobal()) {
						expandNewPath = true;
					}
				}
			}
		}

		if (newTreeNode == null) {
			newTreeNode = new ConfigMutableTreeNode(new ConfigTreeNode(
					configDesc, newConfig));
			newTreeNode
					.setPopupMenuProvider(new NonGlobalLeafNodePopupProvider(
							newTreeNode));
		}

		// Appended as the parent's last child.
		getTreeModel().insertNodeInto(newTreeNode, parentTreeNode, parentTreeNode.getChildCount());
		
		setTreeExpansionPath(expansionPath);

		if (expandNewPath) {
			tree.expandPath(new TreePath(newTreeNode.getPath()));
		}

		if (preserveSelection) {
			// When a new group was created and expanded, the config leaf inside it is selected
			// rather than the group. addSelectionPath adds to the current selection instead of
			// replacing it.
			if (expandNewPath && (childConfigNode != null)) {
				tree.addSelectionPath(new TreePath(childConfigNode.getPath()));
			} else {
				tree.addSelectionPath(new TreePath(newTreeNode.getPath()));
			}
		}
	}

	protected void handleConfigDeleted(Set<Config> configsToBeDeleted) throws Exception {
		Log.notice(getClass().getName(), "handleConfigDeleted",
				"Inside ConfigDeletedaction");

		DefaultMutableTreeNode selectedNode = getSelectedNode();

		if (selectedNode == null) {
			return;
		}

		// Only the selected node is removed. Selecting the root leaves the tree unchanged.
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selectedNode
				.getParent();

		if (parent != null) {
			// The parent path is read before removal, while the selection still points at the
			// deleted node.
			TreePath parentPath = getTree().getSelectionPath()
					.getParentPath();
			treeModel.removeNodeFromParent(selectedNode);
			// reload(parent) collapses the parent's subtree, so the parent is reselected and fully
			// expanded afterwards.
			treeModel.reload(parent);
			getTree().addSelectionPath(parentPath);
			// Expand everything below the parent path.
			TreeUtils.expandAll(tree, parentPath, true);
			Log.info(getClass().getName(), "deleteConfigAction",
					"Config Deleted successfully");
		}
	}
	
	protected void handleConfigRenamed(ConfigPath oldPath,
			ConfigPath newConfigPath) {
		DefaultMutableTreeNode nodeToBeRenamed = findRenamedTreeNode(oldPath,
				newConfigPath);
		if (nodeToBeRenamed != null) {
			ConfigTreeNode treeNode = (ConfigTreeNode) nodeToBeRenamed
					.getUserObject();
			if (treeNode == null)
				return;
			Config config = treeNode.getConfig();
			// The id changes only if the node's config still carries the old instance name, so a
			// second call makes no further change.
			if (config != null && oldPath.getInstanceName().equals(config.getId())) {
				config.setId(newConfigPath.getInstanceName());
				Log.info(getClass().getName(), "handleConfigRenamed",
						"Rename on Tree Successfull, " + oldPath + " -> " + newConfigPath);
			}
		}
	}
	
	/**
	 * Finds the tree node of a renamed config: the renamed config is looked up
	 * by its new path, copied with its old instance name, and the copy is used
	 * to find the matching node in the tree.
	 * 
	 * @param oldPath
	 * @param newPath
	 * @return the matching tree node, or null if none is found
	 */
	private DefaultMutableTreeNode findRenamedTreeNode(ConfigPath oldPath,
			ConfigPath newPath) {
		DefaultMutableTreeNode node = null;
			Config oldConfig = ConfigCollectionManager.getInstance()
					.getConfigCollection().lookupByConfigPath(newPath);
			if (oldConfig != null) {
				Config oldConfigCopy = oldConfig.copy();
				oldConfigCopy.setId(oldPath.getInstanceName());
				ConfigTreeNode configNode = null;
				configNode = new ConfigTreeNode(
						ConfigCollectionManager
								.getInstance()
								.getConfigDescriptionCollection()
								.lookupByConfigKey(
										oldPath.getConfigDescriptionPath()),
						oldConfigCopy, true);
				node = (DefaultMutableTreeNode) TreeUtils.findTreeNode(
						getTree(), configNode);
			}
		return node;
	}
	
	/**
	 * used by tree mouse listener
	 * When trying to select more than one node, only the same type of selections are permitted
	 */
	public boolean isSelectableForExport(DefaultMutableTreeNode node, TreePath[] paths) {
		boolean selectable = true;

		// With exactly two paths, unselectable paths are removed from the tree selection before
		// the node itself is evaluated.
		if (paths != null && paths.length == 2) {
			// With exactly two selected paths, deselect every path whose node
			// is not selectable.

			for (int i = 0; i < paths.length; i++) {
				DefaultMutableTreeNode pathNode = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
				selectable = isSelectableForExport(pathNode, null);
				if (!selectable) {
					getTree().removeSelectionPath(new TreePath(pathNode.getPath()));
				}
			}
		}

		if (node.getChildCount() != 0) {

			for (int i=0;i<node.getChildCount(); i++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
				selectable = isSelectableForExport(child, null);
				if (!selectable) {
					break;
				}
			}
		} else {
			if (!InstanceofPredicate.getInstance(ConfigTreeNode.class).evaluate(node.getUserObject())) {
				selectable = false;
			} else {
				ConfigTreeNode configNode = (ConfigTreeNode) node.getUserObject();
				ConfigDescription cd = configNode.getConfigDescription();
				if (cd.hasMultipleInstances()) {
					// Leaves stay selectable whether or not their description
					// has multiple instances.
				}
			}
		}
		return selectable;
	}
	
	/**
	 * Calculating the expansion path before tree reloading,
	 * Using the path to load selection
	 * @return Enumeration<TreePath>
	 */
	public Enumeration<TreePath> getTreeExpansionPath() {
		// Returns null when the root is not expanded. setTreeExpansionPath() accepts null and does
		// nothing.
		return getTree().getExpandedDescendants(
				new TreePath(getTree().getModel().getRoot()));
	}

	/**
	 * After tree model is reloaded, reExpand the tree using the path in Enumeration<TreePath> array 
	 * @param paths
	 */
	public void setTreeExpansionPath(Enumeration<TreePath> paths) {
		if (paths != null) {
			while (paths.hasMoreElements()) {
				TreePath treePath = paths.nextElement();
				tree.expandPath(treePath);
			}
		}
	}
	
	public DefaultMutableTreeNode getRootNode() {

		Object node = getTreeModel().getRoot();

		if (node instanceof DefaultMutableTreeNode) {
			return (DefaultMutableTreeNode) node;
		}
		return null;
	}
	
	private class CustomTreeSelectionModel extends DefaultTreeSelectionModel {

		private static final long serialVersionUID = 1L;
		private String navigateToChild = null;

		@Override
		protected void fireValueChanged(TreeSelectionEvent e) {
		    boolean[] areNew = new boolean[e.getPaths().length];
		    for(int index=0; index<e.getPaths().length; index++ ) {
			    areNew[index] =  e.isAddedPath(index);
		    }
		    // areNew is rebuilt through isAddedPath() because the protected fields of a plain
		    // TreeSelectionEvent cannot be read here. The wrapped event keeps the same paths and
		    // lead paths and adds navigateToChild.
		    CustomTreeSelectionEvent treeSelectionEvent = new CustomTreeSelectionEvent(e.getSource(), e.getPaths(), areNew, e.getOldLeadSelectionPath(), e.getNewLeadSelectionPath(), navigateToChild);
			super.fireValueChanged(treeSelectionEvent);
			// Cleared after listeners run, so later selections, such as mouse clicks, report null.
			navigateToChild = null;
		}
		
		public void setNavigateToChild(String navigateToChild) {
			this.navigateToChild = navigateToChild;
		}
	}

	public class CustomTreeSelectionEvent extends TreeSelectionEvent {

		private static final long serialVersionUID = 1L;
		private String navigateToChild;
		
		public CustomTreeSelectionEvent(Object source, TreePath[] paths,
				boolean[] areNew, TreePath oldLeadSelectionPath,
				TreePath newLeadSelectionPath, String navigateToChild) {
			super(source, paths, areNew, oldLeadSelectionPath, newLeadSelectionPath);
			this.navigateToChild = navigateToChild;
		}

		@Override
		public Object cloneWithSource(Object newSource) {
			// Overridden so a re-sourced copy keeps navigateToChild. The inherited clone would
			// return a plain TreeSelectionEvent and lose it.
			return new CustomTreeSelectionEvent(newSource, paths, areNew, oldLeadSelectionPath, newLeadSelectionPath, navigateToChild);
		}
		
		public void setNavigateToChild(String navigateToChild) {
			this.navigateToChild = navigateToChild;
		}

		public String getNavigateToChild() {
			return navigateToChild;
		}
	}
}
