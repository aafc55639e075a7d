package com.aldavio.configuration.audit;

import com.indigo.utils.Log;
import com.aldavio.admin.data.AuditData;
import com.aldavio.audittrail.AuditTrailLogger;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.audittrail.data.AuditType;
import com.aldavio.audittrail.data.SubSystem;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.audit.AuditUtils.NodesToAudit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Audits config changes. This works with the 
 * IConfigNodeAudit implementors present in config management system 
 * and passes the audit information they provide to the audit trail.
 */
public class AuditLogger {
	
	/**
	 * Checks if the invoked method touches configs which need to be audited.
	 *
	 * @param method the method
	 * @param args the args
	 * @return true, if configs are audited.
	 * @throws Exception the exception
	 */
	public boolean isAuditRequired(Method method, Object[] args) throws Exception {
		// Actions are told apart only by the invoked method's name. A method matching none of them
		// is never audited.
		if(AuditUtils.isSaveAction(method)) {			
			Map<String,Set<Config>> cdToConfigsMap = getCdToConfigsMap(method, args);
			
			boolean isAuditRequired = false;
			// Every config description with a logger is consulted. Audit is required if any one of
			// them asks for it.
			for(Entry<String, Set<Config>> entry : cdToConfigsMap.entrySet()) {
				IConfigNodeAudit logger = getConfigLogger(entry.getKey());
				// The logger receives a single argument: the set of configs grouped under its
				// description key.
				if(logger != null && logger.isAuditRequired(method, new Object[]{entry.getValue()})) {
					isAuditRequired = true;
				}
			}			
			return isAuditRequired;
		}
		else if(AuditUtils.isDeleteAction(method) || AuditUtils.isAssignAction(method) || AuditUtils.isUnAssignAction(method) ){
			Map<String,Set<ConfigPath>> cdToConfigsMap = getcdToConfigsPathMap(method, args);
			boolean isAuditRequired = false;
			for(Entry<String, Set<ConfigPath>> entry : cdToConfigsMap.entrySet()) {
				IConfigNodeAudit logger = getConfigLogger(entry.getKey());
				if(logger != null && logger.isAuditRequired(method, new Object[]{entry.getValue()})) {
					isAuditRequired = true;
				}
			}			
			return isAuditRequired;
		}else if(AuditUtils.isRenameAction(method) || AuditUtils.isCopyAction(method)){
			// For rename and copy the first argument is the ConfigPath. The logger gets the
			// original argument array unchanged.
			ConfigPath path = (ConfigPath)args[0];
			// Every key that passes this check has a logger in getConfigLogger, so the logger here
			// is not null.
			if(isNodeRequiredToBeAudited(path.getConfigDescriptionPath())){				
				IConfigNodeAudit logger = getConfigLogger(path.getConfigDescriptionPath());
				return  logger.isAuditRequired(method, args);				
			}
		}
		return false;
	}

	/**
	 * Logs the audit data of the invoked method to the audit trail.
	 *
	 * @param method the method
	 * @param args the args
	 * @param currentUser the current user
	 * @throws Exception the exception
	 */
	public  void auditData(Method method, Object[] args, String currentUser)  throws Exception{
		List<AuditData> auditDataList = new ArrayList<AuditData>();

		if(AuditUtils.isSaveAction(method)) {
			Map<String,Set<Config>> cdToConfigsMap = getCdToConfigsMap(method, args);
			
			for(Entry<String, Set<Config>> entry : cdToConfigsMap.entrySet()) {
				IConfigNodeAudit logger = getConfigLogger(entry.getKey());
				if(logger != null) {
					List<AuditData> groupData = logger.getAuditData(method, new Object[]{entry.getValue()});
					if(groupData != null) {
						auditDataList.addAll(groupData);
					}
				}
			}			
		} 
		if(AuditUtils.isDeleteAction(method) || AuditUtils.isAssignAction(method) || AuditUtils.isUnAssignAction(method)){
			Set<String> userIDs = new HashSet<String>();
			// The second argument may be a single user ID or a set of them. Any other form leaves
			// the set empty.
			if(args.length > 1){
				if(args[1] instanceof String)
					userIDs.add((String)args[1]);
				else if(args[1] instanceof Set)
					userIDs =(Set)args[1];
			}			
			Map<String,Set<ConfigPath>> cdToConfigsMap = getcdToConfigsPathMap(method, args);
			
			for(Entry<String, Set<ConfigPath>> entry : cdToConfigsMap.entrySet()) {
				IConfigNodeAudit logger = getConfigLogger(entry.getKey());
				if(logger != null) {
					// Here the logger gets two arguments: the grouped paths and the user IDs.
					List<AuditData> groupData = logger.getAuditData(method, new Object[]{entry.getValue(), userIDs});
					if(groupData != null) {
						auditDataList.addAll(groupData);
					}
				}
			}		
		} 
		if(AuditUtils.isRenameAction(method) || AuditUtils.isCopyAction(method)){
			ConfigPath path = (ConfigPath)args[0];
			if(isNodeRequiredToBeAudited(path.getConfigDescriptionPath())){				
				IConfigNodeAudit logger = getConfigLogger(path.getConfigDescriptionPath());
				auditDataList = logger.getAuditData(method, args);
			}
		}
		
		// Each entry is written separately. Entries without a known subtype or message are dropped
		// in auditOperations.
		for(AuditData auditData : auditDataList) {
				auditOperations(auditData, currentUser);
		}
	}
	
	/**
	 * Gets the configs to be saved.
	 *
	 * @param method the method
	 * @param args the args
	 * @return the configs to be saved
	 */
	private Set<Config> getConfigsToBeSaved(Method method, Object[] args) {
		Set<Config> configs = null;
		Class[] paramTypes = method.getParameterTypes();
		// A first parameter of type Config means the configs arrive as the arguments themselves.
		// Otherwise the first argument is taken as a set of configs.
		if(paramTypes[0].equals(Config.class)) {
			//Check the var args
			if(args.length == 1) {
				configs = new HashSet<Config>(Arrays.asList(new Config[]{(Config)args[0]}));
			} else {
				// With several arguments the whole argument array is read as the configs.
				configs = new HashSet<Config>(Arrays.asList(Arrays.copyOf(args, args.length, Config[].class)));
			}		
		} else if(args[0] instanceof Config[]) {
			configs = new HashSet<Config>(Arrays.asList((Config[])args[0]));
		} else {
			configs = (Set<Config>)args[0];
		}

		return configs;
	}
	
	/**
	 * This maps the configuration description to its config nodes. 
	 *
	 * @param method the method
	 * @param args the args
	 * @return the cd to configs map
	 */
	private Map<String,Set<Config>> getCdToConfigsMap(Method method, Object[] args) {

		// Configs whose key is not an audited node are left out, so the map may be empty. For
		// example, two configs keyed "/Destination" and one keyed "/Users" give two entries,
		// holding two configs and one config.
		Map<String,Set<Config>> cdToConfigsMap = new HashMap<String,Set<Config>>();
		
		Set<Config> configs= getConfigsToBeSaved(method, args);
		for(Config config : configs) {
			if(isNodeRequiredToBeAudited(config.getKey())) {
				Set<Config> configsForKey = cdToConfigsMap.get(config.getKey());
				if(configsForKey== null) {
					configsForKey= new HashSet<Config>();
					cdToConfigsMap.put(config.getKey(), configsForKey);
				}
				configsForKey.add(config);
			}
		}		
		return cdToConfigsMap;
	}
	
	private Map<String,Set<ConfigPath>> getcdToConfigsPathMap(Method method, Object[] args) {

		Map<String,Set<ConfigPath>> cdToConfigsMap = new HashMap<String,Set<ConfigPath>>();
		Set<ConfigPath> configPaths= new HashSet<ConfigPath>();
		// The first argument is either one ConfigPath or a set of them. Anything else yields an
		// empty map.
		if(args[0] instanceof ConfigPath){
			configPaths.add((ConfigPath)args[0]);
		}else if(args[0] instanceof Set){
			configPaths = (Set<ConfigPath>)args[0];
		}
		
		for(ConfigPath path : configPaths) {
			if(isNodeRequiredToBeAudited(path.getConfigDescriptionPath())) {
				Set<ConfigPath> configsForKey = cdToConfigsMap.get(path.getConfigDescriptionPath());
				if(configsForKey== null) {
					configsForKey= new HashSet<ConfigPath>();
					cdToConfigsMap.put(path.getConfigDescriptionPath(), configsForKey);
				}
				configsForKey.add(path);
			}
		}
		return cdToConfigsMap;
	}


	
	/**
	 * Checks if the key is in the list of configurations which are logged. 
	 *
	 * @param cdKey the configuration description key
	 * @return true, if logging needed
	 */
	private boolean isNodeRequiredToBeAudited(String cdKey) {
		NodesToAudit nodesToAudit[] = AuditUtils.NodesToAudit.values();
		for(NodesToAudit node : nodesToAudit) {
			// Matching is exact and case-sensitive, and a null key matches nothing.
			if(node.getKey().equals(cdKey)) {
				return true;
			}
		}
		return false;	
	}
	
	
	/**
	 * Returns the logger instance for that keyname. 
	 *
	 * @param cdKey the hard coded key name
	 * @return the config logger
	 */	
	private IConfigNodeAudit getConfigLogger(String cdKey){
		
		// Keys without a logger return null. Callers that skip the null check rely on
		// isNodeRequiredToBeAudited having passed first.
		if(NodesToAudit.Destination.getKey().equals(cdKey)) {
			return DestinationAuditTrailLogger.getInstance();
		}
		if(NodesToAudit.DataFiltering.getKey().equals(cdKey)) {
			return DataFilteringAuditTrailLogger.getInstance();
		}
		if(NodesToAudit.Client.getKey().equals(cdKey)) {
			return ClientRootPropertyAuditTrailLogger.getInstance();
		}
		if(NodesToAudit.Groups.getKey().equals(cdKey)) {
			return UserGroupAuditTrailLogger.getInstance();
		}		
		return null;
	}	

	
	/**
	 * Logs a single audit entry to the audit trail (Duplicate User,assign User,delete User etc..). 
	 *
	 * @param auditData the audit data
	 * @param currentUser the current user
	 */
	private static void auditOperations(AuditData auditData, String currentUser) {
		String subtype = null;
		String auditMessage = null;
		if(auditData != null) {
			subtype = auditData.getAuditSubtype();
			auditMessage = auditData.getAuditMessage();
		}
		
		// Nothing is logged when the data, its subtype, its message or the current user is
		// missing.
		AuditSubtype auditSubtype = getAuditSubtype(subtype);
		if(auditSubtype != null &&  auditMessage != null && currentUser != null) {
			Log.notice("AuditListener", "auditOperations","Auditing of data started...");					
			// The message is passed both as the text and as its only parameter.
			AuditTrailLogger.log(currentUser,AuditType.USER,auditSubtype,SubSystem.CONFIG_MGMT,null,null,auditMessage, new Object[]{auditMessage});		
		}
	}
	

	private static AuditSubtype getAuditSubtype(String auditSbtype) {
		if(auditSbtype == null)  return null;
		AuditSubtype subtype = null;
		// Comparison ignores case, and a later match overwrites an earlier one. An unknown value
		// returns null.
		if(auditSbtype.equalsIgnoreCase(AuditSubtype.DEST_SETUP.getLogicalValue()))subtype = AuditSubtype.DEST_SETUP;
		if(auditSbtype.equalsIgnoreCase(AuditSubtype.CLIENT.getLogicalValue())) subtype = AuditSubtype.CLIENT;
		if(auditSbtype.equalsIgnoreCase(AuditSubtype.GROUPS.getLogicalValue())) subtype = AuditSubtype.GROUPS;
		if(auditSbtype.equalsIgnoreCase(AuditSubtype.DATA_FILTERING.getLogicalValue())) subtype = AuditSubtype.DATA_FILTERING;

		return subtype;
		
	}
}
