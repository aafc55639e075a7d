/*
 * Exports the configs under the selected preference tree nodes to an XML file. For each selected
 * node, getNestedConfigChilds walks the node's subtree depth-first and collects configs keyed by
 * their description key. The results from all nodes are merged into one map and passed to
 * ConfigImportExportGUIUtility. With no selection, the user is asked to select configs first.
 */
package com.aldavio.configuration.preferences.action;

import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.ui.action.ConfigAction;
import com.aldavio.configuration.ui.action.ConfigActionUtils;
import com.aldavio.configuration.util.LinkedOneToManyMap;
import com.aldavio.configuration.util.importexport.ConfigImportExportGUIUtility;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.OneToManyMap;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.Action;
import javax.swing.tree.DefaultMutableTreeNode;

public class PreferencesGUIExportAction extends ConfigAction
{
	private static final long serialVersionUID = 1L;

	public PreferencesGUIExportAction(ConfigMutableTreeNode configMutableTreeNode)
    {
        // A single node is wrapped in a one-element array, so both constructors share the same
        // setup.
        this(new ConfigMutableTreeNode[] { configMutableTreeNode });
    }
    
    public PreferencesGUIExportAction(ConfigMutableTreeNode[] configMutableTreeNodes)
    {
        super(configMutableTreeNodes, ConfigActionUtils.ActionId.EXPORT.toString(), "Export", IconsFactory.getImageIcon(
                ConfigConstants.class, ConfigConstants.ICON_NAME.EXPORT_CONFIG.toString()));
        putValue(Action.SHORT_DESCRIPTION, "Export into XML file");
    }

    public void actionPerformed(ActionEvent e)
    {
        // nodes is inherited from ConfigAction; null or empty means nothing is selected.
        if (nodes != null && nodes.size() != 0)
        {
            OneToManyMap<String, Config> allMap = new OneToManyMap<String, Config>();
            for (ConfigMutableTreeNode node : nodes)
            {
                OneToManyMap<String, Config> map = getConfigsToExport(node);
                Set<String> keys = map.keySet();
                for (String key : keys)
                {
                    Set<Config> values = map.get(key);
                    // Keys with a null value set are skipped rather than put into allMap.
                    if (values != null)
                    {
                        allMap.put(key, values);
                    }
                }
            }
            ConfigImportExportGUIUtility.getInstance(ConfigManagerStartup.getInstance().getConfigManager()).exportConfigsToXML(allMap, false, parent);
        }
        else
            UIUtils.showMessage("Please select config(s) you want to export and proceed.", parent);
    }
    
    /**
     * Copies the subtree's entries into a fresh plain OneToManyMap, key by key.
     */
    private OneToManyMap<String, Config> getConfigsToExport(ConfigMutableTreeNode treeNode)
    {
        OneToManyMap<String, Config> map = new OneToManyMap<String, Config>();
        OneToManyMap<String, Config> nestedsMap = getNestedConfigChilds(treeNode); 
        for (String configDescKey : nestedsMap.keySet())
                map.put(configDescKey, nestedsMap.get(configDescKey));
        return map;
    }

    private OneToManyMap<String, Config> getNestedConfigChilds(DefaultMutableTreeNode treeNode)
    {
        OneToManyMap<String, Config> map = new LinkedOneToManyMap<String, Config>();

        Object userObject = treeNode.getUserObject();
        if (userObject instanceof ConfigTreeNode)
        {
            ConfigTreeNode configTreeNode = (ConfigTreeNode)userObject;
            ConfigDescription cd = configTreeNode.getConfigDescription();
            if (configTreeNode.getConfig() != null)
            {
                // A node contributes its own config only when it has one and either does not add
                // children or its description is global. Nodes that contribute nothing are still
                // descended into below.
                if ((configTreeNode.isAddChildren() == false) || (configTreeNode.getConfigDescription().isGlobal()))
                {
                    map.put(cd.getKey(), configTreeNode.getConfig());
                }
            }
        }

        // Each child is visited in index order and its entries are merged into this level's map.
        // For example, a root without a config whose only child holds a config under key k yields
        // a map with the single key k.
        if (treeNode.getChildCount() > 0)
        {
            for (int i = 0; i < treeNode.getChildCount(); i++)
            {
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)treeNode.getChildAt(i);
                OneToManyMap<String, Config> nestedsMap = getNestedConfigChilds(childNode);
                for (String configDescKey : nestedsMap.keySet())
                {
                    map.put(configDescKey, nestedsMap.get(configDescKey));
                }
            }
        }
        return map;
    }
}
