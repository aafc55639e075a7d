/*
 * Builds and maintains the preferences navigation tree. createConfigDescriptionTreeNodes turns
 * each sorted config node's slash-separated alias path into a chain of tree nodes under rootNode,
 * keyed by path, and createConfigTreeNodes then attaches the configs the session user may access,
 * either as separate children for multiple-instance descriptions or by setting the config on the
 * existing node. A listener moves save, delete and rename events onto the Swing event thread,
 * where saves update matching nodes or add new ones. Global descriptions are refreshed through
 * ConfigPreferencesManager instead of being removed.
 */
package com.aldavio.configuration.preferences;

import com.indigo.utils.Log;
import com.jidesoft.tree.TreeUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.RenameConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.popupproviders.DefaultPopupProvider;
import com.aldavio.configuration.ui.popupproviders.MultipleInstanceConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.NonGlobalLeafNodePopupProvider;
import com.aldavio.configuration.ui.popupproviders.SingleInstanceConfigPopupProvider;
import com.aldavio.configuration.ui.tree.ConfigNavigationTree;
import com.aldavio.configuration.ui.tree.ConfigTreeCellRenderer;
import com.aldavio.configuration.ui.tree.ReadOnlyConfigTreeCellRenderer;
import com.aldavio.configuration.ui.tree.SingleInstanceConfigTreeCellRenderer;
import com.aldavio.configuration.ui.tree.UnCommitedConfigTreeCellRenderer;
import com.aldavio.configuration.ui.tree.ValidationErrorConfigTreeCellRenderer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.lang.StringUtils;

public class ConfigPreferencesNavigationTree extends ConfigNavigationTree {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public ConfigPreferencesNavigationTree(TreeSelectionListener treeSelectionListener, String sessionUser,
			Set<String> users) {
		super(treeSelectionListener, sessionUser, users);

		// Only one node can be selected at a time.
		getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	}

	@Override
	protected DefaultMutableTreeNode createConfigTreeNodes() {
		
		// Keys are absolute paths such as "/A/B", and the LinkedHashMap keeps insertion order, so
		// a parent path is visited before its children.
		Map<String, ConfigMutableTreeNode> nodeMap = createConfigDescriptionTreeNodes();
		ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();

		for (Map.Entry<String, ConfigMutableTreeNode> entry : nodeMap.entrySet()) {
			DefaultMutableTreeNode treeNode = entry.getValue();

			// Only ConfigTreeNode user objects carry a description to look configs up by, so any
			// other kind is skipped.
			if (!(treeNode.getUserObject() instanceof ConfigTreeNode))
				continue;

			ConfigTreeNode navigationNode = (ConfigTreeNode) treeNode.getUserObject();

			ConfigDescription cd = navigationNode.getConfigDescription();

			// This is a substring match on the path, so global descriptions under any path
			// containing "Groups" or "Users" get no configs. Non-leaf nodes without a config are
			// skipped as well.
			if (cd.isGlobal() && (entry.getKey().contains("Groups") || entry.getKey().contains("Users"))) {
				continue;
			} else if (!treeNode.isLeaf() && navigationNode.getConfig() == null) {
				continue;
			}

			/** Retrieve the configs identified by the given config key */
			Set<Config> configs = configCollection.lookupByConfigKey(cd.getKey());

			if (null == configs || configs.isEmpty())
				continue;

			for (Config config : configs) {

				Set<Permissions.PERMISSION> permissions = config.getPermissions(sessionUser);

				// Configs the session user has NO_ACCESS to are never shown.
				if (permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
					continue;
				}

				// Multiple-instance descriptions get one child per config that is not the
				// effective one. Otherwise the config is set on the node itself, so when several
				// configs match, the last one iterated stays on the node.
				if (cd.hasMultipleInstances() && !GlobalPropertiesManager.isEffectiveConfig(config)) {

					ConfigMutableTreeNode childNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, config));
					childNode.setPopupMenuProvider(new NonGlobalLeafNodePopupProvider(childNode));
					treeNode.add(childNode);
				} else {
					/** Set the config with the given key of the config description */
					((ConfigTreeNode) treeNode.getUserObject()).setConfig(config);
				}
			}
		}
		Log.info(this.getClass().getName(),"createConfigTreeNodes","nodeMap : " + nodeMap.keySet());
		// Returns rootNode rather than the map, because every created node was already added
		// beneath rootNode.
		return rootNode;
	}

	/**
	 * Builds the tree nodes from the alias paths of the sorted config nodes.
	 * 
	 * @return the created nodes, keyed by their path
	 */
	private Map<String, ConfigMutableTreeNode> createConfigDescriptionTreeNodes() {

		// Insertion order matters because createConfigTreeNodes walks this map in order.
		Map<String, ConfigMutableTreeNode> nodeMap = new LinkedHashMap<String, ConfigMutableTreeNode>();

		if (rootNode != null)
			rootNode.setPopupMenuProvider(new DefaultPopupProvider(rootNode));

		List<ConfigNode> configNodes = this.getSortedConfigNodes();
		ConfigDescription configDescription = null;
		String keyPath = null;
		for (ConfigNode configNode : configNodes) {

			if (configNode == null)
				continue;

			configDescription = ConfigNodeUtil.getConfigDescription(configNode);

			if (configDescription == null)
				continue;

			keyPath = configNode.getAliasName();
			// For example, "/A/B" splits into "", "A" and "B". The leading empty segment is
			// skipped below. String.split drops trailing empty strings, so the last element is
			// non-empty whenever the path has a real segment.
			String[] nodes = keyPath.split("/");
			String lastPath = null;
			ConfigMutableTreeNode lastNode = rootNode;

			for (int i = 0; i < nodes.length; i++) {
				String node = nodes[i];

				// Skip empty path segments
				if (StringUtils.isEmpty(node)) {
					continue;
				}

				/** check for user permissions */
				Set<Permissions.PERMISSION> permissions = configDescription.getPermissions(sessionUser, true);
				if (permissions == null || permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
					continue;
				}

				String seperator = "/";
				// Traced for "/A/B": "A" gives "/A" and then "B" gives "/A/B". The path is built
				// from the previous key.
				String pathNode = lastPath == null ? seperator + node : lastPath + seperator + node;

				ConfigMutableTreeNode newNode = null;
				// Paths sharing a prefix reuse nodes: "/A/B" and "/A/C" both hang under the single
				// "/A" node.
				if (!nodeMap.containsKey(pathNode)) {

					Config config = ConfigHelper.getDefaultConfig(null, configDescription);

					// Only the final segment gets the description's default config and a config
					// popup. Earlier segments become plain folder nodes.
					if (i == (nodes.length - 1)) {
						if (configDescription.isPage()) {

							// When this returns null, the continue below skips the add. Because
							// this is the last segment, the loop then ends with no node recorded.
							newNode = getPageNode(configDescription);

							/**
							 * Pages without a node are not added to the tree navigation.
							 */
							if (null == newNode)
								continue;

						} else {

							newNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription, config,
									configDescription.hasMultipleInstances(), node));

							// Non-global multiple-instance descriptions get a popup for managing
							// instances. Global or single-instance descriptions get the
							// single-instance popup.
							if (configDescription.hasMultipleInstances() && !configDescription.isGlobal()) {
								newNode.setPopupMenuProvider(new MultipleInstanceConfigPopupProvider(newNode));
							} else {
								newNode.setPopupMenuProvider(new SingleInstanceConfigPopupProvider(newNode));
							}
						}
					} else {
						// Folder nodes keep the description of the config node that first created
						// them, with a null config and no added children.
						newNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription, null, false, node));
						newNode.setPopupMenuProvider(new DefaultPopupProvider(newNode));
					}

					lastNode.add(newNode);
					lastNode = newNode;
					nodeMap.put(pathNode, newNode);

				} else {
					// An existing node is reused, so the description of the first config node to
					// reach this path stays on it.
					lastNode = nodeMap.get(pathNode);
				}
				lastPath = pathNode;
			}
		}
		return nodeMap;
	}

	@Override
	protected ConfigListener createConfigListener() {
		// Each callback defers its handler with invokeLater, so tree changes run on the Swing
		// event thread whichever thread fires the event.
		return new ConfigListenerAdapter() {

			private static final long serialVersionUID = 1L;

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void configSaved(final SaveConfigEvent saveEvent) {
				SwingUtilities.invokeLater(new Runnable() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void run() {
						handleConfigSaved(saveEvent);
					}
				});
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void configDeleted(final DeleteConfigEvent deleteEvent) {
				SwingUtilities.invokeLater(new Runnable() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void run() {
						handleConfigDeleted(deleteEvent);
					}
				});
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void configRenamed(final RenameConfigEvent renameEvent) {
				SwingUtilities.invokeLater(new Runnable() {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public void run() {
						// The rename handler runs before reloadTree, so the reload already shows
						// the changed paths.
						handleConfigRenamed(renameEvent.getOldPath(), renameEvent.getNewPath());
						reloadTree();
					}
				});
			}
		};
	}

	@Override
	protected void handleConfigSaved(ConfigEvent configEvent) {

		// Events that are not SaveConfigEvent are ignored.
		if (!InstanceofPredicate.getInstance(SaveConfigEvent.class).evaluate(configEvent))
			return;

		boolean reloadTree = false;

		Set<Config> configsToBeRefreshed = new HashSet<Config>();

		SaveConfigEvent saveConfigEvent = (SaveConfigEvent) configEvent;

		Set<Config> configs = saveConfigEvent.getConfigs();

		/**
		 * Only the configs the session user is privileged for are processed.
		 */
		Collection<Config> privilegedConfigs = ConfigPermissionManager.getUserPrivilegedConfigs(configs);

		for (Config config : privilegedConfigs) {
			ConfigDescription configDescription = ConfigCollectionManager.getInstance().getConfigDescriptionCollection()
					.lookupByConfigKey(config.getKey());

			if (null == configDescription)
				continue;

			ConfigTreeNode treeNode = null;
			// A probe node that TreeUtils.findTreeNode compares against the nodes of the displayed
			// tree.
			treeNode = new ConfigTreeNode(configDescription, config, false);

			/** Check if config already exists in the tree */
			DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) TreeUtils.findTreeNode(getTree(), treeNode);

			if (null != defaultMutableTreeNode) {

				if (defaultMutableTreeNode.getUserObject() instanceof ConfigTreeNode) {
					ConfigTreeNode configNode = ((ConfigTreeNode) defaultMutableTreeNode.getUserObject());
					// The replacement keeps the existing node's add-children flag and display
					// name, so only the config changes.
					if (configNode.isAddChildren())
						treeNode = new ConfigTreeNode(configDescription, config, true);

					treeNode.setNodeName(configNode.getNodeName());
				}

				defaultMutableTreeNode.setUserObject(treeNode);
				reloadTree = true;
				// A node that is found is updated in place and never added a second time.
				continue;
			}

			if (!configDescription.isGlobal()) {
				Config parentConfig = new Config();
				parentConfig.setKey(config.getKey());
				// The parent Config carries only the key. The last argument is true only when the
				// event holds exactly one config.
				handleConfigAdded(parentConfig, config, configDescription, configs.size() == 1);
			}

			if (configDescription.isGlobal()) {
				try {

					// For a global, the description's own config is looked up by its key and last
					// path and queued for refresh. Lookup failures are logged and that config is
					// skipped.
					Config cdConfig = ConfigCollectionManager
							.getInstance()
							.getConfigGUICollection()
							.lookupByConfigPath(
									new ConfigPath(configDescription.getKey(), ConfigHelper
											.getConfigDescriptionLastPath(configDescription.getKey())));

					if (null != cdConfig) {
						configsToBeRefreshed.add(cdConfig);
					}
				} catch (Exception e) {
					Log.logException(5, e);
				}
			}
		}

		// A refresh takes precedence: if any global config was queued, no reload is scheduled
		// here, even when nodes were updated.
		if (!configsToBeRefreshed.isEmpty()) {
			ConfigPreferencesManager.refreshConfig(configsToBeRefreshed);
		} else if (reloadTree) {
			// Deferred so the reload runs after the current event-thread work.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					reloadTree();
				}
			});
		}
	}

	/**
	 * This Method will delete the config nodes from the tree navigation.
	 * 
	 * <p> In Preferences the globals are not deleted; their configs are refreshed instead.
	 * 
	 * <p> Only the non global configs are passed on for deletion.
	 * 
	 * @param configsToBeDeleted
	 */
	@Override
	protected void handleConfigDeleted(Set<Config> configsToBeDeleted) {
		
		// A null or empty set returns before the superclass is called.
		if(CollectionUtils.isEmpty(configsToBeDeleted))
			return;
		
		Set<Config> configsToBeRefreshed = new HashSet<Config>();
		Set<Config> modifiedConfigsToBeDeleted = new HashSet<Config>();
		for (Config config : configsToBeDeleted) {
			ConfigDescription configDescription = (ConfigDescription) ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByKey(config.getKey());

			if (configDescription == null) {
				Log.error(this.getClass().getName(),"handleConfigDeleted","Failed fetching configDescription from collection : " + config.getKey());
				continue;
			} else if (configDescription.isGlobal()) {
				try {

					Config cdConfig = ConfigCollectionManager
							.getInstance()
							.getConfigGUICollection()
							.lookupByConfigPath(
									new ConfigPath(configDescription.getKey(), ConfigHelper
											.getConfigDescriptionLastPath(configDescription.getKey())));

					if (null != cdConfig) {
						configsToBeRefreshed.add(cdConfig);
					}
				} catch (Exception e) {
					Log.logException(5, e);
				}
			} else {
				modifiedConfigsToBeDeleted.add(config);
			}
		}

		if (!configsToBeRefreshed.isEmpty()) {
			ConfigPreferencesManager.refreshConfig(configsToBeRefreshed);
		}
		
		// The superclass receives only the non-global configs, which may be an empty set when
		// every config was global.
		super.handleConfigDeleted(modifiedConfigsToBeDeleted);
	}
	
	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		
		// Each renderer wraps the one built before it, and ConfigTreeCellRenderer is outermost.
		// The innermost preferences renderer has no delegate, so it falls back to its own
		// DefaultTreeCellRenderer behaviour.
		DefaultTreeCellRenderer preferencesRenderer = new PreferencesConfigTreeCellRenderer(null);
		DefaultTreeCellRenderer singleInstanceRenderer = new SingleInstanceConfigTreeCellRenderer(preferencesRenderer);
		DefaultTreeCellRenderer readOnlyRenderer = new ReadOnlyConfigTreeCellRenderer(singleInstanceRenderer);
		DefaultTreeCellRenderer uncommittedRenderer = new UnCommitedConfigTreeCellRenderer(readOnlyRenderer);
		DefaultTreeCellRenderer validationRenderer = new ValidationErrorConfigTreeCellRenderer(uncommittedRenderer);
		
		return new ConfigTreeCellRenderer(validationRenderer);
	}
}
