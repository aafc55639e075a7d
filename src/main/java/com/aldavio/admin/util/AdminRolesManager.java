/*
 * Keeps the "/Administration/Admin Roles" configuration nodes in step with a list of role names
 * and with operations declared on admin service interfaces. updateAdminRolesConfig builds one
 * config per role, with an "Allowed Operations" child seeded from the restrictor's
 * role-to-operation map and given per-role permissions. It then compares that set with the stored
 * configs, deletes stored nodes no longer built and saves built nodes not yet stored.
 * updateNewAdminOperations walks ConfigConstants.NEW_ADMIN_OPERATIONS, and for each operation not
 * yet marked migrated, finds the annotated admin method of that name by reflection, appends it to
 * the allowed operations of each role the method lists, and saves those configs and the migration
 * status. Failing config manager calls are logged rather than thrown.
 */
package com.aldavio.admin.util;

import com.indigo.utils.Log;
import com.aldavio.admin.annotaions.AdminOperationName;
import com.aldavio.admin.annotaions.RolesAllowed;
import com.aldavio.admin.commons.AdminOperationsRoleBasedRestrictor;
import com.aldavio.admin.commons.AdminServiceFactory;
import com.aldavio.admin.listeners.AdminRolesConfigListener;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.migration.ConfigMigrationManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.utils.role.Role;
import com.aldavio.utils.role.RolesManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AdminRolesManager{

	private static final String CLASS_NAME=AdminRolesManager.class.getName(); 

	/**
	 * The list is changed in place: the trader role's name is removed from the caller's own list,
	 * so the argument must be mutable and non-null.
	 */
	public static void updateAdminRolesConfig(List<String> rolesNames) {
		Log.notice(CLASS_NAME, "updateAdminRolesConfig ", "Saving modification's(Addition/Deletion) done  for  Admin Roles: "+rolesNames.toString());
		//Exclude Trader from admin roles
		rolesNames.remove(RolesManager.DefaultRoles.TRADER_ROLE.getName());
		//get the existing roles
		Set<Config> exsitingAdminRoles=getExistingAdminRoles();
		
		// Only logs; with no stored roles every built config counts as new below and is saved.
		if(CollectionUtils.isEmpty(exsitingAdminRoles)){
			Log.notice(CLASS_NAME, "updateAdminRolesConfig", "No existing Admin Roles Found.Default Admin Roles would be seeded.");
		}
		//get default roles
		List<String> deafultRoleNames=RolesManager.getDefaultRoleNames();
		//Build the admin role configs for the latest roles.
		Set<Config> updatedAdminRoles=new HashSet<>();
		// Each role becomes a node keyed by the admin roles path with the role name as id.
		for (String s : rolesNames) {
			Config config=new Config();
			config.setKey("/Administration/Admin Roles");
			config.setId(s);
			Config childConfig=new Config();
			childConfig.setKey("Allowed Operations");
			// setDefaultValue always assigns a list, empty when the restrictor map has no entry
			// for the role, before permissions are attached to the same child.
			setDefaultValue(s,childConfig);
			// A case-insensitive match on SUPER ADMIN selects the permission set where only SUPER
			// ADMIN may modify; every other role goes through the per-role edit check.
			if(s.equalsIgnoreCase("SUPER ADMIN")){
				 setSuperAdminRolesPermissions(childConfig);
			}else{
				 setAdminRolesPermissions(childConfig);
			}
			//Create node for default Roles only if their value is not null
			if(!deafultRoleNames.contains(s) || childConfig.getValue()!= null){
				config.addChild(childConfig);
				updatedAdminRoles.add(config);
			}
			
		}
		//Get the Role detlta
		Set<Config> newAdminRole=new HashSet<>(updatedAdminRoles);
		newAdminRole.removeAll(exsitingAdminRoles);
		Set<Config> deletedAdminRoles=new HashSet<>(exsitingAdminRoles);
		deletedAdminRoles.removeAll(updatedAdminRoles);
		// Deletion and saving sit in separate try blocks, so a failed delete still lets new roles
		// be saved.
		try {
			Set<ConfigPath> tobeDeletedConfigPath=new HashSet<>();
			for (Config c : deletedAdminRoles) {
				// Deletion is by path plus role id, so only the stored config's id matters here.
				tobeDeletedConfigPath.add(new ConfigPath("/Administration/Admin Roles",c.getId()));
			}
			// The call is made even when nothing is to be deleted; only the log below depends on
			// the set being non-empty.
			ConfigManagerFactory.getInstance().getConfigManager().deleteConfig(tobeDeletedConfigPath);
			if(tobeDeletedConfigPath!=null && !tobeDeletedConfigPath.isEmpty()){
				Log.notice(CLASS_NAME, "updateAdminRolesConfig","Deleted Admin Roles"+ deletedAdminRoles.toString());
			}
		} catch (Exception ex) {
			Log.error(CLASS_NAME, "updateAdminRolesConfig","Exception while Delteing Admin Roles  "+ deletedAdminRoles.toString(), ex);
		}
		
		
		try {
			// Skips the save call when every built role already exists.
			if(!newAdminRole.isEmpty()){
				ConfigManagerFactory.getInstance().getConfigManager().saveConfig(newAdminRole);
				Log.notice(CLASS_NAME, "updateAdminRolesConfig","Added new Roles"+ newAdminRole.toString());
			}
		} catch (Exception ex) {
			Log.error(CLASS_NAME, "updateAdminRolesConfig","Exception while Crreationg Admin Roles Instance for the newly added Role"+ newAdminRole.toString(), ex);
		}
	}
	
	/**
	 * Migration status is read per operation name and only set after a successful save, so each
	 * operation is added at most once across runs while failed runs are retried on the next call.
	 */
	public static void updateNewAdminOperations() {
		List<Method> amdinMethods = getAdminServiceMethods();
		for (ConfigConstants.NEW_ADMIN_OPERATIONS newOps : ConfigConstants.NEW_ADMIN_OPERATIONS.values()) {
			String newOperationName = newOps.getOpName();
			boolean isMigrationSuccessful = ConfigMigrationManager.getInstance().isMigrationSuccessful(newOperationName);
			// it means that this migration was not done at all. do the migration.
			if(!isMigrationSuccessful) {
				Set<Config> configsToBeUpdated = new HashSet<>();
				// Every public method of every admin interface is checked; only methods carrying
				// both annotations can supply an operation.
				for (Method adminMethod : amdinMethods) {
					if(adminMethod.isAnnotationPresent(AdminOperationName.class) && adminMethod.isAnnotationPresent(RolesAllowed.class)) {
						AdminOperationName adminAnnotationOp = adminMethod.getAnnotation(AdminOperationName.class);
						// skip operations other than the one being migrated
						if(!StringUtils.equals(newOperationName, adminAnnotationOp.name())) {
							continue;
						}
						
						Log.notice(CLASS_NAME, "updateNewAdminOperations", "Found a new Admin Operation in the system : " + adminAnnotationOp.name());
						
						RolesAllowed rolesAllowed = adminMethod.getAnnotation(RolesAllowed.class);
						// Role names in the annotation are used directly as config ids under the
						// admin roles path.
						String[] roles = rolesAllowed.value();
						for (String role : roles) {
							Config adminRoleConfig = null;
							try {
								adminRoleConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(new ConfigPath("/Administration/Admin Roles", role));
							}catch(Exception e) {
								// A role whose config cannot be loaded is logged and skipped,
								// leaving its operations unchanged.
								Log.notice(CLASS_NAME, "updateNewAdminOperations","Exception while trying to fetch admin roles config: " + role + ", reason : " + e.getMessage());
							}
							
							if(adminRoleConfig != null) {
								Log.notice(CLASS_NAME, "updateNewAdminOperations","Updating Admin Operation: " + adminAnnotationOp.name() + " as default value for admin role: " + role);
								List<String> allowedOperations = new ArrayList<>();
								// A missing child is created and attached to the role config so
								// the new value is saved with it.
								Config childConfig = adminRoleConfig.getChild("Allowed Operations");
								Object childConfigVal = null;
								if(childConfig != null) {
									childConfigVal = childConfig.getValue();
								} else {
									childConfig = new Config();
									childConfig.setKey("Allowed Operations");
									adminRoleConfig.addChild(childConfig);
								}
								if(childConfigVal != null) {
									// The stored value is cast to a list of strings; it is copied
									// so the loaded value is not appended to directly.
									allowedOperations.addAll((List<String>) childConfigVal);
								}
								
								// Prevents duplicates; the role config is still added to the save
								// set even when it already held the operation.
								if(!allowedOperations.contains(adminAnnotationOp.name())) {
									allowedOperations.add(adminAnnotationOp.name());
									childConfig.setValue(allowedOperations);
								}
								// The set is created once per operation, so it accumulates roles
								// from every method with that operation name.
								configsToBeUpdated.add(adminRoleConfig);
							}
						}
						
						// Saving and marking the migration done only happen when at least one role
						// config was loaded; otherwise the operation stays unmigrated.
						if(!configsToBeUpdated.isEmpty()) {
							saveNewAdminOperationsStatusMap(adminAnnotationOp.name(), configsToBeUpdated);
						}
					}
				}
			}
		}
	}
	
	/**
	 * When loading throws, the empty set created first is returned, so the caller treats every
	 * built role as new.
	 */
	private static Set<Config> getExistingAdminRoles(){
		Set<Config> exsitingAdminRoles=new HashSet<>();
		
		try {
			exsitingAdminRoles=ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Administration/Admin Roles");
			Log.notice(AdminRolesConfigListener.class.getName(), "updateAdminRolesConfig","Existing Admin role:"+exsitingAdminRoles.toString() );
		} catch (Exception ex) {
			Log.error(CLASS_NAME, "updateAdminRolesConfig","Exception while Retrieving existing Admin Configs, Reason : "+ ex.getMessage(), ex);
		}
		
		return exsitingAdminRoles;
	}
	
	/**
	 * Copies the restrictor's operation set into a new list so the stored value does not share it.
	 */
	private static void setDefaultValue(String roleName,Config childConfig) {
		Map<String,Set<String>> defaultRolesToOpName=AdminOperationsRoleBasedRestrictor.getInstance().getRoleToOpMap();
		Set<String> opSet=defaultRolesToOpName.get(roleName);
		if(opSet!=null){
			childConfig.setValue(new ArrayList<String>(opSet));
		}else{
			childConfig.setValue(new ArrayList<String>());
		}
		
	}
	
	/**
	 * SUPER ADMIN gets MODIFY and every other known role gets READ on the allowed operations
	 * child.
	 */
	private static void setSuperAdminRolesPermissions(Config config) {
		Permissions permissions = new Permissions();

		Map<String, Set<Permissions.PERMISSION>> rolesPermissions = new HashMap<String, Set<Permissions.PERMISSION>>(); 
		// The removal acts on a copy, not on the list RolesManager returned.
		List<Role> roles = new ArrayList<>(RolesManager.getInstance().getRoles());
		roles.remove(new Role("SUPER ADMIN"));
		Set<Permissions.PERMISSION> permissionSet = new HashSet<Permissions.PERMISSION>();
		permissionSet.add(Permissions.PERMISSION.MODIFY);
		rolesPermissions.put("SUPER ADMIN", permissionSet);
		for (Role r : roles) {
			permissionSet = new HashSet<Permissions.PERMISSION>();
			permissionSet.add(Permissions.PERMISSION.READ);
			rolesPermissions.put(r.getName(), permissionSet);
		}
		
		permissions.setRolesPermissions(rolesPermissions);
		config.setPermissions(permissions);
	}
	
	/**
	 * Each known role gets exactly one permission: MODIFY when ConfigHelper allows it to edit
	 * admin operations, READ otherwise.
	 */
	private static void setAdminRolesPermissions(Config config) {
		Permissions permissions = new Permissions();

		Map<String, Set<Permissions.PERMISSION>> rolesPermissions = new HashMap<String, Set<Permissions.PERMISSION>>(); 
		List<Role> roles =RolesManager.getInstance().getRoles();

		for (Role r : roles) {
			Set<Permissions.PERMISSION> permissionSet = new HashSet<Permissions.PERMISSION>();

			if (ConfigHelper.allowedAdminOperationsEdit(r.getName())) {
				permissionSet.add(Permissions.PERMISSION.MODIFY);
			} else {
				permissionSet.add(Permissions.PERMISSION.READ);
			}
			rolesPermissions.put(r.getName(), permissionSet);
		}
		
		permissions.setRolesPermissions(rolesPermissions);
		config.setPermissions(permissions);
	}
	
	/**
	 * Configs are saved before the migration status; if the config save throws, the status is
	 * never written and the operation is retried on the next run.
	 */
	private static void saveNewAdminOperationsStatusMap(String operation, Set<Config> configsToBeUpdated) {
		try {
			Log.notice(CLASS_NAME, "saveNewAdminOperationsStatusMap","Trying to save configs " + configsToBeUpdated + "updated with new allowed operation " + operation);
			ConfigManagerFactory.getInstance().getConfigManager().saveConfig(configsToBeUpdated);
			Log.notice(CLASS_NAME, "saveNewAdminOperationsStatusMap","Saved configs " + configsToBeUpdated + "successfully");
			Log.notice(CLASS_NAME, "saveNewAdminOperationsStatusMap","Trying to save migration map with new allowed operation " + operation);
			ConfigMigrationManager.getInstance().saveMigrationStatus(operation, true);
			Log.notice(CLASS_NAME, "saveNewAdminOperationsStatusMap","Saved migration Map successfully with the new admin operation status");
		}catch(Exception e) {
			// Only the exception message is logged here, without the stack trace.
			Log.error(CLASS_NAME, "saveNewAdminOperationsStatusMap","Exception while trying to save new operations status, reason : " + e.getMessage());
		}
	}
	
	/**
	 * retrieving the admin service interfaces from the admin service factory
	 * @return the admin service interfaces, or null on failure
	 */
	public static Set<Class<?>> getAdminInterfaces() {
		// Returns null, not an empty set, when either factory call throws, so callers must handle
		// null.
		Set<Class<?>> adminServiceInterfaces=new HashSet<Class<?>>();
		try {
			adminServiceInterfaces.addAll(AdminServiceFactory.getInstance().getAdminServiceInterfaces());
		}catch(Exception e1) {
			Log.error(AdminOperationsRoleBasedRestrictor.class.getName(), "getAdminInterfaces","Exception while Getting AdminServiceInterafces");
			return null;
		}
		// An empty first result makes getAdminService populate the factory before the interfaces
		// are read again.
		if(adminServiceInterfaces.isEmpty()){
			try {
				AdminServiceFactory.getInstance().getAdminService(); //Retrives all Admin Service Class from the package using reflection in method getAdminServiceInterfaces
				adminServiceInterfaces.addAll(AdminServiceFactory.getInstance().getAdminServiceInterfaces());
			
			} catch (Exception e) {
				Log.error(AdminOperationsRoleBasedRestrictor.class.getName(), "getAdminInterfaces","Exception while Populating operations Map.");
				return null;
			}
		}
		
		return adminServiceInterfaces;
	}
	
	/**
	 * Flattens the public methods of each interface, inherited ones included, and returns an empty
	 * list when getAdminInterfaces yields null or nothing.
	 */
	private static List<Method> getAdminServiceMethods(){
		Set<Class<?>> adminServiceInterfaces = getAdminInterfaces();
		List<Method> amdinMethods = new ArrayList<Method>();
		if(CollectionUtils.isNotEmpty(adminServiceInterfaces)) {
			for (Class<?> c : adminServiceInterfaces) {
				amdinMethods.addAll(Arrays.asList(c.getMethods()));
			}
		}
		return amdinMethods;
	}
}
