/*
 * Handles the import of role configuration. A config keyed "Roles" has its value replaced by the
 * union of the imported role names and those already stored under "/Roles"; any other config is
 * returned unchanged.
 */
package com.aldavio.utils.role.ui;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.util.importexport.IConfigImportHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RolesImportHandler implements IConfigImportHandler {

	@Override
	public Config handleImport(ConfigDescription cd, Config config)	throws Exception {
		String childKey = config.getKey();
		if (childKey.equals("Roles")) {
			addImportedRoles(config);
		}
		return config;
	}

	/**
	 * Imported names containing a comma or a pipe are logged and skipped, and the rest are
	 * trimmed. Merging through a HashSet drops duplicates and loses order: stored ["Admin"] plus
	 * imported [" Admin ", "a,b"] gives ["Admin"]. Stored names are not filtered.
	 */
	private void addImportedRoles(Config config) {
		List<String> rolesList = (List<String>)config.getValue();
		Set<String> newRoles = new HashSet<String>();
		newRoles.addAll(getRolesFromDB());
		ArrayList<String> updatedRoles = new ArrayList<String>();
		for(String importedRole : rolesList) {
			if(importedRole.contains(",") || importedRole.contains("|")) {
				Log.notice(getClass().getName(), "addImportedRoles", "Role name contains a comma or a pipe. Skipping role - " + importedRole + ".");
			} else {
				updatedRoles.add(importedRole.trim());
			}
		}
		newRoles.addAll(updatedRoles);
		config.setValue(new ArrayList<String>(newRoles));
	}

	/**
	 * Reads the "Roles" child of whichever loaded "/Roles" config the set yields first; any
	 * failure is logged and, like finding none, yields an empty list.
	 */
	private List<String> getRolesFromDB() {
		List<String> rolesNameList = null;
		try {
			Set<Config> configs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Roles");
			if(configs.size() > 0) {
				Config[] config = configs.toArray(new Config[configs.size()]);
				Config childConfig = config[0].getChild("Roles");
				rolesNameList = (List<String>)childConfig.getValue();
			}
		} catch (Exception e) {
			Log.error(getClass().getName(), "getRolesFromDB", e);
		}
		if(rolesNameList == null) {
			rolesNameList = new ArrayList<String>();
		}
		return rolesNameList;
	}   
}
