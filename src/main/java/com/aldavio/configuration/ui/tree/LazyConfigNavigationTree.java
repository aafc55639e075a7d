/*
 * Builds the configuration navigation tree from every config description and loads config
 * instances only when needed. createConfigTreeNodes first lays out one node per path segment of
 * each description's display name, then loads the single-instance configs at once. loadChildren
 * runs on selection, loads multi-instance descriptions and adds one child per instance; global
 * instances are filed under Groups and Users folders. A static set of loaded description keys is
 * shared by every tree instance and by the lazy cell renderer, which reads it through
 * isConfigDescriptionLoaded; close clears it.
 */
package com.aldavio.configuration.ui.tree;

import com.indigo.utils.Log;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.popupproviders.DefaultPopupProvider;
import com.aldavio.configuration.ui.popupproviders.GlobalConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.MultipleInstanceConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.NonGlobalLeafNodePopupProvider;
import com.aldavio.configuration.ui.popupproviders.SingleInstanceConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.UserOrGroupLeafNodePopupProvider;
import com.aldavio.configuration.ui.popupproviders.UserOrGroupNodePopupProvider;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;

public class LazyConfigNavigationTree extends AbstractConfigNavigationTree {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the keys of descriptions whose configs have been fetched. Because it is static, one
	 * tree's loads and close affect every other tree and the renderer's icons.
	 */
	private static Set<String> loadedConfigDescriptions = new HashSet<>();

	public LazyConfigNavigationTree(TreeSelectionListener treeSelectionListener, String sessionUser,
			Set<String> users) {

		// The fields are set before setupGUI and addListeners are called, so anything those calls
		// read already holds the constructor's values.
		this.treeSelectionListener = treeSelectionListener;
		this.sessionUser = sessionUser;
		this.users = users;

		setupGUI();
		addListeners();
	}

	@Override
	protected DefaultMutableTreeNode createConfigTreeNodes() {
		final Map<String, DefaultMutableTreeNode> nodeMap = createConfigDescriptionTreeNodes();

		ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();

		DefaultMutableTreeNode treeNode;
		ConfigTreeNode navigationNode;
		ConfigDescription cd;
		Set<Config> configs;

		for (Map.Entry<String, DefaultMutableTreeNode> entry : nodeMap.entrySet()) {
			treeNode = entry.getValue();
			if (! (treeNode.getUserObject() instanceof ConfigTreeNode)) {
				continue;
			}

			navigationNode = (ConfigTreeNode) treeNode.getUserObject();
			cd = navigationNode.getConfigDescription();
			// Global descriptions whose path key contains Groups or Users are not preloaded here;
			// loadChildren builds their Groups and Users content instead.
			if ((cd.isGlobal()) && (entry.getKey().contains("Groups") || entry.getKey().contains("Users"))) {
				continue;
			}

			// Single instance configs are loaded up front; multi-instance ones are loaded on selection
			if (((treeNode.isLeaf()) || (navigationNode.getConfig() != null)) && (!cd.hasMultipleInstances())) {

				configs = null;
				try {
					// Only the first config in the returned set is attached to the node. A null or
					// empty result leaves the default config given when the node was built, and
					// the key is still recorded as loaded.
					configs = configCollection.loadConfigs(cd.getKey());
					if (configs != null) {
						if (! (configs.isEmpty())) {
							((ConfigTreeNode) treeNode.getUserObject()).setConfig(configs.iterator().next());
						}
					}
					loadedConfigDescriptions.add(cd.getKey());
				} catch (Exception e1) {
					Log.error(getClass().getName(), "valueChanged",
							"Failed to load the configs with the key: " + ConfigNodeUtil.getDisplayName(cd), e1);
				}
			}

		}

		Log.info(getClass().getName(), "createConfigTreeNodes", "nodeMap : " + nodeMap.keySet());
		// rootNode is inherited state that createConfigDescriptionTreeNodes has filled in place;
		// the map only serves as a lookup while building.
		return rootNode;
	}

	/**
	 * Creates nodes under rootNode from each description's display name split on "/", and returns
	 * them keyed by their slash-joined path in insertion order. For example, "Network/Proxy" gives
	 * a folder keyed "/Network" and a leaf keyed "/Network/Proxy". A path already in the map is
	 * reused, so descriptions that share a prefix share folder nodes, and a folder keeps the
	 * description of whichever one created it first.
	 */
	private Map<String, DefaultMutableTreeNode> createConfigDescriptionTreeNodes() {
		Map<String, DefaultMutableTreeNode> nodeMap = new LinkedHashMap<>();

		Collection<ConfigDescription> allCds = ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
				.values();
		for (ConfigDescription configDescription : allCds) {
			String keyPath = ConfigNodeUtil.getDisplayName(configDescription);
			String[] nodes = keyPath.split("/");
			String lastPath = null;
			DefaultMutableTreeNode lastNode = rootNode;
			for (int i = 0; i < nodes.length; i++) {
				String node = nodes[i];
				// Empty segments, such as those from a leading, trailing or doubled slash, are
				// skipped without moving down the tree.
				if (! (StringUtils.isEmpty(node))) {
					// The permissions depend only on the description, not on the segment, so a
					// description with null permissions or NO_ACCESS adds no nodes at all.
					Set<Permissions.PERMISSION> permissions = configDescription.getPermissions(sessionUser, true);
					if ((permissions != null) && (! (permissions.contains(Permissions.PERMISSION.NO_ACCESS)))) {

						String seperator = "/";
						String pathNode = (lastPath == null) ? seperator + node : lastPath + seperator + node;
						if (! (nodeMap.containsKey(pathNode))) {
							ConfigMutableTreeNode newNode = null;
							Config config = ConfigHelper.getDefaultConfig(null, configDescription);
							if (i == nodes.length - 1) {
								if (configDescription.isPage()) {
									newNode = getPageNode(configDescription);
									if (newNode == null) {
										// This is the last segment, so this continue just ends the
										// description with no page node added.
										continue;
									}
								} else {
									newNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription, config,
											configDescription.hasMultipleInstances(), node));

									if (configDescription.hasMultipleInstances()) {
										newNode.setPopupMenuProvider(new MultipleInstanceConfigPopupProvider(newNode));
									} else {
										newNode.setPopupMenuProvider(new SingleInstanceConfigPopupProvider(newNode));
									}
								}
							} else {
								// Intermediate folder nodes carry the description but no config
								// and no add-children flag, so loadChildren passes over them.
								newNode = new ConfigMutableTreeNode(
										new ConfigTreeNode(configDescription, null, false, node));

								newNode.setPopupMenuProvider(new DefaultPopupProvider(newNode));
							}

							lastNode.add(newNode);
							lastNode = newNode;

							nodeMap.put(pathNode, newNode);

						} else {
							// Reusing the mapped node makes the later segments attach under the
							// existing folder.
							lastNode = nodeMap.get(pathNode);
						}

						// lastPath only advances for segments that pass the checks, so skipped
						// empty segments never appear in the keys.
						lastPath = pathNode;
					}
				}
			}
		}
		return nodeMap;
	}

	/**
	 * Runs on selection and fills in the children of multi-instance nodes. A path that fails the
	 * first, second or fourth check ends processing of the remaining paths in the event.
	 */
	@Override
	public void loadChildren(TreeSelectionEvent e) {
		TreePath[] paths = e.getPaths();

		for (TreePath path : paths) {

			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
			if (treeNode == null) {
				return;
			}
			if (! (treeNode.getUserObject() instanceof ConfigTreeNode)) {
				return;
			}

			// Nodes not marked to take children are passed over without ending the loop over the
			// remaining paths.
			if (! (((ConfigTreeNode) treeNode.getUserObject()).isAddChildren())) {
				continue;
			}

			ConfigTreeNode navigationNode = (ConfigTreeNode) treeNode.getUserObject();
			ConfigDescription cd = navigationNode.getConfigDescription();
			if (!cd.hasMultipleInstances()) {
				return;
			}

			treeNode.getChildCount();
			// Folders without a config and descriptions already in the loaded set are skipped, so
			// each key is fetched at most once until close clears the set.
			if (((! (treeNode.isLeaf())) && (navigationNode.getConfig() == null))
					|| (loadedConfigDescriptions.contains(cd.getKey()))) {
				continue;
			}

			ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();
			Set<Config> configs = null;
			try {
				configs = configCollection.loadConfigs(cd.getKey());
				// The key is recorded right after the fetch, before any nodes are built, so a
				// failure while adding nodes does not cause a reload on the next selection.
				loadedConfigDescriptions.add(cd.getKey());

				ArrayList<Config> configsList = new ArrayList<>(configs);

				ConfigMutableTreeNode usersNode = null;
				ConfigMutableTreeNode groupsNode = null;
				// For global descriptions, the GLOBAL instance goes directly under the node, and
				// the Groups and Users folders are found or created once. The configs are then
				// sorted so the GLOBAL, group, user and plain ids are added in that order.
				if (cd.isGlobal()) {
					addGlobalConfigNode(configCollection, cd, treeNode);

					// Existing folders are matched by their display text, so folders left from an
					// earlier load are reused instead of duplicated.
					Enumeration children = treeNode.children();
					if (children != null) {
						while (children.hasMoreElements()) {
							Object child = children.nextElement();
							String name = child.toString();
							if ((name.equals("Groups")) && (child instanceof ConfigMutableTreeNode)) {
								groupsNode = ((ConfigMutableTreeNode) child);
							}
							if ((name.equals("Users")) && (child instanceof ConfigMutableTreeNode)) {
								usersNode = ((ConfigMutableTreeNode) child);
							}
						}
					}

					Config defaultConfig = ConfigHelper.getDefaultConfig(null, cd);
					if (groupsNode == null) {
						groupsNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, defaultConfig, true, "Groups"));
						groupsNode.setPopupMenuProvider(new UserOrGroupNodePopupProvider(groupsNode));
						treeNode.add(groupsNode);
					}
					if (usersNode == null) {
						usersNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, defaultConfig, true, "Users"));
						usersNode.setPopupMenuProvider(new UserOrGroupNodePopupProvider(usersNode));
						treeNode.add(usersNode);
					}

					Collections.sort(configsList, new GlobalNodesComparator());
					// The LinkedHashSet keeps the sorted order for the loop below.
					configs = new LinkedHashSet<>(configsList);
				}

				for (Config config : configs) {
					Set<Permissions.PERMISSION> permissions = config.getPermissions(sessionUser);
					if (permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
						continue;
					}

					// This is always true here, because single-instance descriptions returned
					// earlier; the else branch adds each non-global instance directly under the
					// selected node.
					if (cd.hasMultipleInstances()) {
						if (cd.isGlobal()) {
							addGlobalChildNode(cd, config, usersNode, groupsNode, treeNode);
						} else {
							ConfigMutableTreeNode childNode = new ConfigMutableTreeNode(
									new ConfigTreeNode(cd, config));
							childNode.setPopupMenuProvider(new NonGlobalLeafNodePopupProvider(childNode));

							if (! (isNodeExists(childNode))) {
								treeNode.add(childNode);
							}
						}
					}
				}
			} catch (Exception e1) {
				Log.error(getClass().getName(), "valueChanged",
						"Failed to load the configs with the key: " + cd.getKey(), e1);
			}

			// Reloading the node resets expansion below it, so the whole tree's expansion state
			// from row 0 is saved and restored around the reload. Everything under the event's
			// lead path, which need not be this loop's path, is then expanded.
			String expState = TreeUtils.saveExpansionState(getTree(), 0);
			treeModel.reload(treeNode);
			TreeUtils.loadExpansionState(getTree(), 0, expState);
			TreeUtils.expandAll(getTree(), e.getPath(), true);
		}
	}

	/**
	 * Ids shaped like "/Groups/admins" split into "", "Groups" and "admins", so index 1 picks the
	 * folder and index 2 the label: a leaf "admins" goes under groupsNode. The category is matched
	 * ignoring case, and any category other than Groups or Users adds nothing. Ids without a slash
	 * go straight under the description node. Null and GLOBAL ids are skipped, because
	 * addGlobalConfigNode handles GLOBAL.
	 */
	private void addGlobalChildNode(ConfigDescription cd, Config config, DefaultMutableTreeNode usersNode,
			DefaultMutableTreeNode groupsNode, DefaultMutableTreeNode treeNode) {
		ConfigMutableTreeNode childNode = null;
		String id = config.getId();

		if (id == null) {
			return;
		}

		if (id.equals("GLOBAL")) {
			return;
		}
		if (id.contains("/")) {
			String[] nodes = id.split("/");
			childNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, config, false, nodes[2]));

			childNode.setPopupMenuProvider(new UserOrGroupLeafNodePopupProvider(childNode));
			if (! (isNodeExists(childNode))) {
				if ("Groups".equalsIgnoreCase(nodes[1])) {
					groupsNode.add(childNode);
				} else if ("Users".equalsIgnoreCase(nodes[1])) {
					usersNode.add(childNode);
				}
			}
		} else {
			childNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, config));
			childNode.setPopupMenuProvider(new NonGlobalLeafNodePopupProvider(childNode));
			if (! (isNodeExists(childNode))) {
				treeNode.add(childNode);
			}
		}
	}

	/**
	 * Looks up the instance with id GLOBAL under the description key and adds it when it exists
	 * and is not already in the tree.
	 */
	private void addGlobalConfigNode(ConfigCollection configCollection, ConfigDescription cd,
			DefaultMutableTreeNode treeNode) {
		Config globalConfig = configCollection.lookupByConfigPath(new ConfigPath(cd.getKey(), "GLOBAL"));

		if (globalConfig != null) {
			ConfigMutableTreeNode globalConfigNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, globalConfig));

			globalConfigNode.setPopupMenuProvider(new GlobalConfigPopupProvider(globalConfigNode));
			if (! (isNodeExists(globalConfigNode))) {
				treeNode.add(globalConfigNode);
			}
		}
	}

	/**
	 * Searches the whole tree, not just one parent, for a node with the same user object, so a
	 * config already shown anywhere is not added twice.
	 */
	private boolean isNodeExists(DefaultMutableTreeNode childNode) {
		if (((DefaultMutableTreeNode) TreeUtils.findTreeNode(getTree(), childNode.getUserObject())) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Sorts GLOBAL first, then slashed ids with Groups before other categories, then plain ids in
	 * string order. For example, "b", "/Users/x", "GLOBAL" and "/Groups/y" sort to GLOBAL,
	 * /Groups/y, /Users/x, b. Names in the same category compare case-sensitively, and two
	 * non-Groups categories compare equal. Slashed ids must have at least three segments.
	 */
	private class GlobalNodesComparator implements Comparator<Config> {
		@Override
		public int compare(Config o1, Config o2) {
			String o1Id = o1.getId();
			String o2Id = o2.getId();

			if ("GLOBAL".equalsIgnoreCase(o1Id)) {
				return -1;
			}
			if ("GLOBAL".equalsIgnoreCase(o2Id)) {
				return 1;
			}
			if ((o1Id.contains("/")) && (!o2Id.contains("/"))) {
				return -1;
			}
			if ((! (o1Id.contains("/"))) && (o2Id.contains("/"))) {
				return 1;
			}
			if ((o1Id.contains("/")) && (o2Id.contains("/"))) {
				String[] nodeso1 = o1Id.split("/");
				String[] nodeso2 = o2Id.split("/");

				if (nodeso1[1].equalsIgnoreCase(nodeso2[1])) {
					return nodeso1[2].compareTo(nodeso2[2]);
				}
				if (nodeso1[1].equalsIgnoreCase("Groups")) {
					return -1;
				}
				if (nodeso2[1].equalsIgnoreCase("Groups")) {
					return 1;
				}
				return 0;
			}
			return o1Id.compareTo(o2Id);
		}
	}

	/**
	 * Takes a description key, as recorded by createConfigTreeNodes and loadChildren.
	 */
	public static boolean isConfigDescriptionLoaded(String path) {
		return loadedConfigDescriptions.contains(path);
	}

	@Override
	public void close() {
		super.close();
		// After the static set is cleared, the next tree built loads every description again.
		loadedConfigDescriptions.clear();
	}
}
