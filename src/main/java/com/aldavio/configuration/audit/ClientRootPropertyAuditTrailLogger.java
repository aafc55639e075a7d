/*
 * Decides whether a configuration save, delete or copy touches the client root property, and
 * builds audit records of the root path each affected user sees before and after the change.
 * isAuditRequired runs first for a call. It clears two static maps, then fills
 * UserToRootConfigCache with each config's prior root child and grpToUsersModifiedMap with the
 * users whose first group is being deleted. getAuditData then reads those maps, together with
 * effective config structures from GlobalPropertiesManager, to build one AuditData per affected
 * user, each carrying a "New Value == ... || Prior Value == ..." message. Because the maps are
 * static and cleared by isAuditRequired, both calls must come in that order with the same method
 * and arguments.
 */
package com.aldavio.configuration.audit;

import com.indigo.utils.Log;
import com.aldavio.admin.data.AuditData;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.global.GlobalPropertiesManager;
import com.aldavio.configuration.global.UserGroupAccessor;
import com.aldavio.library.util.OneToManyMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A class that implements the audit logic for modifications to the client root property
 * under the /Properties/Client config nodes.
 */
public class ClientRootPropertyAuditTrailLogger implements IConfigNodeAudit{
	
    /**
     * Maps a config id to the root property child that config held before the change. A null value
     * records that the old config had no root child. The map is static, so every instance shares
     * it.
     */
    private static Map<String,Config> UserToRootConfigCache = new HashMap<String, Config>();
    /**
     * Maps a group name to the users whose first listed group is that group. It is filled only
     * when a group config is deleted.
     */
    private static Map<String,Set<String>> grpToUsersModifiedMap = new HashMap<String, Set<String>>(); 
    /**
     * Created on the first getInstance call.
     */
    private static ClientRootPropertyAuditTrailLogger instance;

	/**
	 * Return the instance of the class.
	 * @return
	 */
	public static ClientRootPropertyAuditTrailLogger getInstance(){
		// The first call creates the object, and every later call returns that same object.
		if(instance == null){
			instance = new ClientRootPropertyAuditTrailLogger();
		}
		return instance;
	}
	
	@Override
	public boolean isAuditRequired(Method m, Object[] args) throws Exception {
        // Clearing here drops what the previous call left behind, so getAuditData sees only this
        // call's results.
        UserToRootConfigCache.clear();
        grpToUsersModifiedMap.clear();
		boolean isAuditRequired = false;
		if(AuditUtils.isSaveAction(m)){
            // For a save, args[0] holds the new configs. Each one's prior state is looked up in
            // the in-memory collection first, then loaded through the config manager.
            Set<Config> configs = (Set<Config>)args[0];
            for(Config config: configs){
                ConfigPath path = new ConfigPath(config.getKey(), config.getId());
                Config oldConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);
                if(oldConfig == null){
                    oldConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
                }
                if(oldConfig!= null){
                    // A change to an existing config needs an audit only when its root value
                    // changed; updateOldRootCache also stores the prior root child.
                    if(updateOldRootCache(oldConfig, config)){
                        isAuditRequired = true;
                    }
                }else{
                    //its a new config. So we need audit message if there is a client root property
                    if(config.getChild(AuditUtils.CLIENT_ROOT_PROPERTY) != null){
                        isAuditRequired = true;
                    }
                }
            }
		}
        if(AuditUtils.isDeleteAction(m)){
            // For a delete, args[0] holds the paths of the configs being removed.
            Set<ConfigPath> configPaths = (Set<ConfigPath>)args[0];
            for(ConfigPath configPath: configPaths){
                Config oldConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(configPath);
                if(oldConfig == null){
                    oldConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(configPath);
                }
                // For a group config, this records the group's users for whom the deleted group
                // comes first in their Groups list. Only those users are audited for this group in
                // getAuditData.
                if(configPath.getInstanceName().contains("/Groups/")){
                    String grpName = getUserOrGroupName(configPath.getInstanceName());
                    List<String> users = UserGroupAccessor.getInstance().getUsers(grpName);
                    for(String user:users){
                        // With returnAll false, getGroup returns a one-element set holding the
                        // user's first group, or null when the user config has no list-valued
                        // Groups child.
                        Set<String> groups = getGroup(user, false); // to check if grp(which is deleted) is user's first grp
                    	String group = null;
    					if(CollectionUtils.isNotEmpty(groups)){
    						group = groups.iterator().next();
    					}
    					// For example, a user in groups [g1, g2] is recorded when g1 is deleted
    					// but not when g2 is deleted.
    					if(grpName.equals(group)){
                            Set<String> usrs = grpToUsersModifiedMap.get(grpName);
                            if(usrs == null){
                                usrs = new HashSet<String>();
                                grpToUsersModifiedMap.put(grpName, usrs);
                            }
                            usrs.add(user);
    					}
                    }
                }
                // The prior root child is stored under oldConfig.getId(), while getAuditData reads
                // it back by configPath.getInstanceName(), so those two strings must match for a
                // deletion message to appear.
                Config oldRootConfig = oldConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
                if(oldRootConfig!= null){
                    UserToRootConfigCache.put(oldConfig.getId(), oldRootConfig);
                    isAuditRequired = true;
                }
            }
		}
        // For a copy, args[0] is the source path, and an audit is needed only when the source
        // config carries a root child.
        if(AuditUtils.isCopyAction(m)){
            ConfigPath sourcePath = (ConfigPath)args[0];
            Config sourceConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(sourcePath);
            if(sourceConfig == null){
                sourceConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(sourcePath);
            }
            if(sourceConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY)!= null){
                isAuditRequired = true;
            }
        }
		return isAuditRequired;
	}
	
	/**
	 * Caches the old root config when the root property was changed.
	 * @return true if the root property changed between the old and new config
	 */
	private boolean updateOldRootCache(Config oldConfig, Config newConfig) throws Exception{
        // Returns false when neither config has a root child or when both have one with equal
        // string values; every other case counts as a change.
        Config oldRootConfig = oldConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
        Config newRootConfig = newConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
        //if old and new root config are null no changes, no audit message required.
        if(oldRootConfig == null && newRootConfig == null){
        	return false;
        }
        //compare the values in the case when both are not null.
        if(oldRootConfig != null && newRootConfig != null){
        	if(oldRootConfig.getStringValue().equals(newRootConfig.getStringValue())){
        		return false;
        	}
        }
        // Reached when exactly one side is null or the two values differ. If the old value is "/a"
        // and the new one is "/b", the old child is cached under the new config's id. If the
        // property is newly added, null is cached.
        UserToRootConfigCache.put(newConfig.getId(), oldRootConfig);
        return true;
	}

	/**
	 * Builds the audit records after isAuditRequired has filled the static maps for the same call.
	 */
	@Override
	public List<AuditData> getAuditData(Method m, Object[] args) throws Exception {
		List<AuditData> auditDataList = new ArrayList<AuditData>();
		if(AuditUtils.isSaveAction(m)){
            Set<Config> configs = (Set<Config>)args[0];
            for(Config config:configs){
                // A global config affects every user from getUsers, minus those whose own user
                // config, or one of whose group configs, sets a root property.
                if(config.isGlobal()){
                    List<String> userIds = new ArrayList<String>();
                    userIds.addAll(getUsers());
                    ConfigPath configPath = new ConfigPath(config.getKey(), config.getId());
                    // For example, if the users are [u1, u2, u3] and only u2 has a user-level root
                    // property, records are built for u1 and u3.
                    userIds = getUserIdsModified(configPath, userIds);
                    auditDataList.addAll(getAuditDataList(config, userIds));
                }else if(config.isGroupConfig()){
                	List<String> userIds = UserGroupAccessor.getInstance().getUsers(config.getUserOrGroupName());
                	ConfigPath configPath = new ConfigPath(config.getKey(), config.getId());
                	userIds = getUserIdsModified(configPath, userIds);
                	auditDataList.addAll(getAuditDataList(config, userIds));
                }else if(config.isUserConfig()){
                	String userId = config.getUserOrGroupName();
                	List<String> userIds = new ArrayList<String>();
                	userIds.add(userId);
                	auditDataList.addAll(getAuditDataList(config, userIds));
                }
            }
		}
        if(AuditUtils.isDeleteAction(m)){
            Set<ConfigPath> configPaths = (Set<ConfigPath>)args[0];
            for(ConfigPath configPath: configPaths){
                // Deleting a group config audits only the users recorded in grpToUsersModifiedMap
                // for that group; with no entry, every user is skipped.
                if(configPath.getInstanceName().contains("/Groups/")){
                    List<String> users = UserGroupAccessor.getInstance().getUsers(getUserOrGroupName(configPath.getInstanceName()));
                    Set<String> modifiedUsers = grpToUsersModifiedMap.get(getUserOrGroupName(configPath.getInstanceName()));
                    for(String user:users){
                    	if(modifiedUsers == null || !modifiedUsers.contains(user)){
                    		continue;
                    	}
                        // The effective structure reflects the state after the deletion. The first
                        // object listed for the root property is taken as the value now in force.
                        OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> effecStrucMap = GlobalPropertiesManager.getEffectiveConfigStructure(user, "/Properties/Client");
                        GlobalPropertiesManager.GlobalPropertyConfigObject cfgObj = effecStrucMap.get(AuditUtils.CLIENT_ROOT_PROPERTY).iterator().next();
                        // Users whose own user config supplies the root value are skipped.
                        if(cfgObj.isUserConfig()) continue;
                        Config newRootConfig = cfgObj.getConfig();
                        Config oldRootConfig = UserToRootConfigCache.get(configPath.getInstanceName());
                        // A record is added only when a prior root was cached and its value
                        // differs from the new effective value.
                        if(oldRootConfig != null && !(StringUtils.equals((String)newRootConfig.getValue(), (String)oldRootConfig.getValue()))){
                            AuditData auditData = new AuditData(AuditSubtype.CLIENT.getLogicalValue(), AuditUtils.DELETE_OPERTATION);
	                        auditData.setAuditMessage(getDeletionAuditMessage(user, newRootConfig, oldRootConfig));
	                        auditDataList.add(auditData);
                        }
                    }
                }else if(configPath.getInstanceName().contains("/Users/")){
                    // Deleting a user config compares that user's effective root after deletion
                    // against the cached prior root.
                    OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> effecStrucMap = GlobalPropertiesManager.getEffectiveConfigStructure(getUserOrGroupName(configPath.getInstanceName()), "/Properties/Client");
                    GlobalPropertiesManager.GlobalPropertyConfigObject cfgObj = effecStrucMap.get(AuditUtils.CLIENT_ROOT_PROPERTY).iterator().next();
                    Config newRootConfig = cfgObj.getConfig();
                    Config oldRootConfig = UserToRootConfigCache.get(configPath.getInstanceName());
                    if(oldRootConfig == null || StringUtils.equals((String)newRootConfig.getValue(), (String)oldRootConfig.getValue())){
                        continue;
                    }
                    AuditData auditData = new AuditData(AuditSubtype.CLIENT.getLogicalValue(), AuditUtils.DELETE_OPERTATION);
                    auditData.setAuditMessage(getDeletionAuditMessage(configPath.getInstanceName(), newRootConfig, oldRootConfig));
                    auditDataList.add(auditData);
                }
            }
        }
        if(AuditUtils.isCopyAction(m)){
            // For a copy, args[0] is the source and args[1] the destination. The source config's
            // root child is the value the destination gains.
            ConfigPath oldPath = (ConfigPath)args[0];
            ConfigPath newPath = (ConfigPath)args[1];
            Config newConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(oldPath);
            if(newConfig == null){
                newConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(oldPath);
            }
            if(newPath.getInstanceName().contains("/Groups/")){
                List<String> userIds =  UserGroupAccessor.getInstance().getUsers(getUserOrGroupName(newPath.getInstanceName()));
                userIds = getUserIdsModified(newPath, userIds);
                auditDataList.addAll(getOldCopyConfig(newPath, userIds, newConfig));
            }else if(newPath.getInstanceName().contains("/Users/")){
                OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> effecStrucMap = GlobalPropertiesManager.getEffectiveConfigStructure(getUserOrGroupName(newPath.getInstanceName()), "/Properties/Client");
                // If the first effective entry is the destination config itself, the next entry is
                // taken as the value the user had before the copy.
                Iterator itr = effecStrucMap.get(AuditUtils.CLIENT_ROOT_PROPERTY).iterator();
                GlobalPropertiesManager.GlobalPropertyConfigObject configObject = (GlobalPropertiesManager.GlobalPropertyConfigObject)itr.next();
                if(configObject.getId().equals(newPath.getInstanceName())){
                    configObject = (GlobalPropertiesManager.GlobalPropertyConfigObject)itr.next();
                }
                Config oldRootConfig = configObject.getConfig();
                Config newRootConfig = newConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
                // Equal values mean the copy changed nothing for this user, so no record is built.
                if(StringUtils.equals((String)newRootConfig.getValue(), (String)oldRootConfig.getValue())){
                    return auditDataList;
                }
                // Copies are logged as DUPLICATE_OPERATION, using the same message format as
                // deletions.
                AuditData auditData = new AuditData(AuditSubtype.CLIENT.getLogicalValue(), AuditUtils.DUPLICATE_OPERATION);
                auditData.setAuditMessage(getDeletionAuditMessage(getUserOrGroupName(newPath.getInstanceName()), newRootConfig, oldRootConfig));
                auditDataList.add(auditData);
            }
        }
		return auditDataList;
	}
	
	/**
	 * Builds the audit data for the users of a group config created by a copy.
	 */
	private List<AuditData> getOldCopyConfig(ConfigPath newPath, List<String> userIds, Config newConfig) throws Exception{
        // Builds one DUPLICATE_OPERATION record for each listed user whose effective root value
        // differs from the root child of the copied config.
        List<AuditData> auditDataList = new ArrayList<AuditData>();
        for(String user: userIds){
            OneToManyMap<String, GlobalPropertiesManager.GlobalPropertyConfigObject> effecStrucMap = GlobalPropertiesManager.getEffectiveConfigStructure(user, "/Properties/Client");
            Iterator itr = effecStrucMap.get(AuditUtils.CLIENT_ROOT_PROPERTY).iterator();
            GlobalPropertiesManager.GlobalPropertyConfigObject configObject = (GlobalPropertiesManager.GlobalPropertyConfigObject)itr.next();
            // A user-level root takes precedence, so that user is skipped.
            if(configObject.isUserConfig()) continue;
            // When the copied group already heads the effective list, the next entry supplies the
            // prior value.
            if(configObject.isGroupConfig() && configObject.getId().equals(newPath.getInstanceName())){
                configObject = (GlobalPropertiesManager.GlobalPropertyConfigObject)itr.next();
            }
            Config newRootConfig = newConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
            Config oldRootConfig = configObject.getConfig();
            if(StringUtils.equals((String)newRootConfig.getValue(), (String)oldRootConfig.getValue())) continue;
            AuditData auditData = new AuditData(AuditSubtype.CLIENT.getLogicalValue(), AuditUtils.DUPLICATE_OPERATION);
            auditData.setAuditMessage(getDeletionAuditMessage(user, newRootConfig, oldRootConfig));
            auditDataList.add(auditData);
        }
        return auditDataList;
	}
	
	/**
	 * Builds one SAVE_OPERTATION record per user id, each with its own message from
	 * getAuditMessage. An empty id list yields an empty result.
	 */
	private List<AuditData> getAuditDataList(Config config, List<String> userIds) throws Exception{
        List<AuditData> auidtDataList = new ArrayList<AuditData>();
        for(String usersId: userIds){
            AuditData auditData = new AuditData(AuditSubtype.CLIENT.getLogicalValue(), AuditUtils.SAVE_OPERTATION);
            auditData.setAuditMessage(getAuditMessage(config, usersId));
            auidtDataList.add(auditData);
        }
        return auidtDataList;
	}
	
	/**
	 * Returns the text after the last slash, for example "/Users/u1" gives "u1". A string without
	 * a slash is returned unchanged.
	 */
	public String getUserName(String id){
		if(!id.contains("/")) return id;
		return id.substring(id.lastIndexOf("/")+1);
	}
	
	/**
	 * Collects the ids of users whose own user config sets a root property. When the path is a
	 * global instance, it also adds the members of each group config that sets one. Configs are
	 * read from the collection by description path, falling back to the config manager.
	 */
	private Set<String> getOverridenUserConfigIds(ConfigPath configPath){
        Set<Config> configs = null;
        Set<String> userIds = new HashSet<String>();
        try{
            configs = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigKey(configPath.getConfigDescriptionPath());
            if(CollectionUtils.isEmpty(configs)){
                configs =  ConfigManagerFactory.getInstance().getConfigManager().loadConfigs(configPath.getConfigDescriptionPath());
            }
       }catch(Exception e){
           // On failure the empty set is returned, so no user is excluded from the audit.
           Log.error("ClientRootPropertyAuditTrailLogger", "getOverridenUserConfigs", "Uanble to fetch overriden user configs "+e);
           return userIds;
       }
       for(Config userConfig: configs){
           if(userConfig.isUserConfig() && userConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY)!=null){
               userIds.add(userConfig.getUserOrGroupName());
           }
           if(configPath.getInstanceName().contains("GLOBAL") && userConfig.isGroupConfig()&& userConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY)!= null){
              userIds.addAll(UserGroupAccessor.getInstance().getUsers(userConfig.getUserOrGroupName()));
           }
       }
       return userIds;
	}
	
	/**
	 * Removes from the given list the users returned by getOverridenUserConfigIds, changing the
	 * list in place and returning it.
	 */
	private List<String> getUserIdsModified(ConfigPath configPath, List<String> userIds){
		Set<String> overridenUserIds = getOverridenUserConfigIds(configPath);
		userIds.removeAll(overridenUserIds);
		//keep only the users that belong to the group of a group config.
		if(configPath.getInstanceName().contains("/Groups/")){
			// For a group path, only members of that group, whose name is taken from the last path
			// segment, are kept.
			List<String> groupUsers = UserGroupAccessor.getInstance().getUsers(getUserName(configPath.getInstanceName()));
			userIds.retainAll(groupUsers);
		}
		return userIds;
	}
	
	/**
	 * Returns the root child of the GLOBAL instance for the config's key, or null if loading
	 * fails.
	 */
	private Config getGlobalRootConfig(Config config){
        Config globalRootConfig = null;
        Config globalConfig = null;
       try{
            ConfigPath configPath = new ConfigPath(config.getKey(), "GLOBAL");
            globalConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(configPath);
            if(globalConfig == null){
                globalConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(configPath);
            }
            globalRootConfig = globalConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
        }catch(Exception e){
            Log.error("ClientRootPropertyAuditTrailLogger", "getGlobalRootConfig", "Uanble to fetch global root config "+e);
        }
        return globalRootConfig;
	}
	
    /**
     * Returns the last slash-separated segment, for example "/Groups/g1" gives "g1". A string such
     * as "/" splits into no segments and yields null.
     */
    private static String getUserOrGroupName(String configId) {
    	String usrOrGrpName = null;
    	String[] ids = configId.split("/");
    	if(ids.length == 0) return usrOrGrpName;
    	return ids[ids.length-1];
	}

	/**
	 * All users except the four fixed account ids removed below.
	 */
	private List<String> getUsers() {
		List<String> userIds = new ArrayList<String>();
        userIds.addAll(UserGroupAccessor.getInstance().getUsers());
        userIds.remove("server");
        userIds.remove("server0");
        userIds.remove("server1");
        userIds.remove("aldavio");
		return userIds;
	}
	
	/**
	 * Reads the Groups child of the user's config at /Users. Its value must be a List, otherwise
	 * null is returned. With returnAll true, all groups are returned in list order.
	 */
	private Set<String> getGroup(String user, boolean returnAll) throws Exception {
        Set<String> grps = new LinkedHashSet<String>();
        ConfigPath path = new ConfigPath("/Users", user);
        Config userConfig = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);
        if(userConfig == null){
            userConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
        }
        Config child = userConfig.getChild("Groups");
        if(child == null) return null;
        Object value = child.getValue();
        if(!(value instanceof List)) return null;
	    List<String> groups = (List<String>)value;
	    grps.addAll(groups);
	    if(returnAll) return grps;
		Set<String> firstGrp = new HashSet<String>();
	    firstGrp.add(groups.iterator().next());
        return firstGrp;
    }
	
	
	/**
	 * The one-argument form passes a null user id and is used for user configs, where getGroup
	 * reads the user from the config itself.
	 */
	private Config getOldConfig(Config newConfig) throws Exception{
		return getOldConfig(null, newConfig);
	}
	
	/**
	 * Finds the root property a user inherits from a group. It walks the user's groups in order,
	 * skipping the group being saved, and returns the root child of the first group config that
	 * has one. It returns null when none has one or the user has no groups.
	 */
	private Config getOldConfig(String userId, Config newConfig) throws Exception{
		Config config = null;
		Set<String> groups = null;
		if(newConfig.isGroupConfig()) 
			groups  = getGroup(userId, true);
		else
			groups = getGroup(newConfig.getUserOrGroupName(), true);
		if(groups == null) return config;
		for(String group: groups){
			if(newConfig.isGroupConfig()){
				String grpName = newConfig.getUserOrGroupName();
				if(grpName.equals(group)) continue;
			}
			ConfigPath path = new ConfigPath("/Properties/Client", "/Groups/"+group);
            Config groupConfig = null;
			try{ 
		        // Exceptions are swallowed, so a group whose config cannot be loaded is treated as
		        // having no root property.
		        groupConfig = ConfigCollectionManager.getInstance().getConfigCollection().loadConfig(path);
		        if(groupConfig == null){
		        	groupConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
		        }
			}catch(Exception e){
				
			}
	        if(groupConfig != null && groupConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY) != null){
	        	config = groupConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
	        	break;
	        }
		}
        return config;
	}
	
	/**
	 * The new value is the saved config's root child, else a root inherited from a group, else the
	 * global root. The prior value is the cached old root, else the group root, else the global
	 * root. For a global config, the global fallback is the saved root itself.
	 */
	private String getAuditMessage(Config newConfig, String userId) throws Exception{
		Config rootConfig = newConfig.getChild(AuditUtils.CLIENT_ROOT_PROPERTY);
		Config globalConfig = newConfig.isGlobal() ? rootConfig : getGlobalRootConfig(newConfig);
		Config oldConfig = UserToRootConfigCache.get(newConfig.getId());
		if(rootConfig == null){
			Config loadedRootConfig = null;
			if(newConfig.isUserConfig()){
		        loadedRootConfig = getOldConfig(newConfig);
			}else if(newConfig.isGroupConfig()){
		        loadedRootConfig = getOldConfig(userId, newConfig);
			}
			if(loadedRootConfig != null){
				rootConfig = loadedRootConfig;
			}
		}
		if(oldConfig == null){
			Config loadedOldConfig = null;
			if(newConfig.isUserConfig()){
		        loadedOldConfig = getOldConfig(newConfig);
			}else if(newConfig.isGroupConfig()){
				loadedOldConfig = getOldConfig(userId, newConfig);
			}
			if(loadedOldConfig != null){
				oldConfig = loadedOldConfig;
			}
		}
		StringBuffer message = new StringBuffer();
        message.append("New Value == ");
        // For example, a group config without a root child for a user whose other group sets "/x"
        // reports "/x" as the new value.
        message.append(getMessage(userId, rootConfig == null? globalConfig : rootConfig));
        message.append("||");
        message.append("Prior Value == ");
        message.append(getMessage(userId, oldConfig == null? globalConfig : oldConfig));
        return message.toString();
	}
	
	/**
	 * Produces "Name=<name>, Path=<value>". A null config gives "Path=null".
	 */
	private String getMessage(String name, Config config){
		StringBuffer message = new StringBuffer();
        message.append("Name=");
        message.append(name);
        message.append(", ");
        message.append("Path=");
        message.append(config == null ? null : config.getValue());
        return message.toString();
	}
    
    /**
     * Same layout as getAuditMessage, with the name reduced to its last path segment by
     * getUserName.
     */
    private String getDeletionAuditMessage(String instanceName, Config newRoot, Config oldRoot){
        StringBuffer message = new StringBuffer();
        message.append("New Value == ");
        message.append(getMessage(getUserName(instanceName), newRoot));
        message.append("||");
        message.append("Prior Value == ");
        message.append(getMessage(getUserName(instanceName), oldRoot));
        return message.toString();
    }
    
    /**
     * Builds only the prior-value half, starting with "||", from the root cached under the given
     * instance name.
     */
    private String getOldValueMessage(String instanceName){
        StringBuffer message = new StringBuffer();
        Config oldRootConfig = UserToRootConfigCache.get(instanceName);
        message.append("||");
        message.append("Prior Value == ");
        message.append(getMessage(getUserName(instanceName), oldRootConfig));
        return message.toString();
    }
}
