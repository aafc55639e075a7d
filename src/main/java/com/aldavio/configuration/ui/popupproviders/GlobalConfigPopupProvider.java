/*
 * Menu actions for a global configuration node. A display-properties action is added unless the
 * user has NO_ACCESS, and an override action for CREATE or ALL_ACCESS. Everything the
 * multiple-instance provider adds follows. A null permission set skips both global actions but
 * keeps the inherited ones.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.indigo.utils.Log;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.action.GlobalDisplayPropertiesAction;
import com.aldavio.configuration.ui.action.OverrideConfigAction;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class GlobalConfigPopupProvider extends MultipleInstanceConfigPopupProvider {

	public GlobalConfigPopupProvider(ConfigMutableTreeNode configMutableTreeNode) {
		super(configMutableTreeNode);
	}

	@Override
	public AbstractAction[] getPopupMenuActions() {

		if (actions != null) {
			// reuse the cached actions
			return actions;
		}

		else {
			Set<AbstractAction> actionSet = new LinkedHashSet<AbstractAction>();
			Log.notice("GlobalConfigPopupProvider", "getPopupMenuActions",
					"Permissions are " + permissions);
			if (permissions != null) {
				if (!permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
					actionSet.add(new GlobalDisplayPropertiesAction(
							getConfigMutableTreeNode()));
				}

				if (permissions.contains(Permissions.PERMISSION.CREATE)
						|| permissions.contains(Permissions.PERMISSION.ALL_ACCESS)) {
					actionSet.add(new OverrideConfigAction(
							getConfigMutableTreeNode()));
				}
			}
			// The super call stores its own array in actions; the assignment below replaces it
			// with the combined list, with the global actions first.
			actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
			actions = actionSet.toArray(new AbstractAction[0]);
			return actions;

		}
	}
}
