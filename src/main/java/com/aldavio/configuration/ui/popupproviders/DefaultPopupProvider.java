/*
 * Builds the right-click menu actions for a configuration tree node, gated by the session user's
 * permissions on that node. The constructor reads permissions from the node's Config, or from its
 * ConfigDescription when no config is present, and leaves them null otherwise. A null set lets the
 * create-gated import action through. Subclasses build their own actions first, then append this
 * class's list and store the combined array in the actions field. Every class here checks that
 * field first, so later calls return the same array.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.preferences.action.PreferencesGUIExportAction;
import com.aldavio.configuration.preferences.action.PreferencesGUIImportAction;
import com.aldavio.configuration.ui.action.ExportAction;
import com.aldavio.configuration.ui.action.ExportAllXMLAction;
import com.aldavio.configuration.ui.action.ExportCSVAction;
import com.aldavio.configuration.ui.action.ImportCSVAction;
import com.aldavio.configuration.ui.action.ImportXMLAction;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class DefaultPopupProvider implements IPopupMenuProvider {

    protected ConfigMutableTreeNode configMutableTreeNode = null;
    protected AbstractAction[] popupActions  = null;
    protected Set<Permissions.PERMISSION> permissions=null;
    protected String sessionUser;
    protected AbstractAction [] actions = null;
    /**
     * Read once when the provider is built, so a mode change afterwards does not alter this
     * provider's menus.
     */
    protected boolean isPreferencesMode = ConfigManagerStartup.getInstance().isPreferencesMode();
	/**
	 * To display the appropriate menu items when the user right clicks the tree
	 * @param configMutableTreeNode
	 */
	public DefaultPopupProvider(ConfigMutableTreeNode configMutableTreeNode) {
		this.configMutableTreeNode = configMutableTreeNode;
		this.sessionUser = ConfigManagerStartup.getInstance().getSessionUser();
		if(getConfig()!=null){
			// Config-level permissions take precedence; the description is consulted only when the
			// node carries no config.
			permissions = ((ConfigTreeNode) configMutableTreeNode.getUserObject()).getConfig().getPermissions(sessionUser);	
		}else if(getConfigDescription()!=null){
			permissions = getConfigDescription().getPermissions(sessionUser,true);
		}
	}
	/*
	 * adds common menus.
	 */
	@Override
	public AbstractAction[] getPopupMenuActions() {
		Set<AbstractAction> actionSet = new LinkedHashSet<AbstractAction>();
		// This class never assigns the field itself; subclasses set it after their first build.
		if (actions != null) {
			// reuse the cached actions
			return actions;
		} else {
			ConfigDescription cd = getConfigDescription();
			
			// CSV import and export appear only for a non-global description with multiple
			// instances. Even then, the node must either have a config or be a config-less tree
			// node that allows adding children.
			if (cd != null
					&& cd.hasMultipleInstances()
					&& !cd.isGlobal()
					&& ((getConfig() == null
							&& getUserObject() instanceof ConfigTreeNode && ((ConfigTreeNode) getUserObject())
							.isAddChildren()) || (getConfig() != null))) {
				if(getUserObject() instanceof ConfigTreeNode ){
				actionSet.add(new ImportCSVAction(getConfigMutableTreeNode()));
				actionSet.add(new ExportCSVAction(getConfigMutableTreeNode()));
				}
			}
			
			
			if(isPreferencesMode()){
				// The same gate applies in both modes: no permission set at all, or CREATE or
				// ALL_ACCESS. Only the import action type differs.
				if(permissions == null || (permissions != null && (permissions.contains(Permissions.PERMISSION.CREATE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS)))){
					actionSet.add(new PreferencesGUIImportAction(getConfigMutableTreeNode()));
				}
			}else{
				if(permissions == null || (permissions != null && (permissions.contains(Permissions.PERMISSION.CREATE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS)))){
					actionSet.add(new ImportXMLAction(getConfigMutableTreeNode()));
				}
			}
			
			
			// Export actions are added without any permission check.
			if(isPreferencesMode()){
				actionSet.add(new PreferencesGUIExportAction(getConfigMutableTreeNode()));
			}else{
			actionSet.add(new ExportAction(getConfigMutableTreeNode()));
			actionSet.add(new ExportAllXMLAction());			
			}
			
			// The LinkedHashSet keeps insertion order, which is the order the menu items come back
			// in.
			return actionSet.toArray(new AbstractAction[0]);
		}

	}

	public ConfigMutableTreeNode getConfigMutableTreeNode() {
		return configMutableTreeNode;
	}
	
	public Set<Permissions.PERMISSION> getPermissions() {
		return permissions;
	}
	
	/**
	 * Null when the node's user object is not a ConfigTreeNode, and also when that tree node's own
	 * getConfig gives null.
	 */
	public Config getConfig(){
		if(configMutableTreeNode.getUserObject() instanceof ConfigTreeNode){
			return ((ConfigTreeNode) configMutableTreeNode.getUserObject()).getConfig();
		}
		else {
			return null;
		}
	}

	public ConfigDescription getConfigDescription(){
		if(configMutableTreeNode.getUserObject() instanceof ConfigTreeNode){
			return ((ConfigTreeNode) configMutableTreeNode.getUserObject()).getConfigDescription();
		}
		else {
			return null;
		}
	}
	
	public Object getUserObject(){
		return configMutableTreeNode.getUserObject();
	}
	
	protected boolean isPreferencesMode(){
		return isPreferencesMode;
	}
}
