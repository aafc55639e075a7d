/*
 * Menu actions for a node holding many config instances: refresh always, CSV export unless the
 * description is global, then the default actions, cached after the first build. The node must
 * carry a ConfigTreeNode, because getConfigDescription's result is dereferenced directly.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.action.ExportCSVAction;
import com.aldavio.configuration.ui.action.RefreshAction;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class MultipleInstanceConfigPopupProvider extends DefaultPopupProvider {

	public MultipleInstanceConfigPopupProvider(ConfigMutableTreeNode configMutableTreeNode) {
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
			
			// Action: Refresh
			actionSet.add(new RefreshAction(getConfigMutableTreeNode()));
			
			
			// Action: ExportCSV
			if (!getConfigDescription().isGlobal()) {
				actionSet.add(new ExportCSVAction(getConfigMutableTreeNode()));
			}			
			
			// Add default popup actions
			actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
			actions = actionSet.toArray(new AbstractAction[0]);
			return actions;

		}

	}

}
