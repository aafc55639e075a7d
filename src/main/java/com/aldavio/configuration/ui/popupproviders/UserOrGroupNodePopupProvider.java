/*
 * Builds and caches the popup actions for a user or group parent node: global display properties
 * when permissions exist and exclude NO_ACCESS, then refresh, then the parent provider's actions.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.indigo.utils.Log;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.action.GlobalDisplayPropertiesAction;
import com.aldavio.configuration.ui.action.RefreshAction;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class UserOrGroupNodePopupProvider extends DefaultPopupProvider {

  public UserOrGroupNodePopupProvider(ConfigMutableTreeNode configTreeNode) {
    super(configTreeNode);
  }

  @Override
  public AbstractAction[] getPopupMenuActions()
  {
    if (actions != null) {
      return actions;
    }

    Set<AbstractAction> actionSet = new LinkedHashSet<AbstractAction>();

    // Logged only when the list is first built, since cached calls return earlier.
    Log.notice("UserOrGroupNodePopupProvider", "getPopupMenuActions", "Permissions are " +
                                                                      permissions);
    // A null permission set only hides the properties action; refresh and the parent's actions are
    // still added and the result is cached.
    if (permissions != null && !permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
      actionSet.add(new GlobalDisplayPropertiesAction(getConfigMutableTreeNode()));
    }

    actionSet.add(new RefreshAction(getConfigMutableTreeNode()));
    actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
    actions = actionSet.toArray(new AbstractAction[] {});
    return actions;

  }

}
