/*
 * Loads only the config descriptions whose descriptor class is both a ConfigDescriptor and an
 * IAccessControlPlugin, for the current user. Classes are found by intersecting the two subclass
 * lists. Each class's permission is requested with its Class object, and classes with no
 * permission or NOACCESS are skipped. Descriptions of permitted classes get user permissions on
 * themselves and their direct children, then go into the case-insensitive store inherited from
 * ConfigDescriptionCollection. Unlike the parent load, no configured-path filter is applied and no
 * timing is logged.
 */
package com.aldavio.configuration.data;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.Util;
import com.aldavio.utils.ClassInfo;
import com.aldavio.utils.IsAssignableFromUtils;
import com.aldavio.utils.role.IAccessControlPlugin;
import com.aldavio.utils.role.PluginAccessManager;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class  PreferencesConfigDescriptionCollection <T extends IAccessControlPlugin & ConfigDescriptor>  extends ConfigDescriptionCollection
{


	public PreferencesConfigDescriptionCollection(ConfigCollectionManager configCollectionManager)
	{
		super(configCollectionManager);
	}
	@Override
	public synchronized void load() throws Exception
	{
		String currentUser = ConfigHelper.getCurrentUser();

		//All sublcasses of ConfigDescriptor
		Collection<ClassInfo> configDescriptorClasses = IsAssignableFromUtils.getInstance().getSubclassInfo(ConfigDescriptor.class.getName());
		//All subclasses of IAccessControlPlugin
		Collection<ClassInfo> iaccessControlPluginClasses = IsAssignableFromUtils.getInstance().getSubclassInfo(IAccessControlPlugin.class.getName());

		//The intersection: classes that are both ConfigDescriptors and ACS plugins
		Collection<ClassInfo> preferencesConfigDescriptors = CollectionUtils.intersection(configDescriptorClasses, iaccessControlPluginClasses);

		// CollectionUtils.intersection matches ClassInfo entries by equals, so a class appears
		// here only if both lookups returned equal ClassInfo objects.
		for (ClassInfo info : preferencesConfigDescriptors)
		{
			// Get the ConfigDescriptor
			Class<T> preferencesConfigDescriptorClass = (Class<T>) this.getClass().getClassLoader().loadClass(info.getQualifiedClassName());

			// Here the permission is requested with the Class object, while child permissions
			// below use the class's full name.
			PluginAccessManager.Permission permission = PluginAccessManager.getInstance().getPermissionForUser(preferencesConfigDescriptorClass);

			String className = preferencesConfigDescriptorClass.getName();
			if (permission != null && !PluginAccessManager.Permission.NOACCESS.equals(permission))
			{

				IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
				// A null map adds nothing for this class.
				Map<String, ConfigDescription> cdMap = mgr.getConfigDescriptionsForDescriptor(preferencesConfigDescriptorClass.getSimpleName());
				//Get config descriptions under load
				if (cdMap != null)
				{
					for (ConfigDescription cd : cdMap.values())
					{
						setPermissions(permission, cd, currentUser);

						//Set Child Permissions
						setChildPermissions(className, cd, currentUser);
						this.add(cd, Util.getErrorStatusListener());


					}
				}
			}
		}
	}

	/**
	 * Same mapping as the parent's private helper: for each direct child, WRITE gives ALL_ACCESS,
	 * NOACCESS gives NO_ACCESS, and anything else adds nothing.
	 */
	private void setChildPermissions( String className, ConfigDescription parentCD, String currentUser)
	{
		PluginAccessManager plugAccessMngr = PluginAccessManager.getInstance();
		//Set Permissions
		for (ConfigDescription childCD : parentCD.getChildren())
		{
			PluginAccessManager.Permission permission = plugAccessMngr.getPropPermissionForConfigDescriptors(className, childCD.getKey());
			if (PluginAccessManager.Permission.WRITE.equals(permission))
			{
				childCD.addUserPermissions(currentUser, Permissions.PERMISSION.ALL_ACCESS);
			}
			if (PluginAccessManager.Permission.NOACCESS.equals(permission))
			{
				childCD.addUserPermissions(currentUser, Permissions.PERMISSION.NO_ACCESS);
			}
		}
	}

	/**
	 * WRITE gives ALL_ACCESS and READ gives READ. The parent's copy is private, so this class
	 * keeps its own.
	 */
	private void setPermissions(PluginAccessManager.Permission permission, ConfigDescription cd, String currentUser)
	{
		if (PluginAccessManager.Permission.WRITE.equals(permission))
		{
			cd.addUserPermissions(currentUser, Permissions.PERMISSION.ALL_ACCESS);
		}
		if (PluginAccessManager.Permission.READ.equals(permission))
		{
			cd.addUserPermissions(currentUser, Permissions.PERMISSION.READ);
		}

	}

}
