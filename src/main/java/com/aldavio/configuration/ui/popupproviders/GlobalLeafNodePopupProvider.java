/*
 * Menu actions for a leaf node under the global configuration, placed ahead of the leaf-node and
 * default actions. The node must carry a config, since getConfig is dereferenced directly.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.indigo.utils.Log;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.action.DeleteAction;
import com.aldavio.configuration.ui.action.GlobalDisplayPropertiesAction;
import com.aldavio.configuration.ui.action.GlobalOptionalPropertyAction;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class GlobalLeafNodePopupProvider extends LeafNodePopupProvider {

	public GlobalLeafNodePopupProvider(ConfigMutableTreeNode configMutableTreeNode) {
		super(configMutableTreeNode);
	}

	@Override
	public AbstractAction[] getPopupMenuActions() {

		if (actions != null){ 
			// reuse the cached actions
			return actions ;
		}
		else{
			Set<AbstractAction> actionSet= new LinkedHashSet<AbstractAction>();
			Log.notice("GlobalLeafNodePopupProvider", "getPopupMenuActions", "Permissions are "+permissions);
			
			// With no permission set the menu is empty and nothing is cached, so each call repeats
			// this check.
			if(permissions == null){
				return actionSet.toArray(new AbstractAction[0]);
			}
			
			if (!permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
				actionSet.add(new GlobalDisplayPropertiesAction(getConfigMutableTreeNode()));	
			}			
			if(permissions.contains(Permissions.PERMISSION.ALL_ACCESS) || permissions.contains(Permissions.PERMISSION.MODIFY) || permissions.contains(Permissions.PERMISSION.CREATE)) {
				// Both optional-property variants, one built with true and one with false, are
				// offered together to anyone with ALL_ACCESS, MODIFY or CREATE.
				actionSet.add(new GlobalOptionalPropertyAction(getConfigMutableTreeNode(),true));
				actionSet.add(new GlobalOptionalPropertyAction(getConfigMutableTreeNode(),false));
			}

			if (!getConfig().isReadOnly()
					&& (permissions.contains(Permissions.PERMISSION.DELETE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {

				// The config with id GLOBAL can be deleted only when the debug system property is
				// set to anything other than "false"; an unset property counts as "false". Any
				// other id needs only the read-only and permission checks above.
				if (!"GLOBAL".equals(getConfig().getId())
						|| !"false".equals(System.getProperty("debug", "false"))) {
					actionSet.add(new DeleteAction(getConfigMutableTreeNode()));
				}
			}
	
			actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
			actions = actionSet.toArray(new AbstractAction[0]);
			return actions;
		}
	}
}
