/*
 * Keeps config descriptions in a map sorted by key without regard to case, and fills that map from
 * the descriptor classes found on the class path. load asks for every ConfigDescriptor subclass
 * and looks up the plugin permission for each class. For each permitted class it fetches that
 * class's descriptions from the config manager, keeping only the startup's configured paths when
 * such a set exists. Each description gets permissions for the current user, on itself and on its
 * direct children, before it is added. getFirst and lookupByConfigKey read from the same store.
 */
package com.aldavio.configuration.data;

import com.indigo.utils.Log;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.object.store.memory.ObjectCollection;
import com.aldavio.library.util.Util;
import com.aldavio.utils.ClassInfo;
import com.aldavio.utils.IsAssignableFromUtils;
import com.aldavio.utils.role.PluginAccessManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * @see com.aldavio.configuration.ConfigDescription
 **/
public class ConfigDescriptionCollection extends ObjectCollection
{
	/**
	 * Constructor
	 **/
	public ConfigDescriptionCollection()
	{
		// Binds the collection to the shared ConfigCollectionManager singleton.
		this(ConfigCollectionManager.getInstance());
	}

	/**
	 * Constructor
	 *
	 * @param collectionManager the configCollectionManager to which this will be added
	 **/
	public ConfigDescriptionCollection(ConfigCollectionManager collectionManager)
	{
		super(collectionManager, ConfigDescription.PROPERTY_KEY);
	}


	/**
	 * Keys are compared without regard to case, so "Alpha" and "alpha" count as equal and share
	 * one slot in the map. The comparator is typed for String, so every key put in must be a
	 * String or the TreeMap throws ClassCastException.
	 */
	protected Map createStore()
	{
		return new TreeMap(
			new Comparator<String>()
			{
				@Override
				public int compare(String key1, String key2)
				{
					// A null first key compares equal to whatever it is compared against.
					if (key1 == null )
					{
						return 0;
					}
					return key1.compareToIgnoreCase(key2);
				}
			});
	}
	/**
	 * Returns the first config description in key order, or null if the collection is empty.
	 * @return the first config description
	 */
	public ConfigDescription getFirst()
	{
		// The cast relies on the store being the TreeMap built by createStore.
		TreeMap store=(TreeMap)this.getStore();
		if(store.isEmpty())
			return null;
		// firstKey is the smallest key in case-insensitive order; for example, with keys "beta"
		// and "Alpha" it is "Alpha".
		return (ConfigDescription)store.get(store.firstKey());
	}
	public ConfigDescription lookupByConfigKey(String key)
	{
		return (ConfigDescription)this.lookupByKey(key);
	}

    /**
     * Loads the config descriptions of all ConfigDescriptors the current user has access to.
     **/
    public synchronized void load() throws Exception
    {

     	// The user whose permissions are stamped on each loaded description and its children.
     	String currentUser=ConfigHelper.getCurrentUser();
	    long startTime = System.currentTimeMillis();
	    Collection<ClassInfo> configDescriptorClasses = IsAssignableFromUtils.getInstance().getSubclassInfo(ConfigDescriptor.class.getName());
	    // the paths the GUI was opened for; null (the shorter constructors) loads all
	    Set<String> configuredPaths = ConfigManagerStartup.getInstance().getConfiguredConfigDescriptionPaths();
	    for (ClassInfo info : configDescriptorClasses)
	    {
		    // Get the ConfigDescriptor
		    Class configDescriptors = this.getClass().getClassLoader().loadClass(info.getQualifiedClassName());
		    PluginAccessManager.Permission permission = null;
		    IConfigManager mgr = ConfigManagerFactory.getInstance().getConfigManager();
		    Map<String, ConfigDescription> cdMap = null;
		    String className = configDescriptors.getName();
		    // The permission is looked up by fully qualified class name. A null or NOACCESS result
		    // skips every description of that descriptor class.
		    permission = PluginAccessManager.getInstance().getPermissionForConfigDescriptors(className);
		    if (permission != null && !PluginAccessManager.Permission.NOACCESS.equals(permission))
		    {
			    // Descriptions are fetched by the class's simple name, while the permissions use
			    // its full name.
			    cdMap = mgr.getConfigDescriptionsForDescriptor(configDescriptors.getSimpleName());
			    //Get config descriptions under load
			    if (cdMap != null)
			    {
				    for (ConfigDescription cd : cdMap.values())
				    {
					    // A null path set keeps every description. Otherwise the key must be in
					    // the set; for example, the set {"a/b"} keeps "a/b" and skips "a/c".
					    if (configuredPaths != null && !configuredPaths.contains(cd.getKey()))
						    continue;
					    // Permissions are set before add, so the stored description already
					    // carries them.
					    setPermissions(permission, cd, currentUser);

					    //Set Child Permissions
					    setChildPermissions(className, cd, currentUser);
					    add(cd, Util.getErrorStatusListener());
				    }
			    }
		    }
	    }
	    long endTime = System.currentTimeMillis();
	    // This is the difference of two currentTimeMillis readings, so the logged figure is in
	    // milliseconds.
	    long seconds = endTime - startTime;
	    Log.notice("ConfigDescriptionCollection", "load", "Time taken to load Permissions : " + seconds);


    }

	/**
	 * Visits only the direct children of parentCD, with no recursion. Each child's permission is
	 * looked up by descriptor class name and child key: WRITE becomes ALL_ACCESS, NOACCESS becomes
	 * NO_ACCESS, and READ or null adds nothing.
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
	 * Maps WRITE to ALL_ACCESS and READ to READ for currentUser. Any other value, NOACCESS
	 * included, adds no permission.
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
