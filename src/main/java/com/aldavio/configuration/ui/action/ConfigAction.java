package com.aldavio.configuration.ui.action;

import com.indigo.utils.StringUtils;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.ConfigGuiComponent;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A base class to hold all the basic information about a ConfigAction
 */
public class ConfigAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /**
     * The set of nodes on which this action is being performed
     */
    protected LinkedHashSet<ConfigMutableTreeNode> nodes = null;

    /**
     * The action id of this action
     */
    protected String actionKey = "";

    /**
     * The parent container of the action
     */
    protected Container parent;

    /**
     * The config being operated upon
     */
    protected Config config;
    
    /**
     * The ConfigDescription being operated upon
     */
    protected ConfigDescription configDescription;

    /**
     * The configTreeNode being operated upon
     */
    protected ConfigTreeNode configTreeNode;

    
    /**
     * Constructor for ConfigAction class
     * 
     * @param actionKey
     * @param name
     * @param icon
     */
    public ConfigAction(String actionKey, String name, Icon icon) {
        // Starts with no nodes. nodes stays null until setTreeNodes or addTreeNode is called, and
        // until then actionPerformed returns without doing anything.
        this(null, actionKey, name, icon);
    }

    /**
     * Constructor for ConfigAction class
     * 
     * @param nodes
     * @param actionKey
     * @param name
     * @param icon
     */
    public ConfigAction(ConfigMutableTreeNode[] nodes, String actionKey,
            String name, Icon icon) {
        super(name, icon);

        // The key is required because equals and hashCode depend only on it.
        if (StringUtils.isNullOrWhitespace(actionKey)) {
            throw new IllegalArgumentException(
                    "Resource key or Action ID cannot be null or zero-length string.");
        }

        if (nodes != null) {
            // LinkedHashSet keeps selection order and drops duplicate nodes. Order matters because
            // actionPerformed works on the last node.
            this.nodes = new LinkedHashSet<ConfigMutableTreeNode>(Arrays
                    .asList(nodes));
        } else {
            this.nodes = null;
        }

        this.actionKey = actionKey;
        // The owner for dialogs is read from the singleton frame once, when the action is
        // constructed.
        this.parent = ConfigGuiComponent.getInstance().getConfigGUIFrame();
    }

    /**
     * Subclasses call this first. If the chosen node's user object is not a ConfigTreeNode,
     * configTreeNode keeps whatever value it had before, which may be null.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        /* Check for null nodes */
        if (nodes == null || nodes.isEmpty())
            return;

        /* Take the last node on which to do the operation */
        ConfigMutableTreeNode configMutableTreeNode = null;

        // The last node is taken in insertion order. For example, with nodes A, B and C added in
        // that order, C is used.
        if (nodes.size() > 1) {
            ConfigMutableTreeNode[] nodess = nodes
                    .toArray(new ConfigMutableTreeNode[0]);
            configMutableTreeNode = nodess[nodess.length - 1];
        } else {
            configMutableTreeNode = nodes.iterator().next();
        }

        if (configMutableTreeNode != null) {
            Object userObject = configMutableTreeNode.getUserObject();

            if (userObject instanceof ConfigTreeNode)
                configTreeNode = (ConfigTreeNode) configMutableTreeNode
                        .getUserObject();
            else
                return;
        }
    }

    /**
     * Returns whether this action supports multiple nodes or not
     * 
     * @return boolean value representing whether the action supports multiple
     *         nodes
     */
    public boolean supportMultipleNodes() {
        return false;
    }

    /**
     * Returns whether this action supports multiple config descriptions or not
     * 
     * @return boolean value representing whether the action supports multiple
     *         CDs
     */
    public boolean supportMultipleConfigDescriptions() {
        return true;
    }

    /**
     * Returns whether the action supports being displayed in a toolbar
     * 
     * @return boolean value representing whether the action supports being 
     *              displayed in a toolbar
     */
    public boolean supportedInToolBar() {
        return true;
    }

    /**
     * Returns whether this action supports being displayed in the Tree or not.
     * 
     * @return boolean value representing whether the action supports being 
     *                                                      used in the Tree
     */
    public boolean supportedInTree() {
        return true;
    }

    /**
     * Returns whether this action supports being displayed in the MenuBar or
     * not
     * 
     * @return boolean value representing whether the action supports being 
     *                              displayed in the MenuBar
     */
    public boolean supportedInMenu() {
        return true;
    }
    
    /**
     * Returns whether this action is available only when all configs of a
     * config description are selected.
     * @return true if the action needs all configs of the CD
     */
    public boolean supportedOnlyForAllConfigsOfCD() {
        return false;
    }
    
    
    /**
     * get the corresponding configs for the nodes
     * 
     * @return Set of Configs selected by user.
     */
    protected Set<Config> getSelectedConfigs() {
        // Always returns a set and never null; it is empty when there are no nodes. Configs
        // reached from several nodes appear once.
        Set<Config> selectedConfigs = new HashSet<Config>();
        if (nodes != null)
            selectedConfigs.addAll(ConfigHelper.getAllDescriptionConfigs(nodes)
                    .values());
        return selectedConfigs;
    }

    /**
     * Returns the array of config tree node on which the user has invoked this
     * menu action
     * 
     * @return the array of config tree node associated with this menu action
     */
    public final ConfigMutableTreeNode[] getTreeNodes() {
        // Precondition: nodes must have been set. When nodes is null, this throws
        // NullPointerException.
        return nodes.toArray(new ConfigMutableTreeNode[nodes.size()]);
    }

    /**
     * Sets the array of tree nodes on which this action is invoked
     * 
     * @param nodes
     *            the array of tree nodes on which this action is invoked
     */
    public final void setTreeNodes(ConfigMutableTreeNode[] nodes) {
        // Rejects an empty selection, whereas the constructor accepts null.
        if (nodes == null || nodes.length == 0) {
            throw new IllegalArgumentException(
                    "Actions must be associated with atleast one node");
        }
        // Replaces the current node set rather than merging into it.
        this.nodes = new LinkedHashSet<ConfigMutableTreeNode>(Arrays
                .asList(nodes));
    }

    /**
     * Adds the node to the internal array that contains the set of all config
     * tree nodes on which the user has invoked this menu-action
     * 
     * @param node
     *            the node to add
     */
    public final void addTreeNode(ConfigMutableTreeNode node) {
        if (node == null) {
            throw new IllegalArgumentException(
                    "Actions must be associated with atleast one node");
        }
        if (nodes == null)
            nodes = new LinkedHashSet<ConfigMutableTreeNode>();
        nodes.add(node);
    }

    /**
     * Removes the node from the array of selected config tree nodes
     * 
     * @param node
     *            the node to be removed
     */
    public final void removeTreeNode(ConfigMutableTreeNode node) {
        if (nodes != null) {
            nodes.remove(node);
        }
    }

    /**
     * Removes all the config tree nodes from the selected set
     */
    public final void clearTreeNodes() {
        if (nodes != null) {
            nodes.clear();
        }
    }

    /**
     * Only actionKey is hashed, to match equals. Two actions with the same id are equal whatever
     * their nodes, so a set of actions keeps one per id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((actionKey == null) ? 0 : actionKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so actions of different classes are never equal even
        // when they share a key.
        if (getClass() != obj.getClass())
            return false;
        final ConfigAction other = (ConfigAction) obj;
        if (actionKey == null) {
            if (other.actionKey != null)
                return false;
        } else if (!actionKey.equals(other.actionKey))
            return false;
        return true;
    }

    /**
     * Returns a copy of this object
     * 
     * @return copy of this object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. The node set is cloned so the copy can clear and
        // refill its own nodes without touching the original's set; the node objects themselves
        // are shared.
        ConfigAction copyAction = (ConfigAction) super.clone();

        if (nodes != null)
            copyAction.nodes = (LinkedHashSet<ConfigMutableTreeNode>) nodes
                    .clone();
        copyAction.actionKey = this.actionKey;

        return copyAction;
    }

    /**
     * Returns the ID for this action
     * 
     * @return String representing the ID for this action
     */
    public String getActionId() {
        return actionKey;
    }

    /**
     * To set the ID for this action
     * 
     * @param actionId
     *            to set the ID for this action
     */
    public void setActionId(String actionId) {
        this.actionKey = actionId;
    }
    
}
