/*
 * Merges an imported plugin access configuration into the stored one, and only when the imported
 * key matches the plugin access table key. Role names containing "," or "|" are first dropped from
 * the imported plugins and their properties. Next, per-role permissions are merged with the
 * configured plugins, and the result is written through GenericPluginUtils. Finally, child
 * permission rows from the stored table and from the import are attached to the imported config,
 * whose id gets their ids appended. The imported config is changed in place and returned.
 */
package com.aldavio.utils.role.ui;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.configuration.util.importexport.IConfigImportHandler;
import com.aldavio.utils.role.PluginAccess;
import com.aldavio.utils.role.PluginAccessManager;
import com.aldavio.utils.role.PropertyAccess;
import com.aldavio.utils.role.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PluginsImportHandler.java handling imports for plugins
 * 
 */
public class PluginsImportHandler implements IConfigImportHandler{

	/**
	 * Compared ignoring case; a config with any other key is returned without these changes.
	 */
	private static final String PLUGIN_ACCESS_TABLE_KEY="Plugin Access Configuration";
	
	
	public Config handleImport(ConfigDescription cd, Config importedConfig)
	throws Exception {
		String key=importedConfig.getKey();
		
		// Built for every import, before the key check, so the parent config and its "Roles" child
		// must exist and hold a list of role names.
		List<Role> avlRoles=new ArrayList<Role>();
		Config parentConfig=importedConfig.getParent();
		Config rolesConfig=parentConfig.getChild("Roles"); 
		List<String> allRoles=(List<String>)rolesConfig.getValue();
		for(String eachR : allRoles ){
			avlRoles.add(new Role(eachR));
		}
		if(key.equalsIgnoreCase(PLUGIN_ACCESS_TABLE_KEY)){
			//get the configured plugins
			Map<String, PluginAccess> existingPlugins= GenericPluginUtils.getPluginAccessMapFromConfig();
			Map<String, PluginAccess> importedPlugins= GenericPluginUtils.buildPlugAccessMap(importedConfig);
			// Runs before merging so that rejected role names never reach the merged map.
			removeUnwantedRolesFromImportedPlugins(importedPlugins);
			
			Config dbConfig=GenericPluginUtils.getPluginAccessTableConfig();
			// Must be read before updatePluginConfig writes the merged plugins.
			Map<String,Config> clildPropAccessMap=mergeChildPropAccess(importedConfig,dbConfig);
			
			GenericPluginUtils.updatePluginConfig(avlRoles,merge(existingPlugins,importedPlugins),importedConfig);
			StringBuilder idBuilder = new StringBuilder();
			// Each merged child row is re-added to the imported config and its id collected; the
			// map is a HashMap, so the order of the appended ids is not fixed.
			for(Map.Entry<String,Config> entry :clildPropAccessMap.entrySet()){
				Config clildPropAccess=entry.getValue();
				idBuilder = idBuilder.append(clildPropAccess.getId());
				importedConfig.addChild(clildPropAccess);
			}
			// A null id counts as empty, so a null id with child ids "X" and "Y" becomes "XY" or
			// "YX".
			String id=(importedConfig.getId() == null ? "" : importedConfig.getId()).concat(idBuilder.toString());
			importedConfig.setId(id);
		}
		return importedConfig;
	}

	/** Merge current data base rows with imported child rows 
	 * @param importedConfig Imported config
	 * @param dbConfig DB config
	 * @return Map<String,Config> - Combined Children rows mapped with Key
	 */
	private Map<String,Config> mergeChildPropAccess(Config importedConfig, Config dbConfig) {
		// Rows are kept only when their id starts with "CHILD PERMISSION". Stored rows go in
		// first, so an imported row with the same key replaces the stored one. If either config is
		// null, the map is empty.
		Map<String,Config> clildPropAccessMap=new HashMap<String,Config>();
		if(importedConfig!=null && dbConfig!=null){
			if(dbConfig.getChildren()!=null){
				for(Config dbRow:dbConfig.getChildren()){
					String rowId=dbRow.getId();
					String rowKey=dbRow.getKey();
					if(rowId!=null && rowId.startsWith("CHILD PERMISSION")){
						clildPropAccessMap.put(rowKey, dbRow);
					}
				}
			}
			if(importedConfig.getChildren()!=null){
				for(Config importedRow:importedConfig.getChildren()){
					String rowId=importedRow.getId();
					String rowKey=importedRow.getKey();
					if(rowId!=null && rowId.startsWith("CHILD PERMISSION")){
						clildPropAccessMap.put(rowKey, importedRow);
					}
				}
			}
		}
		return clildPropAccessMap;
	}

	/**
	 * Merge existing plugins roles with imported plugins roles
	 * @param existingPlugins
	 * @param importedPlugins
	 * @return Map<String,PluginAccess>
	 */
	private Map<String,PluginAccess> merge(Map<String,PluginAccess> existingPlugins,
			Map<String,PluginAccess> importedPlugins){
		// For a plugin in both maps, a new access is built with the existing display name, and
		// imported permissions win per role. For example, existing Admin=p, User=q and imported
		// Admin=r, Guest=s give Admin=r, User=q, Guest=s. Plugins found only in the existing map
		// are kept as they are.
		Map<String,PluginAccess> mergedPlugins=new HashMap<String,PluginAccess>();
		Set<String> existingKeys=existingPlugins.keySet();
		for(String eachPl : existingKeys){
			PluginAccess existingPlAccess=existingPlugins.get(eachPl);
			PluginAccess importedPlAccess=importedPlugins.get(eachPl);

			if(importedPlAccess!=null){
				Map<Role,PluginAccessManager.Permission> newRolePerMap=new HashMap<Role,PluginAccessManager.Permission>();
				PluginAccess newPluginAccess=new PluginAccess(eachPl, existingPlAccess.getDisplayName(),newRolePerMap);

				Map<Role,PluginAccessManager.Permission> existingMap=existingPlAccess.getRolePermissionMap();
				Map<Role,PluginAccessManager.Permission> importedMap=importedPlAccess.getRolePermissionMap();
				Set<Role> existingRoles=existingMap.keySet();
				for(Role role : existingRoles){
					PluginAccessManager.Permission existingPerm=existingMap.get(role);
					PluginAccessManager.Permission importedPerm=importedMap.get(role);
					if(importedPerm!=null){
						newRolePerMap.put(role,importedPerm);
					}else{
						newRolePerMap.put(role, existingPerm);
					}
				}

				Set<Role> importedRoles=importedMap.keySet();
				// removeAll on the key set view deletes those roles from the map returned by the
				// imported plugin's getRolePermissionMap, not just from a local set.
				importedRoles.removeAll(existingRoles);
				for(Role impRole : importedRoles){
					newRolePerMap.put(impRole, importedMap.get(impRole));
				}
				mergedPlugins.put(eachPl, newPluginAccess);
			}else{
				mergedPlugins.put(eachPl, existingPlAccess);
			}
		}

		Set<String> importedKeys=importedPlugins.keySet();
		// Likewise, this removes already configured plugins from importedPlugins itself, leaving
		// only new plugins, which are added unmerged.
		importedKeys.removeAll(existingKeys);
		for(String eachPl : importedKeys){
			mergedPlugins.put(eachPl, importedPlugins.get(eachPl));
		}

		return mergedPlugins;
	}

	/**
	 * Rebuilds each imported plugin's role map. Roles whose trimmed name contains "," or "|" are
	 * logged and skipped, and kept names are trimmed, so " Admin " is stored as "Admin".
	 */
	private void removeUnwantedRolesFromImportedPlugins(
			Map<String, PluginAccess> importedPlugins) {

		Set<String> importedKeys=importedPlugins.keySet();
		for(String eachPl : importedKeys){
			PluginAccess plAccess=importedPlugins.get(eachPl);
			Map<Role,PluginAccessManager.Permission> existingMap=plAccess.getRolePermissionMap();
			Set<Role> importedRoles=existingMap.keySet();
			Map<Role,PluginAccessManager.Permission> newRolePerMap=new HashMap<Role,PluginAccessManager.Permission>();
			for(Role importedRole : importedRoles){
				String roleName = importedRole.getName().trim();
				if(roleName.contains(",") || roleName.contains("|")){
					Log.notice(this.getClass().getName(), "removeUnwantedRolesFromImportedPlugins", "Role '"+roleName+"' and its permission are discarded as it contains restricted characters.");
				}else{
					newRolePerMap.put(new Role(roleName), existingMap.get(importedRole));
				}
			}

			PluginAccess newPluginAccess=new PluginAccess(eachPl, plAccess.getDisplayName(),newRolePerMap);
			// The property map is cleaned in place, and that same map is attached to the new
			// plugin access.
			removeUnwantedRolesFromImportedPluginProperties(plAccess.getPropAccessMap());
			newPluginAccess.setPropAccessMap(plAccess.getPropAccessMap());
			importedPlugins.put(eachPl, newPluginAccess);
		}
	}
	
	/**
	 * Applies the same trimming and "," or "|" rule to every property's role map, replacing each
	 * PropertyAccess under its own key.
	 */
	private void removeUnwantedRolesFromImportedPluginProperties(
			Map<String, PropertyAccess> importedProperties) {
		Set<String> importedKeys=importedProperties.keySet();
		for(String eachProp : importedKeys){
			PropertyAccess propAccess=importedProperties.get(eachProp);
			Map<Role,PluginAccessManager.Permission> existingMap=propAccess.getRolePermissionMap();
			Set<Role> importedRoles=existingMap.keySet();
			Map<Role,PluginAccessManager.Permission> newRolePerMap=new HashMap<Role,PluginAccessManager.Permission>();
			for(Role importedRole : importedRoles){
				String roleName = importedRole.getName().trim();
				if(roleName.contains(",") || roleName.contains("|")){
					Log.notice(this.getClass().getName(), "removeUnwantedRolesFromImportedPluginProperties", "Role '"+roleName+"' and its permission are discarded as it contains restricted characters.");
				}else{
					newRolePerMap.put(new Role(roleName), existingMap.get(importedRole));
				}
			}
			PropertyAccess newPropAccess=new PropertyAccess(eachProp,newRolePerMap);
			importedProperties.put(eachProp, newPropAccess);
		}
	}
	
}
