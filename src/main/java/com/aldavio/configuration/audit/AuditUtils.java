/*
 * Classifies a reflectively invoked method as a save, copy, delete, assign, unassign or rename
 * action by its name alone, and lists in NodesToAudit the config description paths that
 * AuditLogger audits. AuditLogger checks these predicates before handing matching configs to a
 * per-node logger.
 */
package com.aldavio.configuration.audit;

import java.lang.reflect.Method;

/**
 * This has the set of utilities function for Audit.  
 */
public class AuditUtils {
	
	public static String DUPLICATE_OPERATION = "duplicate";
	public static String SAVE_OPERTATION = "save";
	public static String DELETE_OPERTATION = "delete";
	public static String ASSIGN_OPERTATION = "assign";
	public static String UNASSIGN_OPERTATION = "unassign";
	public static String RENAME_OPERTATION = "rename";

	//List of audit configurations
	public enum NodesToAudit {

		Destination("/Destination"),
		Client("/Properties/Client"),		
		DataFiltering("/Global Filter/Groups"),
		Groups("/Users");
		private String key;

		NodesToAudit(String key) {this.key = key;}
		public String getKey() { return key; }  

	}
	
	public static String CLIENT_ROOT_PROPERTY = "Root";
	/**
	 * Only the method name is compared, so every overload of saveConfig counts, whatever its
	 * parameter types.
	 */
	public static boolean isSaveAction(Method method) {
		if("saveConfig".equals(method.getName())) return true;
		return false;
	}
	
	public static boolean isCopyAction(Method method) {
		if("copyConfig".equals(method.getName())) return true;
		return false;
	}
	
	public static boolean isDeleteAction(Method method) {
		if("deleteConfig".equals(method.getName())) return true;
		return false;
	}
	
	public static boolean isAssignAction(Method method) {
		// Both singular and plural forms count as an assign action.
		if("assignConfig".equals(method.getName()) || "assignConfigs".equals(method.getName()) ) return true;
		return false;
	}
	
	public static boolean isUnAssignAction(Method method) {
		if("unassignConfig".equals(method.getName()) || "unassignConfigs".equals(method.getName())) return true;
		return false;
	}
	
	public static boolean isRenameAction(Method method) {
		if("renameConfig".equals(method.getName())) return true;
		return false;
	}
	
	public static final String NEW_PRIOR_VALUE_DELIMETER = "||";
	
	/**
	 * Holds the same path as the DataFiltering key.
	 */
	public static String FILTER_CONFIGURATION_KEY = "/Global Filter/Groups";
	

}
