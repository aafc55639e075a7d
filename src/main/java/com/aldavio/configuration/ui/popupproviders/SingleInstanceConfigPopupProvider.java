/*
 * Builds and caches the popup actions for a single-instance configuration node: a confirm action
 * when editing is allowed, then refresh, then the parent provider's actions.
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

public class SingleInstanceConfigPopupProvider extends DefaultPopupProvider {

  public SingleInstanceConfigPopupProvider(ConfigMutableTreeNode configTreeNode) {
    super(configTreeNode);
  }

  /**
   * Defines the ordered set of {@link AbstractAction} for each node in the tree based on node
   * type. Note that the algorithm checks for the permissions the user has
   */
  @Override
  public AbstractAction[] getPopupMenuActions() {

    if (actions != null) {
      return actions;
    }

    Set<AbstractAction> actionSet = new LinkedHashSet<AbstractAction>();

    // Confirm needs a non-null permission set holding MODIFY or ALL_ACCESS and a config that is
    // not read-only; preferences mode picks the preferences variant instead of the general one.
    if (permissions != null && !getConfig().isReadOnly() &&
        (permissions.contains(Permissions.PERMISSION.MODIFY) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {

      if (isPreferencesMode()) {
        actionSet.add(new PreferencesGUIConfirmAction(getConfigMutableTreeNode()));
      } else {
        actionSet.add(new ConfigGUIConfirmAction(getConfigMutableTreeNode()));
      }
    }

    // Refresh is added with no permission check, ahead of the parent's actions.
    actionSet.add(new RefreshAction(getConfigMutableTreeNode()));
    actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
    actions = actionSet.toArray(new AbstractAction[] {});
    return actions;
  }

}
