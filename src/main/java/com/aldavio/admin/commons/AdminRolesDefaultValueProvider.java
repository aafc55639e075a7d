/*
 * Restore-to-default provider for an admin role config node: it takes the node selected in the
 * config UI, checks that the user may reset that role, and sets its Allowed Operations to the
 * annotation-derived defaults from the restrictor. SUPER ADMIN can be reset only by a super admin,
 * ADMIN and RESTRICTED ADMIN only by a user ConfigHelper.isAldavioAdmin accepts.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.IDefaultValueProvider;
import com.aldavio.configuration.data.ConfigTreeNode;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AdminRolesDefaultValueProvider implements IDefaultValueProvider {

	/**
	 * Every failure, including a refused role or a node lacking an Allowed Operations child, is
	 * logged and rethrown as one generic exception, so callers cannot tell the causes apart.
	 */
	@Override
	public Config getDefaultConfig() throws Exception {

		Config defaultConfig = null;
		ConfigTreeNode treeNode = null;
		try {
			treeNode = (ConfigTreeNode) ConfigUIUtil.getSelectedConfigNode();
			Config selectedConfig = treeNode.getConfig();
			String id = selectedConfig.getId();
			List<String> dafaultOperations = null;
			// A null id skips the permission checks and writes null into Allowed Operations.
			if (id != null) {
				if (id.equalsIgnoreCase("SUPER ADMIN") && !ConfigHelper.isSuperAdmin()) {
					throw new Exception("Restore To Default Not Allowed");
				}
				if (id.equalsIgnoreCase("ADMIN") && !ConfigHelper.isAldavioAdmin()) {
					throw new Exception("Restore To Default Not Allowed");
				}
				if (id.equalsIgnoreCase("RESTRICTED ADMIN") && !ConfigHelper.isAldavioAdmin()) {
					throw new Exception("Restore To Default Not Allowed");
				}
				dafaultOperations = this.getDefaultValue(id);
			}
			selectedConfig.getChild("Allowed Operations").setValue(dafaultOperations);
			defaultConfig = selectedConfig;
		} catch (Exception ex) {
			Log.error(AdminRolesDefaultValueProvider.class.getName(), "getDefaultConfig",
					"Exception while getting Selected Config node.", ex);
			throw new Exception("Error While Restoring Defaults!!Restore Aborted.");
		}
		return defaultConfig;
	}

	/**
	 * A role with no defaults yields a null set, whose iteration throws inside the try, so the
	 * result is an empty list.
	 */
	private List<String> getDefaultValue(String role) {

		List<String> operations = new ArrayList<String>();
		try {
			Set<String> opSet = AdminOperationsRoleBasedRestrictor.getInstance().getRoleToOpMap().get(role);
			for (String s : opSet) {
				operations.add(s);
			}
		} catch (Exception e) {
			Log.notice(AdminRolesDefaultValueProvider.class.getName(), "getDefaultValue",
					"Exception while getting Defaults for Role:" + role);
		}
		return operations;
	}

}
