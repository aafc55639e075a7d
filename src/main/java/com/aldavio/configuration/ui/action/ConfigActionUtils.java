package com.aldavio.configuration.ui.action;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.IAddNodeValueProvider;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.ConfigChangeInfoPanel;
import com.aldavio.configuration.util.ConfigChangeInfo;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class contains the functions required for an
 * action, including confirmation panel, getting actions from nodes for toolbar
 * and menu bar, etc.
 * 
 */
public class ConfigActionUtils {
    /**
     * Method that returns the change info panel used to show what the user wants
     * to confirm.
     * 
     * @param config
     * @param changeInfo
     * @return the confirmation panel
     */
    public static JPanel getConfirmationPanel(Config config,
            ConfigChangeInfo changeInfo) {
        // config must be non-null, because its id is read.
        ConfigChangeInfoPanel changeInfoPanel = new ConfigChangeInfoPanel(
                config);
        String configStringToDisplay =  config.getId();
        ConfigDescription cd = changeInfo.getConfigDescription();
        if (cd != null && !cd.hasMultipleInstances()) {
            configStringToDisplay = ConfigHelper
                    .getConfigDescriptionLastPath(ConfigNodeUtil
                            .getDisplayName(changeInfo.getConfigDescription()));
        }
        JLabel label = new JLabel(
                "Are you sure you want to make the following changes?");
        JTextArea textArea = new JTextArea(changeInfo.toString());
        textArea.setEditable(false);
        textArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(changeInfoPanel);
        // The change panel is shown at a preferred size of 400 by 80 pixels; any larger content
        // scrolls.
        scrollPane.setPreferredSize(new Dimension(400, 80));
        scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Returns the array containing all the actions associated with the currently
     * selected nodes; to be used in the update of the toolbar
     * 
     * @return Action[] the actions associated with currently selected nodes
     */
    public static Action[] createAvailableActionArray(ConfigMutableTreeNode[] nodes) {
        // With zero or one node, actions are filtered only by the all-configs rule. With several
        // nodes, an action must support multiple nodes, appear on every node, support multiple
        // descriptions when descriptions are mixed, and satisfy the all-configs rule. Each kept
        // action is a clone whose nodes are rebuilt.
        Map<ConfigMutableTreeNode, Action[]> nodesMap = new LinkedHashMap<ConfigMutableTreeNode, Action[]>();
        Set<Action> uniqueActions = new LinkedHashSet<Action>();
        Set<Action> copyUniqueActions;
        Map<String, Set<ConfigMutableTreeNode>> cdKeytoSelectedNodesMap = new HashMap<String, Set<ConfigMutableTreeNode>>();
        
        //get CD of the first element and check with other nodes
        //check if they are same CD or not.
        ConfigDescription cd = null;
        boolean isMultipleCds =false;
        // nodes and its elements must be non-null. Nodes without a popup menu provider are skipped
        // entirely and take no part in the hasAction check.
        for (ConfigMutableTreeNode node : nodes) {
            if (node.getPopupMenuProvider() != null) {
                // cd holds the description of the previous node. A key change between neighbours
                // marks the selection as mixed, after which no further comparison is made. For
                // example, with descriptions A, B, A the change is detected at B.
                if(!isMultipleCds  && node.getUserObject() instanceof ConfigTreeNode){
                    ConfigDescription cDesc = ((ConfigTreeNode)node.getUserObject()).getConfigDescription();
                    if(cd != null && !(cd.getKey().equals(cDesc.getKey()))){                        
                        isMultipleCds = true;
                    }
                    cd = cDesc;
                }
                Action[] actions = node.getPopupMenuProvider()
                        .getPopupMenuActions();
                if (actions != null && actions.length > 0) {
                    // The set removes duplicates by action id. The first instance seen keeps its
                    // place and later equal ones are dropped.
                    uniqueActions.addAll(Arrays.asList(actions));
                }
                nodesMap.put(node, actions != null ? actions : new Action[0]);
                //Add all the selected nodes under each CD key in a map
                String cdKey = null;
                if(node.getUserObject() instanceof ConfigTreeNode) {
                    cdKey = ((ConfigTreeNode)node.getUserObject()).getConfigDescription().getKey();
                    Set<ConfigMutableTreeNode> selectedNodes = cdKeytoSelectedNodesMap.get(cdKey);
                    if(selectedNodes == null) {
                        selectedNodes = new HashSet<ConfigMutableTreeNode>();
                        cdKeytoSelectedNodesMap.put(cdKey, selectedNodes);
                    }
                    selectedNodes.add(node);
                }
                
            }
        }
        
        //single node selected
        if (nodes.length <= 1) {
            //based on CD, add relevant config actions
            copyUniqueActions = new LinkedHashSet<Action>();
            for (Action uniqueAction : uniqueActions) {
                if (uniqueAction instanceof ConfigAction) {
                    ConfigAction uniqueConfigAction = (ConfigAction) uniqueAction;
                    //for single selection, the menuactions which can be invoked only when
                    //all configs are shown under a CD node.
                    //if search confis are shown under that node, do not show the action.
                    if(!uniqueConfigAction.supportedOnlyForAllConfigsOfCD() || areAllConfigsSelectedUnderCD(cdKeytoSelectedNodesMap)) {
                        copyUniqueActions.add(uniqueAction);
                    }                    
                } else if (uniqueAction != null) {
                    copyUniqueActions.add(uniqueAction);
                }
            }
            return copyUniqueActions.toArray(new Action[0]);
        }

        // Drops null entries coming from the popup arrays before they are cast and cloned.
        uniqueActions.remove(null);
        copyUniqueActions = new LinkedHashSet<Action>();
        //Remove duplicates
        for (Action uniqueAction : uniqueActions) {
            try {
                if (uniqueAction instanceof ConfigAction) {

                    ConfigAction uniqueConfigAction = (ConfigAction) uniqueAction;
                    //Add only such actions that support multiple nodes,
                    //present in all the nodes.
                    //In case of configs of multiple CDs selected
                    //add only those that support multiple CDs
                    if (uniqueConfigAction.supportMultipleNodes()
                            && hasAction(nodesMap, uniqueConfigAction)
                            && (!isMultipleCds || uniqueConfigAction.supportMultipleConfigDescriptions())
                            && (!uniqueConfigAction.supportedOnlyForAllConfigsOfCD()
                                    || areAllConfigsSelectedUnderCD(cdKeytoSelectedNodesMap))) {
                        // A clone is used so the instance held by the node's provider keeps its
                        // nodes. The clone's nodes are cleared here and then refilled below with
                        // only the nodes that offer the action.
                        ConfigAction dupAction = (ConfigAction) uniqueConfigAction
                                .clone();
                        dupAction.clearTreeNodes();
                        copyUniqueActions.add( dupAction);
                    }
                } else {
                    copyUniqueActions.add(uniqueAction);
                }
            } catch (CloneNotSupportedException e) {
                // A failed clone leaves out only that action; the rest are still returned.
                Log.logException(5, e);
            }

        }
        /* Set the nodes */
        for (Map.Entry<ConfigMutableTreeNode, Action[]> entry : nodesMap
                .entrySet()) {
            ConfigMutableTreeNode configMutableTreeNode = entry.getKey();
            Action[] actions = entry.getValue();

            List<Action> actionsList = Arrays.asList(actions);

            // contains compares by action id, so a node matches when it offers its own instance
            // with the same id.
            for (Action action : copyUniqueActions) {
                if (action instanceof ConfigAction
                        && actionsList.contains(action)) {
                    ConfigAction configAction = (ConfigAction) action;
                    configAction.addTreeNode(configMutableTreeNode);
                }
            }
        }

        return copyUniqueActions.toArray(new Action[0]);
    }


    /**
     * True only when, for every description key, the number of selected nodes equals the number of
     * its configs, with one config not counted for global descriptions. For example, a global
     * description with 3 configs and 2 selected nodes gives 3 - 1 = 2, which matches. An empty map
     * gives false. On an exception, the value reached so far is returned.
     */
    private static boolean areAllConfigsSelectedUnderCD(Map<String, Set<ConfigMutableTreeNode>> cdKeytoSelectedNodesMap) {
        boolean allConfigsSelected = false;
        try {
            //check if all configs are shown under each cd
            for(Map.Entry<String, Set<ConfigMutableTreeNode>> entry : cdKeytoSelectedNodesMap.entrySet()) {
                String cdKey = entry.getKey();
                ConfigDescription cd = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().lookupByConfigKey(cdKey);
                Set<Config> configs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(cdKey);
                int size = configs.size();
                if(cd.isGlobal()) {
                    //configs size will always be at least 1 for global CDs.
                    size--;
                }
                if(size == entry.getValue().size()) {
                    allConfigsSelected = true;
                }else {
                    //in case search configs and root config (global config) 
                    //are both shown, then configs size will be 2 but user selected 
                    //nodes size will be one. skip root config and check.
                    return false;
                }           
            }
        }catch (Exception e) {
            Log.error("ConfigAction", "areAllConfigsSelectedUnderCD", "Exception occurred while checking if all configs are selected under CD" + e.getMessage());
        }
        return allConfigsSelected;
    }
 
    /**
     * True when every node's action array holds an action with the same id. An empty map gives
     * true.
     */
    private static boolean hasAction(Map<ConfigMutableTreeNode, Action[]> nodesMap, 
            Action action) {
        boolean hasAction = true;

        for (Map.Entry<ConfigMutableTreeNode, Action[]> entry : nodesMap
                .entrySet()) {
            Action[] actions = entry.getValue();
            List<Action> actionsList = Arrays.asList(actions);
            if (!actionsList.contains(action)) {
                hasAction = false;
                break;
            }
        }
        return hasAction;
    }
    
    /**
     * Returns the popup menu to be used for display purposes
     * 
     * @return JPopupMenu the popup menu to be displayed
     */
    public static JPopupMenu createPopupMenuForTree(Action[] actions) {
        // Returns null rather than an empty menu, so callers must handle null.
        if (actions == null || actions.length == 0) {
            return null;
        }

        JPopupMenu popupMenu = new JPopupMenu();

        for (Action action : actions) {
            if (action instanceof ConfigAction) {
                ConfigAction configAction = (ConfigAction) action;
                if (!configAction.supportedInTree()) {
                    // Actions marked as not for the tree are still added for import XML while
                    // preferences mode is on.
                    if (ConfigManagerStartup.getInstance().isPreferencesMode()
                            && configAction.getActionId().equalsIgnoreCase(
                                    ActionId.IMPORT_XML.toString())) {
                        popupMenu.add(action);
                    }
                } else {
                    popupMenu.add(action);
                }
            } else {
                popupMenu.add(action);
            }
        }

        return popupMenu;
    }
    
    /**
     * Returns the array of actions to be used by the toolbar
     * 
     * @return Action[] the array of actions
     */
    public static Action[] getActionsForToolBar(ConfigMutableTreeNode[] nodes) {
        Set<Action> actionsForToolBar= new LinkedHashSet<Action>();

        Action[] actions;
        actions = createAvailableActionArray(nodes);

        // Only ConfigActions are considered, so other actions never reach the toolbar. The same
        // holds for the menu bar below.
        for (Action a : actions) {
            if (a instanceof ConfigAction) {
                ConfigAction configAction = (ConfigAction) a;
                if (configAction.supportedInToolBar())
                    actionsForToolBar.add(a);
            }
        }

        return actionsForToolBar.toArray(new Action[0]);
    }

    /**
     * Returns array of actions to be used by the menubar
     * 
     * @return Action[] the array of actions
     */
    public static Action[] getActionsForMenuBar(ConfigMutableTreeNode[] nodes) {
        Set<Action> actionsForMenuBar= new LinkedHashSet<Action>();

        Action[] actions;
        actions = createAvailableActionArray(nodes);

        for (Action a : actions) {
            if (a instanceof ConfigAction) {
                ConfigAction configAction = (ConfigAction) a;
                if (configAction.supportedInMenu())
                    actionsForMenuBar.add(a);
            } 
        }

        return actionsForMenuBar.toArray(new Action[0]);
    }
    
    
    /**
     * Enum for action Ids
     */
    public enum ActionId {
        /**
         * These strings become the action keys that equals and hashCode use. Giving two actions
         * the same string would merge them when actions are collected into sets.
         */
        ADD("action.add"), CONFIRM("action.confirm"), DELETE("action.delete"), EXPORT(
                "action.export"), REFRESH("action.refresh"), RENAME(
                "action.rename"), DUPLICATE("action.duplicate"), ADD_PROPERTY(
                "action.addproperty"), REMOVE_PROPERTY("action.removeproperty"), DISPLAY_PROPERTIES(
                "action.displayproperty"), EFFECTIVE_PROPERTIES(
                "action.effectiveproperty"), OVERRIDE_PROPERTIES(
                "action.overrideproperty"), PUSH_TO_GLOBAL(
                "action.pushtoglobal"), ASSIGN("action.assign"), UNASSIGN(
                "action.unassign"), BATCH_UPDATE("action.batchupdate"), 
        IMPORT_CSV("action.importcsv"), EXPORT_CSV("action.exportcsv"), 
        IMPORT_XML("action.importxml"), EXPORT_ALLXML("action.exportallxml"),
        COMPARE_SELECTED_TO_GLOBAL("action.compareselectedtoglobal");

        private String actionId;

        ActionId(String actionId) {
            this.actionId = actionId;
        }

        /**
         * Returns the key string, not the constant name. Constructors pass it as the actionKey,
         * and the popup menu builder compares it with getActionId.
         */
        public String toString() {
            return actionId;
        }
    }
    
    
    /**
     * Supplies the given user names as a new list on each call; the name it reports is always
     * null.
     */
    public static class UserAddNodeProvider implements IAddNodeValueProvider {
        Set<String> users;
        
        public UserAddNodeProvider(Set<String> users) {
            this.users = users;
        }

        @Override
        public List<?> getValues() {
            List<String> usersList = new ArrayList<String>();
            // users must be non-null. The list order follows the set's iteration order.
            usersList.addAll(users);
            return usersList;
        }

        @Override
        public String getName() {
            return null;
        }
        
    }
}
