/*
 * Builds and caches the right-click action list for a leaf tree node, choosing each entry from the
 * node's configuration description, its read-only flag and the permission set, then appending the
 * parent provider's actions. Custom actions named by the description become inner CustomAction
 * entries that fetch their handler from a map copied from the description, so that map must be
 * filled before they are built. The array is computed once per provider and reused on later calls.
 */
package com.aldavio.configuration.ui.popupproviders;

import com.indigo.utils.Log;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.IConfigAction;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigMutableTreeNode;
import com.aldavio.configuration.ui.action.AssignAction;
import com.aldavio.configuration.ui.action.BatchUpdateAction;
import com.aldavio.configuration.ui.action.ConfigAction;
import com.aldavio.configuration.ui.action.DeleteAction;
import com.aldavio.configuration.ui.action.DuplicateAction;
import com.aldavio.configuration.ui.action.ExportCSVAction;
import com.aldavio.configuration.ui.action.ImportCSVAction;
import com.aldavio.configuration.ui.action.OverrideConfigAction;
import com.aldavio.configuration.ui.action.RenameAction;
import com.aldavio.configuration.ui.action.UnassignAction;
import com.aldavio.library.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;

public class NonGlobalLeafNodePopupProvider extends LeafNodePopupProvider {

  /**
   * Name-to-handler map read by CustomAction's constructor; it starts empty and is replaced by the
   * description's map only when custom actions exist and the create check passes.
   */
  private Map<String, IConfigAction> customActionMap = new LinkedHashMap<String, IConfigAction>();

  public NonGlobalLeafNodePopupProvider(ConfigMutableTreeNode configTreeNode)
  {
    super(configTreeNode);
  }

  /**
   * Defines the ordered set of {@link AbstractAction} for each node in the tree based on node
   * type. Note that the algorithm checks for the permissions the user has
   */
  @Override
  public AbstractAction[] getPopupMenuActions()
  {
    // Returns the cached array, so the permission checks below reflect the state at the first call
    // only.
    if (actions != null) {
      return actions;
    }

    // LinkedHashSet keeps insertion order, so the menu lists actions in the order they are added
    // below.
    Set<AbstractAction> actionSet = new LinkedHashSet<AbstractAction>();

    if (getConfigDescription().isMultiInstanceGlobal() && permissions != null &&
        (permissions.contains(Permissions.PERMISSION.CREATE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {
      actionSet.add(new OverrideConfigAction(getConfigMutableTreeNode()));
    }

    if (!getConfig().isReadOnly() && permissions != null &&
        (permissions.contains(Permissions.PERMISSION.DELETE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {
      actionSet.add(new DeleteAction(getConfigMutableTreeNode()));
    }

    if (permissions != null && (permissions.contains(Permissions.PERMISSION.CREATE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {
      // Rename is withheld for read-only configs and for the description keys "/Users" and
      // "/Groups".
      if (!getConfig().isReadOnly() && !"/Users".equals(getConfigDescription().getKey()) && !"/Groups".equals(getConfigDescription().getKey())) {
        actionSet.add(new RenameAction(
            getConfigMutableTreeNode()));
      }

      actionSet.add(new DuplicateAction(getConfigMutableTreeNode()));

      if (getConfigDescription().hasCustomActions()) {
        // Must run before the loop, because each CustomAction constructor reads this map through
        // the enclosing instance.
        customActionMap = getConfigDescription().getCustomActionMap();

        for (String actionName : getConfigDescription().getCustomActionNames()) {
          try {
            CustomAction customAction = new CustomAction(getConfigMutableTreeNode(), actionName);
            actionSet.add(customAction);
          } catch (Exception e1) {
            Log.error(getClass().getName(), "getPopupMenuActions", e1.getMessage());
          }
        }

      }
    }

    // Assign and Unassign are offered as a pair for any assignability other than UN_ASSIGNABLE,
    // with no permission check.
    if (getConfigDescription().getAssignability() != ConfigDescription.USER_ASSINABILITY.UN_ASSIGNABLE) {
      actionSet.add(new AssignAction(getConfigMutableTreeNode()));
      actionSet.add(new UnassignAction(getConfigMutableTreeNode()));
    }

    if (permissions != null && (permissions.contains(Permissions.PERMISSION.MODIFY) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {
      actionSet.add(new BatchUpdateAction(getConfigMutableTreeNode()));
    }
    if (permissions != null && (permissions.contains(Permissions.PERMISSION.CREATE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS))) {
      actionSet.add(new ImportCSVAction(getConfigMutableTreeNode()));
    }
    actionSet.add(new ExportCSVAction(getConfigMutableTreeNode()));
    // Parent actions go last; any that equal an entry already added are dropped by the set.
    actionSet.addAll(Arrays.asList(super.getPopupMenuActions()));
    actions = actionSet.toArray(new AbstractAction[] {});
    return actions;
  }

  /**
   * Popup entry bound to one named handler from customActionMap; construction fails when the name
   * has no handler, and running it calls the base ConfigAction behaviour before the handler.
   */
  public class CustomAction extends ConfigAction {
    private static final long serialVersionUID = 1L;
    private IConfigAction action;

    public CustomAction(ConfigMutableTreeNode configTreeNode, String actionName) throws Exception
    {

      super(new ConfigMutableTreeNode[] { configTreeNode },
          actionName,
          actionName,
          IconsFactory.getImageIcon(
              ConfigConstants.class,
              ConfigConstants.ICON_NAME.OVERRIDE.toString()));

      // The exception thrown here is caught and logged by getPopupMenuActions.
      if (customActionMap.get(actionName) == null) {
        throw new Exception("Could not find Custom Action with name : " + actionName);
      }

      action = customActionMap.get(actionName);

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      super.actionPerformed(e);

      try {

        // The handler runs only when the node does not allow adding children, and receives the
        // event, a null second argument and the node's config; its failures are logged and shown
        // as an error dialog.
        if (!configTreeNode.isAddChildren()) {
          action.actionPerformed(e, null, configTreeNode.getConfig());
        }
      } catch (Exception e1) {
        Log.error(getClass().getName(), "customConfigAction", e1);
        UIUtils.showError(e1.getMessage(), parent);
      }
    }

    @Override
    public boolean supportedInToolBar()
    {
      return false;
    }

    @Override
    public boolean supportedInMenu()
    {
      return false;
    }
  }

}
