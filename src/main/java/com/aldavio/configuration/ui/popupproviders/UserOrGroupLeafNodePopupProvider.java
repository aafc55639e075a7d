/*
 * Builds the popup actions for a user or group leaf node from the permission set: viewing actions
 * unless NO_ACCESS is present, override for create or modify rights, push, compare and duplicate
 * for create rights, and delete for writable configs. The result is cached after the first full
 * build, with the parent provider's actions appended last.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.indigo.utils.Log;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.action.CompareSelectedToGlobalAction;
import com.aldavio.configuration.ui.action.DeleteAction;
import com.aldavio.configuration.ui.action.DuplicateAction;
import com.aldavio.configuration.ui.action.EffectiveConfigAction;
import com.aldavio.configuration.ui.action.GlobalDisplayPropertiesAction;
import com.aldavio.configuration.ui.action.OverrideConfigAction;
import com.aldavio.configuration.ui.action.PushToGlobalAction;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;

public class UserOrGroupLeafNodePopupProvider extends LeafNodePopupProvider {

  public UserOrGroupLeafNodePopupProvider(ConfigMutableTreeNode configTreeNode) {
    super(configTreeNode);
  }

  @Override
  public AbstractAction[] getPopupMenuActions()
  {
    if (actions != null) {
      return actions;
    }

    Set<AbstractAction> actionSet = new LinkedHashSet<AbstractAction>();
    // Runs on every uncached call, including the repeated calls made while permissions stay null.
    Log.notice("UserOrGroupLeafNodePopupProvider", "getPopupMenuActions", "Permissions are " +
                                                                          permissions);

    // no user Permissions case
    if (permissions == null) {
      // With no permissions the empty array is returned without caching and without the parent's
      // actions, so a later call rebuilds it.
      return actionSet.toArray(new AbstractAction[] {});

    } else {

      if (!permissions.contains(Permissions.PERMISSION.NO_ACCESS)) {
        actionSet.add(new GlobalDisplayPropertiesAction(getConfigMutableTreeNode()));
        actionSet.add(new EffectiveConfigAction(getConfigMutableTreeNode()));
      }

      // override global
      if (permissions.contains(Permissions.PERMISSION.CREATE) ||
          permissions.contains(Permissions.PERMISSION.MODIFY) ||
          permissions.contains(Permissions.PERMISSION.ALL_ACCESS)) {
        // Unlike the non-global leaf provider, MODIFY alone is enough for override here.
        actionSet.add(new OverrideConfigAction(getConfigMutableTreeNode()));
      }

      if (permissions.contains(Permissions.PERMISSION.CREATE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS)) {
        // Push and compare apply only when the description is not multi-instance global; Duplicate
        // is added either way.
        if (!getConfigDescription().isMultiInstanceGlobal()) {
          actionSet.add(new PushToGlobalAction(getConfigMutableTreeNode()));
          actionSet.add(new CompareSelectedToGlobalAction(getConfigMutableTreeNode()));
        }
        actionSet.add(new DuplicateAction(getConfigMutableTreeNode()));
      }

      // Delete needs both a writable config and DELETE or ALL_ACCESS.
      if (!getConfig().isReadOnly() &&
          (permissions.contains(Permissions.PERMISSION.DELETE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {
        actionSet.add(new DeleteAction(getConfigMutableTreeNode()));
      }

    }

    actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
    actions = actionSet.toArray(new AbstractAction[] {});
    return actions;

  }

}
