package com.aldavio.admin.listeners;

import com.indigo.utils.Log;
import com.aldavio.admin.commons.AdminOperationsRoleBasedRestrictor;
import com.aldavio.admin.util.AdminRolesManager;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.SaveConfigEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * If the /Roles node is saved, this listener invokes <code>AdminRolesManager.updateAdminRolesConfig(roles)</code>
 * with the saved role names. If an Admin Roles node is saved, the allowed operations of that role are
 * updated in the <code>AdminOperationsRoleBasedRestrictor</code>.
 */
@SuppressWarnings("unchecked")
public class AdminRolesConfigListener extends com.aldavio.configuration.event.ConfigListenerAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void configSaved(SaveConfigEvent saveEvent) {
		//get the list of saved configs
		Set<Config> savedConfigs = saveEvent.getConfigs();

		// One event can carry both /Roles and admin role nodes, so each saved config is checked
		// against both keys.
		for (Config config : savedConfigs) {
			//Role names are saved only under /Roles, so the key is checked explicitly

			if("/Roles".equals(config.getKey())){				
				//get the children's
				Config roles = config.getChild("Roles");				
				// A non-list value skips this config, and configs later in the set are still
				// processed.
				if (!(roles.getValue() instanceof List)) {						
					continue;
				}
				//cast the list
				List<String> roleNames = (List<String>)roles.getValue();				
				AdminRolesManager.updateAdminRolesConfig(roleNames);
				Log.notice(AdminRolesConfigListener.class.getName(), "configSaved",
						"Updated Admin Roles with the new modifications done to Roles Node.");					
			}

			if("/Administration/Admin Roles".equals(config.getKey())){	
				String role = config.getId();	
				AdminOperationsRoleBasedRestrictor adminRestictorInstance = AdminOperationsRoleBasedRestrictor.getInstance();

				// The config id is used as the role name. A null id skips this config; the
				// remaining configs are still processed.
				if (role == null) {					
					Log.error(getClass().getName(), 
							"configSaved", 
							"Role ID cannot be null");
					continue;
				}
				Config allowedOpsConfig = config.getChild("Allowed Operations");		
				if(allowedOpsConfig == null){
					continue;
				}

				// A null value still calls the update, with an empty set, instead of skipping the
				// role.
				Set<String> allowedOperationsSet = new HashSet<String>();
				List<String> allowedOperations = (List<String>)allowedOpsConfig.getValue();
				if(allowedOperations != null){
					allowedOperationsSet.addAll(allowedOperations);
				}	
				adminRestictorInstance.updateRoleToOperationsMap(role, allowedOperationsSet); 
				Log.notice(AdminRolesConfigListener.class.getName(), "configSaved",
						"Allowed operations updated for the admin role : "+role+ "Updated Roles to Operation map: "+adminRestictorInstance.getRoleToOperationsMap());				
			}
		}
	}
}
