/*
 * Builds a non-floating toolbar, docked east, with one button for each supplied action that
 * applies to the current editor kind. An editor counts as multi-instance when a config is given
 * whose id is null. Each button is enabled or disabled from the session user's permissions on the
 * config description.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPermissionManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/** 
 * Class description:<br>
 * Config Action Panel (toolbar with a button for each config action).
 * 
 */

public class ConfigActionPanel extends JPanel{

	private static final long serialVersionUID = 1L;
	private Collection<Action> userDefinedActions;
	private ConfigDescription cd; 
	private Config config;
	
	public ConfigActionPanel(Collection<Action> userDefinedActions, ConfigDescription cd) {
		this(userDefinedActions, cd, null);
	}
	
	public ConfigActionPanel(Collection<Action> userDefinedActions, ConfigDescription cd, Config config) {
		this.userDefinedActions = userDefinedActions;
		this.cd = cd;
		this.config = config;
		setupGUI();
	}

	private void setupGUI() {
		// For example, no config or a config with an id gives a single-instance editor; a config
		// with a null id gives a multi-instance one.
		boolean isMultiInstanceEditor = config != null && config.getId() == null;
		
		setLayout(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		try {
            for (Action action : userDefinedActions) {
                // Skip actions that do not apply to the current (single or multi instance) editor
                Object value = action.getValue("ValidOnlyForMultiInstanceEditor");
                // A Boolean ValidOnlyForMultiInstanceEditor of true hides the action from
                // single-instance editors, and false shows it everywhere; without one, a
                // multi-instance editor shows it only when ValidForMultiInstanceEditor is present
                // and not Boolean false, while a single-instance editor always shows it.
                if ((value != null) && (value instanceof Boolean)) {
                    if ((value instanceof Boolean) && ((Boolean) value) && !isMultiInstanceEditor) {
                        continue;
                    }
                } else {
                    Object validForMultiInstances = action.getValue("ValidForMultiInstanceEditor");

                    if (isMultiInstanceEditor) {
                        if ((validForMultiInstances == null) || (validForMultiInstances instanceof Boolean) && !((Boolean) validForMultiInstances)) {
                            continue;
                        }
                    }
                }
				JButton button = new JButton(action);
				button.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
	            // The Mnemonic value must be an Integer; anything else throws here.
	            Integer mnemonic = (Integer) action.getValue("Mnemonic");	           
	            if(mnemonic != null) {
	            	button.setMnemonic(mnemonic.intValue());
	            }
	            // Disable the button based on permissions
	            if(shouldEnable(action)) {
	            	button.setEnabled(true);
	            } else {
	            	button.setEnabled(false);
	            }
	            toolBar.add(button);
	        }
		} catch (Exception e) {
			// Any exception while building buttons returns before the toolbar is added, so the
			// panel stays empty.
			Log.logException(5, e);
			return;
		}
        
        this.add(toolBar, BorderLayout.EAST);
      
	}

	/**
	 * @return true if the action should be enabled for the session user's permissions, false otherwise
	 */
	private boolean shouldEnable(Action action) {
		// A null action is disabled and a null permission set enables. The add action needs CREATE
		// or ALL_ACCESS; any other action is disabled only when READ is present without MODIFY, so
		// READ alone disables, READ with MODIFY enables, and an empty set enables.
		boolean shouldEnable = true;

		if (action == null) {
			return !shouldEnable;
		}

		String user = ConfigManagerStartup.getInstance().getSessionUser();
		// Permissions are those of the session user held by ConfigManagerStartup, for this panel's
		// description.
		Set<Permissions.PERMISSION> permissions = ConfigPermissionManager.getPermissions(user, cd, true, true);
		
		if (permissions == null) {
			return shouldEnable;
		}
		
		String name = (String) action.getValue(Action.NAME);
        if (name != null && name.equals(ConfigConstants.ACTION_METHODS.addConfigAction.getDisplayName())) {
            if (permissions.contains(Permissions.PERMISSION.CREATE) || permissions.contains(Permissions.PERMISSION.ALL_ACCESS)) {
                return shouldEnable;
            }
            return !shouldEnable;
        }

        if (permissions.contains(Permissions.PERMISSION.MODIFY)) {
            // modify permission keeps the action enabled
        } else if (permissions.contains(Permissions.PERMISSION.READ)) {
            shouldEnable = !shouldEnable;
        }
        return shouldEnable;
    }
}
