/*
 * Builds audit-trail entries for data-filtering groups, which are configs with "Users" and "See
 * All Data" children, in two phases. isAuditRequired runs first and snapshots the prior state of
 * the affected groups into static maps: oldSaveConfigs for saves and renames, oldDeleteConfigs for
 * deletes. getAuditData then reads those snapshots to build "New Value == ...||Prior Value == ..."
 * messages, so for save, rename and delete it needs isAuditRequired to have been called earlier
 * with the same arguments. Copy takes no snapshot; its message is read from the source config when
 * getAuditData runs. getMessage formats each side of a message as a name, the users value and a
 * Y/N flag.
 */
package com.aldavio.configuration.audit;

import com.aldavio.admin.data.AuditData;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.util.ConfigHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataFilteringAuditTrailLogger implements IConfigNodeAudit{
	
	/**
	 * Shared by every call. Holds config ids for saves and source instance names for renames.
	 * Entries are overwritten, and a save id is removed when no stored version exists.
	 */
	private static Map<String, Config> oldSaveConfigs = new HashMap<String, Config>();
	/**
	 * Keyed by deleted instance name. Each value holds exactly one entry, which maps the group's
	 * Users child to its See All Data child; getOldValueMessage reads it back.
	 */
	private static Map<String, Map<Config, Config>> oldDeleteConfigs = new HashMap<String, Map<Config, Config>>();
	
	/**
	 * Created on the first getInstance call. The instance has no fields of its own, because both
	 * maps are static.
	 */
	private static DataFilteringAuditTrailLogger instance;
	
	public static DataFilteringAuditTrailLogger getInstance(){
		if(instance == null){
			instance = new DataFilteringAuditTrailLogger();
		}
		return instance;
	}
	
	@Override
	public boolean isAuditRequired(Method method, Object[] args)
			throws Exception {
		// Returns true for save, copy, rename and delete and false for anything else; only save,
		// rename and delete do work before returning.
		if(AuditUtils.isSaveAction(method)) {
			Set<Config> configs = (Set<Config>) args[0];
			for(Config config : configs) {
				ConfigPath path = new ConfigPath(config.getKey(), config.getId());
				Config oldConfig = getOldConfig(path);
				if(oldConfig != null) {
					oldSaveConfigs.put(config.getId(), oldConfig);
				} else {
					// Removing the id makes getAuditData treat this config as new, so it logs only
					// the new values, with no prior part.
					oldSaveConfigs.remove(config.getId());
				}
			}
			return true;
		}else if(AuditUtils.isCopyAction(method)){
			return true;
		}else if(AuditUtils.isRenameAction(method)){
			ConfigPath sourcePath = (ConfigPath) args[0];
			Config oldConfig = getOldConfig(sourcePath);
			// Keyed by the source instance name, which getRenameAuditMessage later looks up
			// through oldName.
			oldSaveConfigs.put(sourcePath.getInstanceName(), oldConfig);
			return true;
		}else if(AuditUtils.isDeleteAction(method)){
			Set<ConfigPath> configPaths = (Set<ConfigPath>) args[0];
			for(ConfigPath configPath : configPaths){
				updateDeleteConfigCache(configPath);
			}
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * In preferences mode this reads only from the config manager. Otherwise it tries the
	 * in-memory collection first and falls back to the config manager when the collection has no
	 * entry. It returns null when neither source has the path.
	 */
	private Config getOldConfig(ConfigPath path) throws Exception {
		Config oldConfig = null;
		if(ConfigManagerStartup.getInstance().isPreferencesMode()) {
			oldConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
    	}
    	else {
    		oldConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);
    		if(oldConfig==null) {
    			oldConfig  = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
    		}
    	}
		return oldConfig;
	}

	@Override
	public List<AuditData> getAuditData(Method method, Object[] args)
			throws Exception {
		List<AuditData> auditDataList = new ArrayList<AuditData>();
		
		if(AuditUtils.isSaveAction(method)) {
			Set<Config> configs = (Set<Config>) args[0];
			for(Config config : configs) {
				AuditData auditData = new AuditData(AuditSubtype.DATA_FILTERING.getLogicalValue(), AuditUtils.SAVE_OPERTATION);
				
				// No snapshot means a new group, so its name is the id's last path segment: for
				// example, id "a/b/Sales" gives "Sales".
				if(!oldSaveConfigs.containsKey(config.getId())){
					 Config newUsersConfig = config.getChild("Users");
					 Config newSeeDataConfig = config.getChild("See All Data");
					 auditData.setAuditMessage(getMessage(getUserName(config.getId()), newUsersConfig, newSeeDataConfig));
				}else{
					// The message is null when the saved config equals its snapshot; the entry is
					// still added to the list.
					auditData.setAuditMessage(getAuditMessage(config));
				}
				
				auditDataList.add(auditData);
				
			}
		}
		// These are separate ifs rather than else-if, so a method matching more than one check
		// gets entries for each.
		if(AuditUtils.isCopyAction(method)) {
			ConfigPath configPath = (ConfigPath)args[0];
			ConfigPath newConfigPath = (ConfigPath)args[1];
			Config config = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(configPath);
			if(config==null) {
				config  = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(configPath);
			}
			
			AuditData auditData = new AuditData(AuditSubtype.DATA_FILTERING.getLogicalValue(), AuditUtils.DUPLICATE_OPERATION);
			// The message describes the new group with the source's Users and See All Data values.
			Config newUsersConfig = config.getChild("Users");
			Config newSeeDataConfig = config.getChild("See All Data");
			auditData.setAuditMessage(getMessage(newConfigPath.getInstanceName(), newUsersConfig, newSeeDataConfig));
						
			auditDataList.add(auditData);
		}
		
		if(AuditUtils.isDeleteAction(method)){
			Set<ConfigPath> configPaths = (Set<ConfigPath>)args[0];
			for(ConfigPath configPath : configPaths) {
				AuditData auditData = new AuditData(AuditSubtype.DATA_FILTERING.getLogicalValue(), AuditUtils.DELETE_OPERTATION);
				// Depends on updateDeleteConfigCache having stored this instance name during
				// isAuditRequired.
				auditData.setAuditMessage(getDeletionAuditMessage(configPath.getInstanceName()));
				auditDataList.add(auditData);
			}
		}
		
		if(AuditUtils.isRenameAction(method)){
			ConfigPath oldPath = (ConfigPath)args[0];
			ConfigPath newPath = (ConfigPath)args[1];
			AuditData auditData = new AuditData(AuditSubtype.DATA_FILTERING.getLogicalValue(), AuditUtils.RENAME_OPERTATION);
			auditData.setAuditMessage(getRenameAuditMessage(oldPath.getInstanceName(), newPath.getInstanceName()));
			auditDataList.add(auditData);
		}
		return auditDataList;
	}

	private String getRenameAuditMessage(String oldName, String newName) {
		StringBuffer message = new StringBuffer();
		
		// Both halves of the message use the old config's children, because a rename changes only
		// the name. The two halves therefore differ only in Name.
		Config oldConfig = oldSaveConfigs.get(oldName);
		Config oldUsersConfig = oldConfig.getChild("Users");
		Config oldSeeDataConfig = oldConfig.getChild("See All Data");
		
		message.append("New Value == ");
		message.append(getMessage(newName, oldUsersConfig, oldSeeDataConfig));	
		message.append("||");
		message.append("Prior Value == ");
		message.append(getMessage(oldName, oldUsersConfig, oldSeeDataConfig));
		return message.toString();
	}

	/**
	 * Looks in the in-memory collection first, then in the config manager. Overwrites any earlier
	 * entry for the same instance name.
	 */
	private void updateDeleteConfigCache(ConfigPath configPath) throws Exception {
		
		Config oldConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(configPath);
		if(oldConfig==null) {
			oldConfig  = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(configPath);
		}
		Map<Config, Config> usersToSeeData = new HashMap<Config, Config>();
		Config oldUsersConfig = oldConfig.getChild("Users");
		Config oldSeeDataConfig = oldConfig.getChild("See All Data");
		usersToSeeData.put(oldUsersConfig, oldSeeDataConfig);
		oldDeleteConfigs.put(configPath.getInstanceName(), usersToSeeData);
		
	}

	private String getUserName(String id) {
		// When the id has no slash, lastIndexOf returns -1 and +1 gives 0, so the whole id is
		// returned. For example, "x/y" gives "y" and "xy" gives "xy".
		return id.substring(id.lastIndexOf("/")+1);
	}

	private String getDeletionAuditMessage(String groupName) {
		
		StringBuffer message = new StringBuffer();
		
		message.append("New Value == ");
		message.append("[Groups Removed]");
		message.append(getOldValueMessage(groupName));
		
		return message.toString();
	}

	private String getOldValueMessage(String groupName) {
		
		StringBuffer message = new StringBuffer();
		
		Map<Config, Config> oldDeleteConfig = oldDeleteConfigs.get(groupName);
		// The map built in updateDeleteConfigCache has a single entry, so its first key is the
		// Users config.
		Config oldUserConfig = (Config)oldDeleteConfig.keySet().toArray()[0];
		Config oldSeeDataConfig = oldDeleteConfig.get(oldUserConfig);
				
		message.append("||");
		message.append("Prior Value == ");
		message.append(getMessage(groupName, oldUserConfig, oldSeeDataConfig));
		
		return message.toString();
	}

	private String getAuditMessage(Config newConfig) {
		
		Config oldConfig = oldSaveConfigs.get(newConfig.getId());
		// An unchanged config yields a null message rather than an entry with equal new and prior
		// values.
		if(ConfigHelper.isEqual(newConfig, oldConfig)){
			return null;
		}else{
			Config oldUsersConfig = oldConfig.getChild("Users");
			Config newUsersConfig = newConfig.getChild("Users");
			
			Config oldSeeDataConfig = oldConfig.getChild("See All Data");
			Config newSeeDataConfig = newConfig.getChild("See All Data");
			
			StringBuffer message = new StringBuffer();
			message.append("New Value == ");
			message.append(getMessage(newConfig.getId(), newUsersConfig, newSeeDataConfig));
			message.append("||");
			message.append("Prior Value == ");
			// The prior name is the old config's full id, not the last segment that getUserName
			// produces.
			message.append(getMessage(oldConfig.getId(), oldUsersConfig, oldSeeDataConfig));
			
			return message.toString();
		}
	}

	private String getMessage(String name, Config usersConfig, Config seeDataConfig) {
		StringBuffer message = new StringBuffer();
		message.append("Name=");
		message.append(name);
		message.append(", Users=");
		// A null Users value is written as a single space.
		message.append(usersConfig.getValue() == null ? " ": usersConfig.getValue().toString());
		message.append(", See All Data=");
		message.append(getBoolean(seeDataConfig.getValue()));
		return message.toString();
	}
	
	private String getBoolean(Object obj){
		// Expects a non-null Boolean: true gives "Y" and false gives "N".
		boolean flag = (Boolean)obj;
		if(flag){
			return "Y";
		}
		return "N";
	}
}
