/*
 * Supplies the default "/Roles" configuration: a "Roles" child listing role names from
 * RolesManager, and a "Plugin Access Configuration" child whose value is a Config with one row per
 * plugin class and role. Plugin classes come from the subclasses of IAccessControlPlugin and
 * ConfigDescriptor. Each class is instantiated to find its default role permissions, and every row
 * records the class name, role, permission name and display name.
 */
package com.aldavio.utils.role.ui;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.IDefaultValueProvider;
import com.aldavio.configuration.util.GenericPluginUtils;
import com.aldavio.utils.IsAssignableFromUtils;
import com.aldavio.utils.role.IAccessControlPlugin;
import com.aldavio.utils.role.PluginAccessManager;
import com.aldavio.utils.role.PluginAccessTemplateUtil;
import com.aldavio.utils.role.Role;
import com.aldavio.utils.role.RolesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RolesPluginAccessDefaultValueProvider implements IDefaultValueProvider
{
	
	@Override
	public Config getDefaultConfig() throws Exception
	{
		return getRolesPluginAccessDefaultConfig();		
	}
	
	private List<String> getDefaultRoles(){
		List<String> rolesStringList = new ArrayList<String>();
		List<Role> rolesList = RolesManager.getInstance().getRoles();
		for(Role role:rolesList){
			rolesStringList.add(role.getName());
		}
		return rolesStringList;
	}
	
	/**
	 * The default plugin role comes first, followed by a new Role for each name from RolesManager.
	 */
	private List<Role> getDefaultRolesForPlugin(){
		List<Role> roles = new ArrayList<Role>();
		roles.add(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
		List<String> rolesStringList = getDefaultRoles();
		for(String roleString:rolesStringList){
			roles.add(new Role(roleString));
		}
		return roles;
	}
	
	/**
	 * Falls back from the role's own entry to the default plugin role's entry, then to NOACCESS,
	 * so every row gets a permission even from an empty map.
	 */
	private PluginAccessManager.Permission getPermission(Role role, Map<Role, PluginAccessManager.Permission> pluginRolePermissionMap){
		PluginAccessManager.Permission returnValue = pluginRolePermissionMap.get(role);
		if(returnValue == null){
			returnValue = pluginRolePermissionMap.get(PluginAccessManager.PluginDefaultRoles.DEFAULT_PLUGIN_ROLE);
		}
		
		if(returnValue == null){
			returnValue = PluginAccessManager.Permission.NOACCESS;
		}
		
		return returnValue;
	}
	
	private Config getConfigForPluginAccessConfiguration(){
		
		Config config = new Config();
		config.setKey("0");
		List<Role> roles = getDefaultRolesForPlugin();
		List<String> idList = new ArrayList<String>();
		// Classes implementing IAccessControlPlugin are also cast to ConfigDescriptor below; if
		// that cast or the instantiation fails, the Throwable is caught and the class is logged
		// and skipped.
		Collection<String> classCollection = IsAssignableFromUtils.getInstance().getQualifiedNamesForSubclasses(IAccessControlPlugin.class.getName());
		Collection<String> configDescriptorCollection = IsAssignableFromUtils.getInstance().getQualifiedNamesForSubclasses(ConfigDescriptor.class.getName());
		classCollection.addAll(configDescriptorCollection);
		for(String className : classCollection){
			// Classes that cannot be resolved are skipped without logging.
			Class pluginClass = GenericPluginUtils.getPluginClass(className);
			if(pluginClass == null) {
				continue;
			}
			ConfigDescriptor configDescriptor = null;
			try
			{
				configDescriptor = (ConfigDescriptor)pluginClass.newInstance();
			}
			catch(Throwable e) 
			{
				Log.error(this.getClass().getName(), "updatePluginAccessTableChildConfig(Config)", "Unable to initialize " + className, e);
				continue;
			}
			// The map source is chosen in order: the plugin's own defaults, then the shared map
			// for descriptors flagged by isDefaultPermissionConfigDescriptor, then the
			// getAdimOnlyPluginTemplate template. A null map becomes empty, which gives NOACCESS
			// for every role.
			Map<Role, PluginAccessManager.Permission> pluginRolePermissionMap = null;
			if (configDescriptor instanceof IAccessControlPlugin)  {
				pluginRolePermissionMap = ((IAccessControlPlugin)configDescriptor).getDefaultAccessLevels();
			} else if(GenericPluginUtils.isDefaultPermissionConfigDescriptor(configDescriptor.getClass().getName())) {
				pluginRolePermissionMap = (Map)GenericPluginUtils.getDefaultPermissionsMap().get(configDescriptor.getClass().getName());
			} else {
				pluginRolePermissionMap = PluginAccessTemplateUtil.getAdimOnlyPluginTemplate();
			}
			if (pluginRolePermissionMap == null){
				pluginRolePermissionMap = new HashMap<Role, PluginAccessManager.Permission>();
			}
			String displayName = GenericPluginUtils.getPluginDisplayName(className, pluginClass);

			for(Role role : roles){
				Config rowConfig = new Config();
				rowConfig.setKey("Plugin Access Configuration");
				// The pipe separates display name from role name, so display "Reports" and role
				// "Admin" give "Reports|Admin"; the toString form of all row ids becomes the
				// container's id.
				String rowID = displayName + "|" + role.getName();
				rowConfig.setId(rowID);
				idList.add(rowID);
								
				Config pluginColumn = new Config();
				pluginColumn.setKey("Plugin");
				pluginColumn.setValue(className);

				Config roleColumn = new Config();
				roleColumn.setKey("Role");
				roleColumn.setValue(role.getName());

				Config permissionColumn = new Config();
				permissionColumn.setKey("Permission");
				permissionColumn.setValue(getPermission(role, pluginRolePermissionMap).name());

				Config displayNameColumn = new Config();
				displayNameColumn.setKey("Plugin Display Name");
				displayNameColumn.setValue(displayName);

				rowConfig.addChild(pluginColumn);
				rowConfig.addChild(roleColumn);
				rowConfig.addChild(permissionColumn);
				rowConfig.addChild(displayNameColumn);

				config.addChild(rowConfig);
			}
		}
		config.setId(idList.toString());
		return config;
	}

	/**
	 * Also what getDefaultConfig returns; roles and plugin rows are read fresh on each call.
	 */
	public Config getRolesPluginAccessDefaultConfig() throws Exception{
		Config config = new Config();
		config.setKey("/Roles");
		
		Config rolesConfig = new Config();
		rolesConfig.setKey("Roles");
		rolesConfig.setValue(getDefaultRoles());
		config.addChild(rolesConfig);
		
		Config pluginAccessConfigurationConfig = new Config();
		pluginAccessConfigurationConfig.setKey("Plugin Access Configuration");
		pluginAccessConfigurationConfig.setValue(getConfigForPluginAccessConfiguration());
		config.addChild(pluginAccessConfigurationConfig);
		
		return config;
	}

}
