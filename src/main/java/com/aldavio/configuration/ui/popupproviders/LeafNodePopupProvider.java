/*
 * Menu actions for a leaf configuration node. A confirm action is added for writable configs when
 * the user may MODIFY or has ALL_ACCESS, and a refresh action whenever a permission set exists.
 * The default actions follow, and the result is built once and cached in actions.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.preferences.action.PreferencesGUIConfirmAction;
import com.aldavio.configuration.ui.action.ConfigGUIConfirmAction;
import com.aldavio.configuration.ui.action.RefreshAction;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class LeafNodePopupProvider extends DefaultPopupProvider{

	public LeafNodePopupProvider(ConfigMutableTreeNode configMutableTreeNode) {
		super(configMutableTreeNode);
	}

	@Override
	public AbstractAction[] getPopupMenuActions() {

		if (actions != null) {
			// reuse the cached actions
			return actions;
		}
		
		else{
			Set<AbstractAction> actionSet= new LinkedHashSet<AbstractAction>();						
			// With null permissions only the default actions remain.
			if(permissions != null) {
			
				//	Action: Confirm
				if(!getConfig().isReadOnly() && (permissions.contains(Permissions.PERMISSION.MODIFY) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))){
					// The preferences-mode flag captured at construction picks which confirm
					// action class is used.
					if(isPreferencesMode()){
						actionSet.add(new PreferencesGUIConfirmAction(getConfigMutableTreeNode()));	
					}else{
						actionSet.add(new ConfigGUIConfirmAction(getConfigMutableTreeNode()));	
					}
					
				}
	
				//	Action: Refresh		
				actionSet.add(new RefreshAction(getConfigMutableTreeNode()));
			}
			
			// Add default popup actions
			actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
			actions = actionSet.toArray(new AbstractAction[0]);
			return actions;
		}	
	}
}
