/*
 * Decides whether the session user may run an admin service method, using maps built when the
 * single lazily created instance is constructed. Configured role permissions come from the
 * /Administration/Admin Roles config node into roleToOperationsMap, and a config listener is
 * registered on that node. Annotation-derived defaults come from @AdminOperationName and
 * @RolesAllowed on the admin interfaces into methodToOpName and defaultRoleToDefaultOperationsMap.
 * operationAllowed maps a method's generic signature to its operation name and checks it against
 * the union of the user's roles' configured operations.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.aldavio.admin.annotaions.AdminOperationName;
import com.aldavio.admin.annotaions.RolesAllowed;
import com.aldavio.admin.listeners.AdminRolesConfigListener;
import com.aldavio.admin.services.IEnvironMentService;
import com.aldavio.admin.services.IWebFileSystemService;
import com.aldavio.admin.util.AdminRolesManager;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigManagerProcess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class AdminOperationsRoleBasedRestrictor {

	private Map<String, String> methodToOpName = new HashMap<String, String>();
	private Map<String, Set<String>> defaultRoleToDefaultOperationsMap = new HashMap<String, Set<String>>();
	/**
	 * Role id from config to its allowed operation names; the only permission source
	 * operationAllowed consults.
	 */
	private Map<String, Set<String>> roleToOperationsMap = new HashMap<String, Set<String>>();
	private AdminRolesConfigListener listener = new AdminRolesConfigListener();
	/**
	 * Volatile so the unsynchronized first check in getInstance sees a fully constructed object.
	 */
	private static volatile AdminOperationsRoleBasedRestrictor instance = null;

	/**
	 * Load and registration failures are only logged, so construction still succeeds, possibly
	 * with an empty role map that allows nothing.
	 */
	private AdminOperationsRoleBasedRestrictor() {

		initializeRolesToOperationsMap();
		populateOperationMap();
		addConfigListener();
	}

	/**
	 * Double-checked locking: the second check inside the lock stops two threads that both saw
	 * null from each constructing an instance.
	 */
	public static AdminOperationsRoleBasedRestrictor getInstance() {

		if (instance == null) {
			synchronized (AdminOperationsRoleBasedRestrictor.class) {
				if (instance == null) {
					instance = new AdminOperationsRoleBasedRestrictor();
				}
			}
		}
		return instance;
	}

	/**
	 * Each child of the Admin Roles node becomes an entry keyed by its id; a role with no Allowed
	 * Operations child or a null value still gets an empty set. An exception stops the loop,
	 * keeping the roles read so far.
	 */
	private void initializeRolesToOperationsMap() {

		Set<Config> adminRoleConfigs = null;
		try {
			adminRoleConfigs = ConfigManagerFactory.getInstance().getConfigManager()
					.loadConfigs("/Administration/Admin Roles");
			List<String> values;
			String roleName = null;
			Set<String> allowedOperations = null;
			for (Config adminRoleConfig : adminRoleConfigs) {
				roleName = adminRoleConfig.getId();
				allowedOperations = new HashSet<String>();
				Config allowedOpsConfig = adminRoleConfig.getChild("Allowed Operations");
				if (allowedOpsConfig != null) {
					// Unchecked cast: a value of another type throws ClassCastException, caught
					// below.
					values = (List<String>) allowedOpsConfig.getValue();
					if (values != null) {
						allowedOperations.addAll(values);
					}
				}
				roleToOperationsMap.put(roleName, allowedOperations);
			}
		} catch (Exception e) {
			Log.notice(AdminOperationsRoleBasedRestrictor.class.getName(), "initializeRolesTooperationsMap",
					"Exception while trying to fetch admin roles: " + e);
		}
	}

	/**
	 * Clears both role maps and unregisters the listener; unlike addConfigListener, a failure here
	 * reaches the caller. methodToOpName is left as it is.
	 */
	public void close() throws Exception {

		Log.notice(this.getClass().getName(), "close", "Attempting to close AdminOperationsRoleBasedRestrictor");
		if (this.defaultRoleToDefaultOperationsMap != null) {
			this.defaultRoleToDefaultOperationsMap.clear();
		}

		if (this.roleToOperationsMap != null) {
			this.roleToOperationsMap.clear();
		}

		ConfigManagerFactory.getInstance().getConfigManager()
				.removeConfigListener("/Administration/Admin Roles", listener);
	}

	private void addConfigListener() {

		try {
			ConfigManagerFactory.getInstance().getConfigManager()
					.addConfigListener("/Administration/Admin Roles", listener);
		} catch (Exception e) {
			Log.notice("AdminOperationsRoleBasedRestrictor", "addConfigListener",
					"Exception while trying to regsiter config listener" + e);
		}
	}

	/**
	 * Read-only view backed by the live map, so later updates show through it.
	 */
	public Map<String, Set<String>> getRoleToOperationsMap() {

		return Collections.unmodifiableMap(roleToOperationsMap);
	}

	public void updateRoleToOperationsMap(String roleName, Set<String> allowedOperations) {

		roleToOperationsMap.put(roleName, allowedOperations);
	}

	/**
	 * Replaces the map reference itself, so later checks use the caller's map rather than a copy.
	 */
	public void setRoleToOperationsMap(final Map<String, Set<String>> roleToOperationsMap) {

		this.roleToOperationsMap = roleToOperationsMap;
	}

	/**
	 * Rescans the annotations when the map is empty, such as when no admin interfaces were found
	 * at construction.
	 */
	public Map<String, String> getAdminOperationsMap() {

		if (methodToOpName.isEmpty()) {
			populateOperationMap();
		}
		return methodToOpName;
	}

	/**
	 * Rescans only when the defaults map is empty and methodToOpName is too; the copy is shallow,
	 * so the role sets are shared with this object.
	 */
	public Map<String, Set<String>> getRoleToOpMap() {

		if (defaultRoleToDefaultOperationsMap.isEmpty()) {
			getAdminOperationsMap();
		}
		return new HashMap<String, Set<String>>(defaultRoleToDefaultOperationsMap);
	}

	private void populateOperationMap() {

		Set<Class<?>> adminServiceInterfaces = AdminRolesManager.getAdminInterfaces();
		if (CollectionUtils.isNotEmpty(adminServiceInterfaces)) {
			List<Method> amdinMethods = new ArrayList<Method>();
			for (Class<?> c : adminServiceInterfaces) {
				amdinMethods.addAll(Arrays.asList(c.getMethods()));
			}
			// Cleared so a rescan rebuilds the signature map; the defaults map is not cleared, so
			// its sets only gain names.
			methodToOpName.clear();
			String[] roles = null;
			Set<String> opSet = null;
			for (final Method m : amdinMethods) {
				if (m.isAnnotationPresent(AdminOperationName.class)) {
					AdminOperationName adminAnnotation = m.getAnnotation(AdminOperationName.class);
					this.methodToOpName.put(m.toGenericString(), adminAnnotation.name());
					if (m.isAnnotationPresent(RolesAllowed.class)) {
						RolesAllowed rolesAllowed = m.getAnnotation(RolesAllowed.class);
						roles = rolesAllowed.value();
						for (final String r : roles) {
							if (this.defaultRoleToDefaultOperationsMap.containsKey(r)) {
								opSet = this.defaultRoleToDefaultOperationsMap.get(r);
							} else {
								opSet = new HashSet<String>();
							}
							opSet.add(adminAnnotation.name());
							this.defaultRoleToDefaultOperationsMap.put(r, opSet);
						}
					}
				}
			}
		}
	}

	/**
	 * In applet mode the role list from ConfigHelper is extended in place by a fixed role for each
	 * of two built-in session users.
	 */
	private List<String> getUserRoles() {

		List<String> userRoles = ConfigHelper.getUserRoles();
		// In applet mode the built-in accounts are mapped to their admin roles
		if (ConfigManagerProcess.isApplet()) {
			if (ConfigManagerStartup.getInstance().getSessionUser()
					.equalsIgnoreCase("aldavio")) {
				userRoles.add("SUPER ADMIN");
			}
			if (ConfigManagerStartup.getInstance().getSessionUser()
					.equalsIgnoreCase("indigo")) {
				userRoles.add("RESTRICTED ADMIN");
			}
		}
		return userRoles;
	}

	/**
	 * Unions the configured operations of every user role; a role absent from the map adds
	 * nothing.
	 */
	public boolean operationAllowed(final Method m) {

		final List<String> userRoles = getUserRoles();
		Set<String> allowedOperations = new HashSet<String>();
		for (final String r : userRoles) {
			try {
				Set<String> roleOperations = this.roleToOperationsMap.get(r);
				if (roleOperations != null) {
					allowedOperations.addAll(roleOperations);
				}
			} catch (Exception e) {
				Log.notice(AdminOperationsRoleBasedRestrictor.class.getName(), "operationAllowed",
						"Exception while getting List of Valid Operations for a Given Role:" + r + "reason :"
								+ e.getMessage());
			}
		}

		// isAssignableFrom is true when the declaring type is one of these two interfaces or any
		// type they extend, and such methods pass without a role check.
		if (m.getDeclaringClass().isAssignableFrom(IWebFileSystemService.class)
				|| m.getDeclaringClass().isAssignableFrom(IEnvironMentService.class)) {
			return true;
		}
		// A method without @AdminOperationName maps to null, and contains(null) is false unless
		// some role's set holds null, so such methods are denied.
		final String opName = getAdminOperationsMap().get(m.toGenericString());
		boolean result = false;
		if (allowedOperations != null) {
			result = allowedOperations.contains(opName);
		}

		return result;
	}

}
