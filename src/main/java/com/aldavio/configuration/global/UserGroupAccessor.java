package com.aldavio.configuration.global;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.event.ConfigListener;
import com.aldavio.configuration.event.ConfigListenerAdapter;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.event.SaveConfigEvent;
import com.aldavio.configuration.util.ConfigHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Singleton for user to groups mapping.
 *
 *
 */
public class UserGroupAccessor
{
    private static final String CLASS_NAME = "UserGroupAccessor";

    private static UserGroupAccessor instance;
    /**
     * Keyed by user id. Every user that has been loaded or saved has an entry, possibly an empty
     * list.
     */
    private Map<String, List<String>> userToGroupsMap;
    private Map<String, Set<String>> groupToApproversMap;
    private Set<String> groups;
    /**
     * loadGroups replaces this field with the set returned by the config manager.
     */
    private Set<Config> groupConfigs;
    private Map<String, Config> userConfigsMap;
    private ConfigListener userConfigListener;
    private ConfigListener groupConfigListener;

    private UserGroupAccessor()
    {
        userToGroupsMap = new ConcurrentHashMap<>();
        groupToApproversMap = new ConcurrentHashMap<>();
        groups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        groupConfigs = Collections.synchronizedSet(new HashSet<Config>());
        userConfigsMap = new ConcurrentHashMap<>();
        userConfigListener = new UserConfigListener();
        groupConfigListener = new GroupConfigListener();

        // Building the single instance loads all users and groups from the config store and starts
        // listening for their changes.
        init();
    }

    /**
     * Returns UserGroupAccessor singleton.
     *
     * @return UserGroupAccessor.
     */
    public static synchronized UserGroupAccessor getInstance()
    {
        if (instance == null)
        	instance = new UserGroupAccessor();

        return instance;
    }

    /**
     * Checks whether the current user belongs to the supplied group.
     *
     * @param group the group to check.
     *
     * @return true if the current user belongs to the supplied group; false otherwise.
     */
    public boolean isUserBelongsToGroup(String group)
    {
    	return isUserBelongsToGroup(ConfigHelper.getCurrentUser(), group);
    }

    /**
     * Checks whether the supplied user belongs to the supplied group.
     *
     * @param user the user to check
     * @param group the group to check.
     *
     * @return true if the supplied user belongs to the supplied group; false otherwise.
     */
    public boolean isUserBelongsToGroup(String user, String group)
    {
        List<String> groups = userToGroupsMap.get(user);

        if (groups != null)
        	return groups.contains(group);

        return false;
    }

    /**
     * Returns the groups to which the given user is associated.
     *
     * @param user the user for which the groups to be retrieved.
     *
     * @return groups to which the given user is associated or empty list.
     */
    public List<String> getGroups(String user)
    {
    	List<String> groups = userToGroupsMap.get(user);

    	// An unknown user gets a new empty list. A known user gets a read-only view of the live
    	// list, so later updates from listeners show through.
    	return (groups == null ? Collections.synchronizedList(new ArrayList<String>()) : Collections.unmodifiableList(groups));
    }

    /**
     * Returns users who belong to given group.
     *
     * @param group the group for which the users to be found.
     *
     * @return users who belong to given group or empty list.
     */
    public List<String> getUsers(String group)
    {
    	// Scans every user's group list, so the cost grows with the number of users.
    	List<String> users = new ArrayList<>();

    	for (Map.Entry<String, List<String>> entry : userToGroupsMap.entrySet())
    	{
    		if (entry.getValue().contains(group))
    			users.add(entry.getKey());
    	}

    	return users;
    }

    /**
     * Returns all the users.
     *
     * @return all users or empty set.
     */
    public Set<String> getUsers()
    {
    	// This is a read-only view of the live key set. Users added or deleted later are reflected
    	// in it.
    	return Collections.unmodifiableSet(userToGroupsMap.keySet());
    }

    /**
     * Returns all the groups.
     *
     * @return all groups or empty set.
     */
    public Set<String> getGroups()
    {
    	return Collections.unmodifiableSet(this.groups);
    }

    /**
     * Returns approvers of given user.
     *
     * @param user the user for which the approvers to be retrieved.
     * @return approvers of given user or empty set.
     */
    public Set<String> getApprovers(String user)
    {
    	// The result is the union of the approvers of all the user's groups, plus the user when
    	// self approval is enabled. Duplicates collapse in the set.
    	Set<String> approvers = Collections.synchronizedSet(new HashSet<String>());
    	List<String> groups = userToGroupsMap.get(user);

    	if (groups != null)
    	{
    		for (String groupName : groups)
    		{
    			Set<String> groupApprovers = getGroupApprovers(groupName);
    			approvers.addAll(groupApprovers);
    		}
    	}

    	if (isSelfApprover(user))
    		approvers.add(user);

    	return Collections.unmodifiableSet(approvers);
    }

    /**
     * Returns approvers of given group.
     *
     * @param group the group for which the approvers to be retrieved.
     * @return approvers of given group or empty set.
     */
    public Set<String> getGroupApprovers(String group)
    {
    	Set<String> approvers = groupToApproversMap.get(group);

    	return (approvers == null ? Collections.synchronizedSet(new HashSet<String>()) : Collections.unmodifiableSet(approvers));
    }

    /**
     * Checks whether the given user is self approver.
     *
     * @param user the user to check.
     * @return true if the given user is self approver; false otherwise.
     */
    public boolean isSelfApprover(String user)
    {
    	Config userConfig = userConfigsMap.get(user);

    	// A user missing from the cache is never a self approver.
    	if (userConfig == null)
    	{
			Log.warning(CLASS_NAME, "isSelfApprover", "Failed retriving the user config for user -> " + user);
			return false;
    	}

    	// A missing "Enable Self Approval" child counts as disabled.
    	Config booleanConfig = userConfig.getChild("Enable Self Approval");

    	if (booleanConfig != null)
    		return booleanConfig.getBooleanValue();

    	return false;
    }

    /**
     * Returns config of given user.
     *
     * @param user the user for which the config to be found.
     *
     * @return config of given user.
     */
    public Config getUserConfig(String user)
    {
    	return userConfigsMap.get(user);
    }

    /**
     * Load all the user info which is in config db to cache and register listener
     */
    private void init()
    {
        // The order matters here. loadGroupToApproversMap iterates groupConfigs, which loadGroups
        // fills, and listeners are registered only after the caches are filled. Each loader logs
        // and swallows its own exceptions, so one failure leaves only that cache empty or partial.
        loadUserToGroupsMap();
        loadGroups();
        loadGroupToApproversMap();
        registerListeners();
    }

    /**
     * Load the user info which is in config db to cache
     */
    private void loadUserToGroupsMap()
    {
    	try
    	{
    		Set<Config> userConfigs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Users");

        	for (Config userConfig : userConfigs)
        	{
        		// The config id is the user name used as the key in every per-user map.
        		String userName = userConfig.getId();
        		userConfigsMap.put(userName, userConfig);

        		List<String> userGroups = userToGroupsMap.get(userName);

        		if (userGroups == null)
        		{
            		userGroups = Collections.synchronizedList(new ArrayList<String>());
            		userToGroupsMap.put(userConfig.getId(), userGroups);
        		}

        		updateGroups(userConfig);
        	}
    	}
    	catch (Exception e)
    	{
    		Log.error(CLASS_NAME, "loadUserToGroupsMap", "Exception occurred while loading user to groups data from DB " + e);
    	}
    }

    /**
     * Load all the groups info which is in db to cache.
     */
    private void loadGroups()
    {
    	try
    	{
    		groupConfigs = ConfigManagerFactory.getInstance().getConfigManager().getAllGroupConfigs();

        	for (Config groupConfig : groupConfigs)
        		groups.add(groupConfig.getId());
    	}
    	catch (Exception e)
    	{
    		Log.error(CLASS_NAME, "loadGroups", "Exception occurred while loading groups from DB " + e);
    	}
    }

    /**
     * Update groups associated with the user.
     *
     * @param userConfig
     */
    private void updateGroups(Config userConfig)
    {
        // This creates the entry when it is absent, so users first seen through a save event also
        // get one.
        List<String> userGroups = userToGroupsMap.get(userConfig.getId());

        if (userGroups == null)
        {
            userGroups = Collections.synchronizedList(new ArrayList<String>());
            userToGroupsMap.put(userConfig.getId(), userGroups);
        }

		// A List value in "Groups" replaces the user's groups wholesale. A missing or null value
		// clears them. Any other value type leaves the existing groups unchanged.
		Config groupChild = userConfig.getChild("Groups");

		if (groupChild != null && groupChild.getValue() != null)
		{
			Object groupChildValue = groupChild.getValue();

			if (groupChildValue instanceof List)
			{

				//Clear all the existing groups
        		userGroups.clear();
				// The elements are assumed to be group names as Strings.
				@SuppressWarnings("unchecked")
				List<String> groups = (List<String>) groupChildValue;
				Log.info(CLASS_NAME, "updateGroups", "Updating groups to : " + groups + " for user " + userConfig.getId());

				//Add all the new groups
				userGroups.addAll(groups);
			}
		}
		else
		{
    		//Clear all the existing groups
    		userGroups.clear();
		}
    }

    /**
     * Register user and groups listener
     */
    private void registerListeners()
    {
    	try
    	{
        	// Listeners are keyed by config path. They keep the caches in step with saves and
        	// deletes after init.
        	ConfigManagerFactory.getInstance().getConfigManager().addConfigListener("/Users", userConfigListener);
        	ConfigManagerFactory.getInstance().getConfigManager().addConfigListener("/Groups", groupConfigListener);
    	}
    	catch (Exception e)
    	{
    		Log.error(CLASS_NAME, "registerListeners", "Exception occurred while registering user, groups config listener " + e);
    	}
    }

    /**
     * Unregister user and groups listener
     */
    public void unregisterListeners()
    {
    	try
    	{
    		ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener(userConfigListener);
    		ConfigManagerFactory.getInstance().getConfigManager().removeConfigListener(groupConfigListener);
    	}
    	catch (Exception e)
    	{
    		Log.error(CLASS_NAME, "unregisterListeners", "Exception occurred while unregistering user, groups config listener " + e);
    	}
    }

    /**
     * Delete the group from all the cache
     *
     * @param groupName the group to be deleted
     */
    private void deleteGroup(String groupName)
    {
    	if (groupName == null)
    		return;

        // Removes the first occurrence of the group from each user's list. The group name and its
        // approvers are then removed from the remaining caches.
        for (Map.Entry<String, List<String>> entry : userToGroupsMap.entrySet())
        {
            List<String> groups = entry.getValue();

            if (groups.contains(groupName))
        	{
            	Iterator<String> iter = groups.iterator();

        		while (iter.hasNext())
        		{
        			if (groupName.equals(iter.next()))
        			{
        				iter.remove();
        				break;
        			}
        		}
        	}
        }
        this.groups.remove(groupName);
        groupToApproversMap.remove(groupName);
    }

    /**
     * Delete user from all the cache.
     *
     * @param userName the user to be deleted
     */
    private void deleteUser(String userName)
    {
    	if (userName == null)
    		return;

    	// Removes the user from every group's approver set before dropping the user's own entries.
    	for (Map.Entry<String, Set<String>> entry : groupToApproversMap.entrySet())
    	{
    		Set<String> approvers = entry.getValue();

            if (approvers.contains(userName))
            {
            	Iterator<String> iter = approvers.iterator();

        		while (iter.hasNext())
        		{
        			if (userName.equals(iter.next()))
        			{
        				iter.remove();
        				break;
        			}
        		}
            }
    	}

        userToGroupsMap.remove(userName);
        userConfigsMap.remove(userName);
    }

    /**
     * Load all the groups and their approvers from Config db
     */
    private void loadGroupToApproversMap()
    {
    	if (groupConfigs == null)
    		return;

        // An approver set is created for every loaded group, even one with no "Approver" child, so
        // getGroupApprovers finds an empty set rather than none.
        for (Config groupConfig : groupConfigs)
        {
        	String groupName = groupConfig.getId();
        	Set<String> approvers = groupToApproversMap.get(groupName);

            if (approvers == null)
            {
            	approvers = Collections.synchronizedSet(new HashSet<String>());
            	groupToApproversMap.put(groupName, approvers);
            }

            updateGroupApprovers(groupConfig);
        }
    }

    /**
     * Update group in cache when a change in group config is received
     *
     * @param groupConfig
     */
    private void updateGroupApprovers(Config groupConfig)
    {
    	//first check if we already have this group
		Set<String> approvers = groupToApproversMap.get(groupConfig.getId());

        if (approvers == null)
        {
    		approvers = Collections.synchronizedSet(new HashSet<String>());
    		groupToApproversMap.put(groupConfig.getId(), approvers);
        }

		// Same rule as for user groups: a List value replaces the approvers, a missing or null
		// value clears them, and any other type leaves them unchanged.
		Config approverConfig = groupConfig.getChild("Approver");

		if (approverConfig != null && approverConfig.getValue() != null)
		{
			Object approverConfigValue = approverConfig.getValue();

			if (approverConfigValue instanceof List)
			{
				//Clear all the existing approvers
				approvers.clear();
				@SuppressWarnings("unchecked")
				List<String> approverUsers = (List<String>) approverConfigValue;
				Log.info(CLASS_NAME, "updateGroupApprovers", "Updating approvers " + approverUsers + " for group : " + groupConfig.getId());

				//Add all the new approvers
				approvers.addAll(approverUsers);
			}
		}
		else
		{
    		//Clear all the existing approvers
			approvers.clear();
		}
    }

    /**
     * Listener for users in Config db
     */
    private class UserConfigListener extends ConfigListenerAdapter
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void configSaved(SaveConfigEvent saveEvent)
        {
            Set<Config> savedConfigs = saveEvent.getConfigs();

            if (CollectionUtils.isEmpty(savedConfigs))
            	return;

            for (Config savedConfig : savedConfigs)
            {
		        // The cached user config is replaced before the groups are recomputed from it, so
		        // isSelfApprover sees the saved settings.
		        userConfigsMap.put(savedConfig.getId(), savedConfig);
		        Log.info(CLASS_NAME, "configSaved", "Updating groups for user : " + savedConfig.getId());
	            updateGroups(savedConfig);
            }
        }

        @Override
        public void configDeleted(DeleteConfigEvent deleteEvent)
        {
        	Set<ConfigPath> deletedConfigPaths = deleteEvent.getConfigPaths();

        	Set<Config> deletedConfigs = new HashSet<>();

        	if (CollectionUtils.isEmpty(deletedConfigPaths))
        	{
        		Log.info(CLASS_NAME, "configDeleted", "ConfigPaths are Empty ");
        		return;
        	}

        	// Create temporary config objects. The object has instance name and config description path.
        	for (ConfigPath path : deletedConfigPaths)
        	{
        		Config config = new Config();
        		config.setKey(path.getConfigDescriptionPath());
        		config.setId(path.getInstanceName());

        		deletedConfigs.add(config);
        	}

            for (Config deletedConfig : deletedConfigs)
            {
            	Log.info(CLASS_NAME, "configDeleted", "Deleting user : " + deletedConfig.getId());
            	deleteUser(deletedConfig.getId());
            }
        }
    }

    /**
     * Listener for groups in config db.
     */
    private class GroupConfigListener extends ConfigListenerAdapter
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void configSaved(SaveConfigEvent saveEvent)
        {
            Set<Config> savedConfigs = saveEvent.getConfigs();

            if (CollectionUtils.isEmpty(savedConfigs))
            	return;

            for (Config savedConfig : savedConfigs)
            {
	            // The approvers are recomputed from the saved config, and the group id is added to
	            // the group set if it is new.
	            groupConfigs.add(savedConfig);
		        updateGroupApprovers(savedConfig);
		        Log.info(CLASS_NAME, "configSaved", "Updating groups for user : " + savedConfig.getId());

            	if (groups.contains(savedConfig.getId()))
            		continue;

            	groups.add(savedConfig.getId());
            }
        }

        @Override
        public void configDeleted(DeleteConfigEvent deleteEvent)
        {
        	Set<ConfigPath> deletedConfigPaths = deleteEvent.getConfigPaths();

        	Set<Config> deletedConfigs = new HashSet<Config> ();

        	if (CollectionUtils.isEmpty(deletedConfigPaths))
        	{
        		Log.info(CLASS_NAME, "configDeleted", "ConfigPaths are Empty ");
        		return;
        	}

        	// Create temporary config objects. The object has instance name and config description path.
        	for (ConfigPath path : deletedConfigPaths)
        	{
        		Config config = new Config();
        		config.setKey(path.getConfigDescriptionPath());
        		config.setId(path.getInstanceName());

        		deletedConfigs.add(config);
        	}

            for (Config deletedConfig : deletedConfigs)
            {
            	Log.info(CLASS_NAME, "configDeleted", "Deleting user : " + deletedConfig.getId());
            	deleteGroup(deletedConfig.getId());
                // The removal matches only when the temporary Config built from the path is equal
                // to the stored one under Config's own equality.
                groupConfigs.remove(deletedConfig);
            }
        }
    }
}
