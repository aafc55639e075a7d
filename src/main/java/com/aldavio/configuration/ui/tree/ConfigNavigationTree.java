/*
 * Builds the configuration navigation tree under rootNode in two passes. First,
 * createConfigDescriptionTreeNodes walks the sorted design nodes and splits each alias path into
 * segments. It creates one folder node per new path prefix and a description node for the final
 * segment, and records each in a map keyed by its slash-joined path. Global descriptions also get
 * Groups and Users children from handleGlobalConfigDescriptionNode. createConfigTreeNodes then
 * walks that map and hangs config instances from the GUI collection beneath the matching nodes,
 * passing global user or group instances to addGlobalChildNode and
 * addMultiInstanceGlobalChildNodes. Descriptions and instances whose permissions for the session
 * user include NO_ACCESS are left out.
 */
package com.aldavio.configuration.ui.tree;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigCollection;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.designer.DesignController;
import com.aldavio.configuration.designer.data.ConfigNode;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.ui.popupproviders.DefaultPopupProvider;
import com.aldavio.configuration.ui.popupproviders.GlobalConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.GlobalLeafNodePopupProvider;
import com.aldavio.configuration.ui.popupproviders.MultipleInstanceConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.NonGlobalLeafNodePopupProvider;
import com.aldavio.configuration.ui.popupproviders.SingleInstanceConfigPopupProvider;
import com.aldavio.configuration.ui.popupproviders.UserOrGroupLeafNodePopupProvider;
import com.aldavio.configuration.ui.popupproviders.UserOrGroupNodePopupProvider;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang.StringUtils;

public class ConfigNavigationTree extends AbstractConfigNavigationTree
{
    private static final long serialVersionUID = 2L;

    /**
     * The inherited fields are assigned before setupGUI and addListeners run, so those inherited
     * calls already see the listener, session user and user set.
     */
    public ConfigNavigationTree(TreeSelectionListener treeSelectionListener,
                                String sessionUser,
                                Set<String> users)
    {
        super();
        this.treeSelectionListener = treeSelectionListener;
        this.sessionUser = sessionUser;
        this.users = users;

        setupGUI();

        addListeners();
    }

    /**
     * This does the initial scan through config descriptions once, creating the branch hierarchy as it goes.
     */
    private Map<String, DefaultMutableTreeNode> createConfigDescriptionTreeNodes()
    {
        // LinkedHashMap keeps creation order for the second pass and the log line; a global
        // description's Groups and Users keys are inserted just before the description's own key.
        Map<String, DefaultMutableTreeNode> nodeMap = new LinkedHashMap<String, DefaultMutableTreeNode>();

        List<ConfigNode> configNodes = getSortedConfigNodes();

        for (ConfigNode configNode : configNodes)
        {
            if (configNode == null)
            {
                continue;
            }

            ConfigDescription configDescription = ConfigNodeUtil.getConfigDescription(configNode);

            if (configDescription == null)
            {
                continue;
            }

            String keyPath = configNode.getAliasName();

            // Example: alias "Trading/Equity/Limits" gives three segments; a leading or doubled
            // slash produces empty segments, which are skipped below.
            String[] nodes = keyPath.split("/");

            String lastPath = null;

            DefaultMutableTreeNode lastNode = rootNode;

            for (int i = 0; i < nodes.length; i++)
            {
                String node = nodes[i];

                if (StringUtils.isEmpty(node))
                {
                    continue;
                }

                // Check access rights for this config description
                Set<Permissions.PERMISSION> permissions = configDescription.getPermissions(sessionUser, true);

                if ((permissions == null) || (permissions.contains(Permissions.PERMISSION.NO_ACCESS)))
                {
                    continue; // no access for this config description
                }

                String seperator = "/";

                // Keys accumulate from the previous prefix: for "Trading/Equity/Limits" they are
                // "/Trading", "/Trading/Equity" and "/Trading/Equity/Limits", the same form
                // toNodeKey produces.
                String pathNode = (lastPath == null) ? seperator + node : lastPath + seperator
                                + node;

                // A prefix already created by an earlier description is reused, so descriptions
                // sharing a folder path hang under one folder node.
                if (!nodeMap.containsKey(pathNode))
                {
                    ConfigMutableTreeNode newNode = null;

                    // The default config is computed for every new node but only stored on
                    // description nodes; folder nodes below get null.
                    Config config = ConfigHelper.getDefaultConfig(null, configDescription);

                    // Only the final segment becomes the description's own node; every earlier
                    // segment is a plain folder.
                    if (i == nodes.length - 1)
                    {
                        if (configDescription.isPage())
                        {
                            newNode = getPageNode(configDescription);

                            // When no page node is produced, the segment is skipped without
                            // touching lastPath or the map; being the last segment, nothing after
                            // it depends on them.
                            if (newNode == null)
                            {
                                continue;
                            }
                        }
                        else
                        {
                            newNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription,
                                                                                                                config,
                                                                                                                configDescription.hasMultipleInstances(),
                                                                                                                node));

                            // Non-global descriptions get a popup chosen by whether they allow
                            // several instances; global ones get the global popup below instead.
                            if (!configDescription.isGlobal())
                            {
                                if (configDescription.hasMultipleInstances())
                                {
                                    newNode.setPopupMenuProvider(new MultipleInstanceConfigPopupProvider(newNode));
                                }
                                else
                                {
                                    newNode.setPopupMenuProvider(new SingleInstanceConfigPopupProvider(newNode));
                                }
                            }

                            if (configDescription.isGlobal())
                            {
                                newNode.setPopupMenuProvider(new GlobalConfigPopupProvider(newNode));

                                // This registers Groups and Users in nodeMap ahead of this node's
                                // own key; createConfigTreeNodes skips those two keys, and
                                // addGlobalChildNode looks them up.
                                handleGlobalConfigDescriptionNode(configDescription, config, pathNode, nodeMap, newNode);
                            }
                        }
                    }
                    else
                    {
                        // Folder nodes carry the description that first created them, no config
                        // and a false multiple-instance flag. Normally their null config and their
                        // children keep them out of instance loading in createConfigTreeNodes.
                        newNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription,
                                                                                                          null,
                                                                                                          false,
                                                                                                          node));
                        newNode.setPopupMenuProvider(new DefaultPopupProvider(newNode));
                    }

                    // Attach under the previous segment's node (rootNode for the first segment),
                    // then descend into it for the next segment.
                    lastNode.add(newNode);

                    lastNode = newNode;

                    nodeMap.put(pathNode, newNode);
                }
                else
                {
                    lastNode = nodeMap.get(pathNode);
                }

                lastPath = pathNode;
            }
        } // end for configNodes

        return nodeMap;
    }

    /**
     * This function will handle the code for global config description. Global configs are leaf nodes, but users or groups configs are parent nodes.
     */
    private void handleGlobalConfigDescriptionNode(ConfigDescription configDescription,
                                                   Config config,
                                                   String pathNode,
                                                   Map<String, DefaultMutableTreeNode> nodeMap,
                                                   DefaultMutableTreeNode newNode)
    {
        ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();

        // Add Groups
        ConfigMutableTreeNode groupsNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription, config, true, "Groups"));
        groupsNode.setPopupMenuProvider(new UserOrGroupNodePopupProvider(groupsNode));
        // The key is pathNode plus "/Groups", matching the lookup in addGlobalChildNode and the
        // skip test in createConfigTreeNodes; Users follows the same rule.
        nodeMap.put(pathNode + "/" + "Groups", groupsNode);

        // Add Users
        ConfigMutableTreeNode usersNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription, config, true, "Users"));
        usersNode.setPopupMenuProvider(new UserOrGroupNodePopupProvider(usersNode));
        nodeMap.put(pathNode + "/" + "Users", usersNode);

        // If it is GLOBAL instance, then add a sub child
        Config globalConfig = configCollection.lookupByConfigPath(new ConfigPath(configDescription.getKey(), "GLOBAL"));

        if (globalConfig != null)
        {
            ConfigMutableTreeNode globalConfigNode = new ConfigMutableTreeNode(new ConfigTreeNode(configDescription,
                                                                                                                              globalConfig));
            globalConfigNode.setPopupMenuProvider(new GlobalLeafNodePopupProvider(globalConfigNode));
            newNode.add(globalConfigNode);
        }
        // Adding the Groups and Users node which should appear in sorted order.
        newNode.add(groupsNode);
        newNode.add(usersNode);
    }

    @Override
    protected DefaultMutableTreeNode createConfigTreeNodes()
    {
        // The first pass builds folder and description nodes; this pass only adds instance nodes
        // beneath them or sets the config on single-instance nodes.
        Map<String, DefaultMutableTreeNode> nodeMap = createConfigDescriptionTreeNodes();

        // Now add the Config children to their parent Config Description nodes
        ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigGUICollection();

        for (Map.Entry<String, DefaultMutableTreeNode> entry : nodeMap.entrySet())
        {
            DefaultMutableTreeNode treeNode = entry.getValue();

            // Map entries holding any other user object get no instances.
            if (!(treeNode.getUserObject() instanceof ConfigTreeNode))
            {
                continue;
            }

            ConfigTreeNode navigationNode = (ConfigTreeNode) treeNode.getUserObject();

            ConfigDescription cd = navigationNode.getConfigDescription();

            // Check if the nodes are Groups or Users child nodes
            String descriptionKey = cd.isGlobal() ? toNodeKey(DesignController.getInstance().getConfigNode(cd).getAliasName()) : null;
            if (cd.isGlobal() && (entry.getKey().equals(descriptionKey + "/Groups") || entry.getKey().equals(descriptionKey + "/Users")))
            {
                continue;
            }
            else if ((treeNode.isLeaf()) || (navigationNode.getConfig() != null))
            {
                // Obtain the instances for this config description
                Set<Config> configs = configCollection.lookupByConfigKey(cd.getKey());

                if ((configs == null) || (configs.isEmpty()))
                {
                    continue;
                }

                Set<Config> multiInstanceUsrGrpConfigs = new HashSet<Config>();

                // Set the default config
                for (Config config : configs)
                {
                    // Each instance is checked for the session user on its own, apart from the
                    // description-level check in the first pass.
                    Set<Permissions.PERMISSION> permissions = config.getPermissions(sessionUser);

                    if (permissions.contains(Permissions.PERMISSION.NO_ACCESS))
                    {
                        continue;
                    }

                    if (cd.hasMultipleInstances())
                    {
                        if (cd.isGlobal())
                        {
                            addGlobalChildNode(cd, config, nodeMap, treeNode);
                        }
                        else if (cd.isMultiInstanceGlobal() && GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(config))
                        {
                            // These are held back because they go under an instance node that the
                            // else branch below creates during this same loop; placing them after
                            // the loop ensures every instance node exists first.
                            multiInstanceUsrGrpConfigs.add(config);
                        }
                        else
                        {
                            ConfigMutableTreeNode childNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, config));
                            childNode.setPopupMenuProvider(new NonGlobalLeafNodePopupProvider(childNode));
                            treeNode.add(childNode);
                        }
                    }
                    else
                    {
                        // Set the only instance
                        ((ConfigTreeNode) treeNode.getUserObject()).setConfig(config);
                    }
                }

                if (!multiInstanceUsrGrpConfigs.isEmpty())
                {
                    addMultiInstanceGlobalChildNodes(multiInstanceUsrGrpConfigs, treeNode);
                }
            }
        }

        Log.info(getClass().getName(), "createConfigTreeNodes", "nodeMap : " + nodeMap.keySet());

        return rootNode;
    }

    /**
     * Places per-user and per-group configs of multi-instance global descriptions as treeNode,
     * then instance node, then Users or Groups folder, then the user or group leaf.
     */
    private void addMultiInstanceGlobalChildNodes(Set<Config> multiInstanceUsrGrpConfigs,
                                                  DefaultMutableTreeNode treeNode)
    {

        for (Config config : multiInstanceUsrGrpConfigs)
        {
            ConfigMutableTreeNode newTreeNode = null;
            ConfigMutableTreeNode node = null;

            if (!GlobalPropertiesManager.isMultiInstanceUserOrGrpConfig(config))
            {
                continue;
            }

            // For Eg - MSP_TraderConfig/Users/admin!Equity is the ID, so we need to split it
            String[] multiInstanceIds = config.getId().split("!");

            // An id without "!" names no instance and is skipped.
            if (multiInstanceIds.length < 2)
            {
                continue;
            }

            // For Eg - MSP_TraderConfig/Users/<user>
            String[] nodes = multiInstanceIds[0].split("/");
            // With "MSP_TraderConfig/Users/admin!Equity", nodes is {"MSP_TraderConfig", "Users",
            // "admin"} and instanceName is "Equity".
            String instanceName = multiInstanceIds[1];

            if (nodes.length < 2)
            {
                continue;
            }

            ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(config.getKey());
            // The instance's own config is fetched by description key and instance name; its id is
            // what the instance child node is matched against.
            Config instanceConfig = ConfigCollectionManager.getInstance().getConfigGUICollection().lookupByConfigPath(new ConfigPath(config.getKey(),
                                                                                                                                                                     instanceName));
            if (instanceConfig == null)
            {
                continue;
            }
            ConfigMutableTreeNode instanceNode = null;

            //First iterate over the children of the treenode and try to find the instance node with name as instanceName of the config
            for (Enumeration treeNodeChildren = treeNode.children(); (treeNodeChildren != null) && treeNodeChildren.hasMoreElements();)
            {
                Object childNode = treeNodeChildren.nextElement();
                String name = childNode.toString();

                if (name.equals(instanceConfig.getId()))
                {
                    if (childNode instanceof ConfigMutableTreeNode)
                    {
                        instanceNode = (ConfigMutableTreeNode) childNode;
                        break;
                    }
                }

            }

            if (instanceNode == null)
            {
                continue;
            }

            // Check if Users or Groups present
            for (Enumeration children = instanceNode.children(); (children != null) && children.hasMoreElements();)
            {
                Object childNode = children.nextElement();
                String name = childNode.toString();

                // The child node is User or Groups
                if (name.equals(nodes[1]))
                {
                    if (childNode instanceof ConfigMutableTreeNode)
                    {
                        node = (ConfigMutableTreeNode) childNode;
                        break;
                    }
                }
            }

            // Example: once "…/Users/admin!Equity" has created Users under Equity,
            // "…/Users/trader1!Equity" finds that folder here and only adds the trader1 leaf.
            if (node != null)
            {
                newTreeNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, config, false, nodes[2]));
                newTreeNode.setPopupMenuProvider(new UserOrGroupLeafNodePopupProvider(newTreeNode));
                node.add(newTreeNode);
            }
            else
            {
                // No folder yet, so this creates the Users or Groups node with no config and the
                // multiple-instance popup, puts this leaf under it, and attaches it to the
                // instance node.
                newTreeNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, null, true, nodes[1]));
                newTreeNode.setPopupMenuProvider(new MultipleInstanceConfigPopupProvider(newTreeNode));
                ConfigMutableTreeNode childConfigNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd,
                                                                                                                             config,
                                                                                                                             false,
                                                                                                                             nodes[2]));
                childConfigNode.setPopupMenuProvider(new UserOrGroupLeafNodePopupProvider(childConfigNode));
                newTreeNode.add(childConfigNode);

                if (newTreeNode != null)
                {
                    instanceNode.add(newTreeNode);
                }
            }
        }
    }

    /**
     * Adds one instance of a global multi-instance description below its Groups or Users node. Ids
     * that are null or "GLOBAL" return at once, the latter already placed by
     * handleGlobalConfigDescriptionNode, and ids without a slash add nothing.
     */
    private void addGlobalChildNode(ConfigDescription cd,
                                    Config config,
                                    Map<String, DefaultMutableTreeNode> nodeMap,
                                    DefaultMutableTreeNode treeNode)
    {
        ConfigMutableTreeNode childNode = null;
        String id = config.getId();

        if (id == null)
        {
            return;
        }
        else if (id.equals("GLOBAL"))
        {
            return;

        }
        else if (id.contains("/"))
        { // User or Groups child instance
            // For an id "X/Groups/desk", nodes[1] is "Groups", which selects the folder, and
            // nodes[2] is "desk", the leaf's name.
            String[] nodes = id.split("/");
            DefaultMutableTreeNode node = null;

            ConfigNode configNode = DesignController.getInstance().getConfigNode(cd);

            // This looks up the node registered in handleGlobalConfigDescriptionNode, using the
            // alias path in key form plus "Groups" or "Users".
            node = nodeMap.get(toNodeKey(configNode.getAliasName()) + "/" + nodes[1]);

            if (node != null)
            {
                childNode = new ConfigMutableTreeNode(new ConfigTreeNode(cd, config, false, nodes[2]));
                childNode.setPopupMenuProvider(new UserOrGroupLeafNodePopupProvider(childNode));
                node.add(childNode);
                // DefaultMutableTreeNode.add detaches a child from its current parent first. When
                // treeNode already holds this Groups or Users node, as built by
                // handleGlobalConfigDescriptionNode, re-adding it moves it to the last position
                // rather than duplicating it.
                treeNode.add(node);
            }
        }
    }

    /**
     * Builds the nodeMap key for an alias path, the same way createConfigDescriptionTreeNodes does.
     */
    private static String toNodeKey(String aliasName)
    {
        // Example: "Trading//Limits" gives "/Trading/Limits", the same key the first pass stores
        // for that alias.
        StringBuilder key = new StringBuilder();
        for (String segment : aliasName.split("/"))
        {
            if (StringUtils.isNotEmpty(segment))
            {
                key.append("/").append(segment);
            }
        }
        return key.toString();
    }

    /**
     * Selection loads no children here; the hierarchy is built by createConfigTreeNodes.
     */
    @Override
    public void loadChildren(TreeSelectionEvent e)
    {
    }
}
