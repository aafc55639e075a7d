/*
 * Static helpers that find nodes in the navigation tree held by the ConfigGuiComponent singleton
 * and ask that tree to select them. findTreeNode searches depth-first from the root for a config
 * instance matching a description key and instance id, or for a page matching a name. The navigate
 * methods then unwrap the node's user object and pass it to selectTreeNode, optionally with a
 * property name for the editor. Null arguments and failed searches are logged and end the call
 * without selecting anything.
 */
package com.aldavio.configuration.ui.tree;

import com.indigo.utils.Log;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.ConfigGuiComponent;
import com.aldavio.configuration.util.ConfigHelper;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ConfigTreeUtils
{
    public static void navigateToConfigDescriptionNode(String configDescKey)
    {
        // ConfigHelper's last path for the description serves as the instance name, which
        // findTreeNode compares with both instance ids and page names.
        navigateToConfigNode(configDescKey, ConfigHelper.getConfigDescriptionLastPath(configDescKey));
    }

    public static void navigateToConfigNode(String configDescKey, String instance)
    {
        if ((configDescKey == null) || (instance == null))
        {
            Log.info("ConfigTreeUtils",
                              "navigateToConfigNode",
                              "ConfigDescription key and instance name cannot be null");
            return;
        }

        DefaultMutableTreeNode treeNode = findTreeNode(configDescKey, instance);

        if (treeNode == null)
        {
            Log.info("ConfigNavigationTreeUtils",
                              "navigateToConfigNode",
                              "Cannot navigate as there is no tree node existing for ConfigDescription " + configDescKey + " and instance " + instance);
            return;
        }

        // A node without a ConfigTreeNode user object may hold an IConfigTreePage, which is
        // selected in its place; any other node is ignored.
        ConfigTreeNode configTreeNode = getUserObject(treeNode);

        if (configTreeNode == null)
        {
            IConfigTreePage page = getUserObjectPage(treeNode);

            if (page == null)
            {
                return;
            }
            else
            {
                ConfigGuiComponent.getInstance().getConfigGUIInstance().getConfigNavigationTree().selectTreeNode(page);
            }
        }
        else
        {
            ConfigGuiComponent.getInstance().getConfigGUIInstance().getConfigNavigationTree().selectTreeNode(configTreeNode);
        }
    }

    public static void navigateAndLaunchPropertyEditor(String configDescKey, String propertyName)
    {
        navigateAndLaunchPropertyEditor(configDescKey, ConfigHelper.getConfigDescriptionLastPath(configDescKey), propertyName);
    }

    public static void navigateAndLaunchPropertyEditor(String configDescKey, String instance, String propertyName)
    {
        if ((configDescKey == null) || (instance == null))
        {
            Log.info("ConfigNavigationTreeUtils",
                              "navigateAndLaunchPropertyEditor",
                              "ConfigDescription key and property name cannot be null");
            return;
        }

        DefaultMutableTreeNode treeNode = findTreeNode(configDescKey, instance);

        if (treeNode == null)
        {
            Log.info("ConfigNavigationTreeUtils",
                              "navigateAndLaunchPropertyEditor",
                              "Cannot launch editor as there is no tree node existing for ConfigDescription " + configDescKey + " and instance " + instance);
            return;
        }

        ConfigTreeNode configTreeNode = getUserObject(treeNode);

        ConfigGuiComponent.getInstance().getConfigGUIInstance().getConfigNavigationTree().selectTreeNode(configTreeNode, propertyName);
    }

    /**
     * Finds the tree node corresponding to the given ConfigDescription and instance name
     */
    public static DefaultMutableTreeNode findTreeNode(String cdKey, String instance)
    {
        AbstractTreeViewer navigationTree = ConfigGuiComponent.getInstance().getConfigGUIInstance().getConfigNavigationTree();

        DefaultMutableTreeNode rootNode = navigationTree.getRootNode();

        return findTreeNode(cdKey, instance, rootNode);
    }

    /**
     * Helper utility function to recursively traverse till it finds the matching node. Search is specific to what we expect to get.
     */
    public static DefaultMutableTreeNode findTreeNode(String cdKey, String instance, DefaultMutableTreeNode parentNode)
    {
        DefaultMutableTreeNode returnNode = null;

        // Children are scanned in order and the search goes depth-first, so a match below an
        // earlier child wins over a later sibling.
        for (int index = 0; index < parentNode.getChildCount(); index++)
        {
            TreeNode childNode = parentNode.getChildAt(index);

            if (childNode instanceof DefaultMutableTreeNode)
            {
                DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode) childNode;

                Object userObject = mutableTreeNode.getUserObject();

                if (!((userObject instanceof ConfigTreeNode) || (userObject instanceof IConfigTreePage)))
                {
                    continue;
                }

                if (userObject instanceof ConfigTreeNode)
                {
                    ConfigTreeNode configTreeNode = (ConfigTreeNode) userObject;

                    // Descends only into nodes with no config (folders) or whose description key
                    // equals cdKey; subtrees of other descriptions are never searched.
                    if ((configTreeNode.getConfig() == null) || cdKey.equals(configTreeNode.getConfigDescription().getKey()))
                    {
                        // A node matches when its config id equals instance or is null; a node
                        // with the right key but another id is still searched for matching
                        // children.
                        if ((configTreeNode.getConfig() != null) && (instance.equals(configTreeNode.getConfig().getId()) || (configTreeNode.getConfig().getId() == null)))
                        {
                            return mutableTreeNode;
                        }
                        returnNode = findTreeNode(cdKey, instance, mutableTreeNode);
                        if (returnNode != null)
                        {
                            Log.info("ConfigTreeUtils", "findTreeNode", "Tree Node found " + returnNode.toString());
                            return returnNode;
                        }
                    }
                }

                // Pages match by name only, and their children are not searched.
                if (userObject instanceof IConfigTreePage)
                {
                    String pageName = ((IConfigTreePage) userObject).getPageName();

                    if (instance.equals(pageName))
                    {
                        return mutableTreeNode;
                    }
                }
            }
        }

        // Reached only when nothing matched, because every non-null recursive result is returned
        // at once, so this is null.
        return returnNode;
    }

    /**
     * Returns null for a null node or one whose user object is not a ConfigTreeNode, so callers
     * can try getUserObjectPage next.
     */
    public static ConfigTreeNode getUserObject(DefaultMutableTreeNode treeNode)
    {
        if (treeNode == null)
        {
            return null;
        }

        Object userObject = treeNode.getUserObject();

        if (!(userObject instanceof ConfigTreeNode))
        {
            return null;
        }

        return (ConfigTreeNode) userObject;
    }

    public static IConfigTreePage getUserObjectPage(DefaultMutableTreeNode treeNode)
    {
        if (treeNode == null)
        {
            return null;
        }

        Object userObject = treeNode.getUserObject();

        if (!(userObject instanceof IConfigTreePage))
        {
            return null;
        }

        return (IConfigTreePage) userObject;
    }
}
