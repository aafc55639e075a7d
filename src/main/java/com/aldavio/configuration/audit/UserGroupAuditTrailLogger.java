/*
 * Audits user-group configs, which have "Groups" and "Enable Self Approval" children, on save and
 * copy; all other actions return false from isAuditRequired. For a save, isAuditRequired snapshots
 * each config's prior version into the static oldSaveConfigs map, keyed by id. getAuditData then
 * compares each saved config with its snapshot and writes a "New Value == ...||Prior Value == ..."
 * message, or a null message when the config is new or unchanged. A copy is logged under the new
 * instance name using the source config's current values.
 */
package com.aldavio.configuration.audit;

import com.aldavio.admin.data.AuditData;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.util.ConfigHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserGroupAuditTrailLogger implements IConfigNodeAudit {

	/**
	 * The synchronized wrapper makes each single put or get atomic. Entries are overwritten per id
	 * and never removed.
	 */
	private static Map<String, Config> oldSaveConfigs = Collections.synchronizedMap(new HashMap<String, Config>());

	private static UserGroupAuditTrailLogger instance;

	public static UserGroupAuditTrailLogger getInstance() {
		if (instance == null) {
			instance = new UserGroupAuditTrailLogger();
		}
		return instance;
	}

	@Override
	public boolean isAuditRequired(Method method, Object[] args) throws Exception {
		if (AuditUtils.isSaveAction(method)) {
			Set<Config> configs = (Set<Config>) args[0];
			for (Config config : configs) {
				ConfigPath path = new ConfigPath(config.getKey(), config.getId());
				Config oldConfig = ConfigCollectionManager.getInstance().getConfigCollection()
						.lookupByConfigPath(path);
				// When the in-memory copy already equals the incoming config, the config manager's
				// stored version is read instead, so the snapshot comes from the config manager
				// rather than the collection.
				if (oldConfig != null && ConfigHelper.isEqual(config, oldConfig)) {
					oldConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
				}
				if (oldConfig == null) {
					oldConfig = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
				}
				// May store null when neither source has the path; getAuditMessage then gives a
				// null message for that id.
				oldSaveConfigs.put(config.getId(), oldConfig);
			}
			return true;
		} else if (AuditUtils.isCopyAction(method)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public List<AuditData> getAuditData(Method method, Object[] args) throws Exception {

		List<AuditData> auditDataList = new ArrayList<AuditData>();

		if (AuditUtils.isSaveAction(method)) {
			Set<Config> configs = (Set<Config>) args[0];
			for (Config config : configs) {
				// containsKey is true even for an id stored with a null value, so such a save
				// still adds an entry.
				if (!oldSaveConfigs.containsKey(config.getId())) {
					continue;
				} else {
					AuditData auditData = new AuditData(AuditSubtype.GROUPS.getLogicalValue(),
							AuditUtils.SAVE_OPERTATION);
					auditData.setAuditMessage(getAuditMessage(config));
					auditDataList.add(auditData);
				}

			}
		}
		if (AuditUtils.isCopyAction(method)) {
			ConfigPath configPath = (ConfigPath) args[0];
			ConfigPath newConfigPath = (ConfigPath) args[1];
			Config config = ConfigCollectionManager.getInstance().getConfigCollection()
					.lookupByConfigPath(configPath);
			if (config == null) {
				config = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(configPath);
			}

			AuditData auditData = new AuditData(AuditSubtype.GROUPS.getLogicalValue(),
					AuditUtils.DUPLICATE_OPERATION);
			Config newGroupsConfig = config.getChild("Groups");
			Config newApprovalConfig = config.getChild("Enable Self Approval");
			auditData.setAuditMessage(getMessage(newConfigPath.getInstanceName(), newGroupsConfig,
					newApprovalConfig));

			auditDataList.add(auditData);
		}
		return auditDataList;
	}

	private String getAuditMessage(Config newConfig) {

		Config oldConfig = oldSaveConfigs.get(newConfig.getId());
		// Returns null both for a config with no prior version and for one equal to its snapshot.
		if (oldConfig == null || ConfigHelper.isEqual(newConfig, oldConfig)) {
			return null;
		} else {
			Config oldGroupsConfig = oldConfig.getChild("Groups");
			Config newGroupsConfig = newConfig.getChild("Groups");

			Config oldApprovalConfig = oldConfig.getChild("Enable Self Approval");
			Config newApprovalConfig = newConfig.getChild("Enable Self Approval");

			StringBuffer message = new StringBuffer();
			message.append("New Value == ");
			message.append(getMessage(newConfig.getId(), newGroupsConfig, newApprovalConfig));
			message.append("||");
			message.append("Prior Value == ");
			message.append(getMessage(oldConfig.getId(), oldGroupsConfig, oldApprovalConfig));

			return message.toString();
		}
	}

	private String getMessage(String name, Config groupsConfig, Config approvalConfig) {
		StringBuffer message = new StringBuffer();
		message.append("Name=");
		message.append(name);
		message.append(", Groups=");
		message.append(groupsConfig.getValue() == null ? " " : groupsConfig.getValue().toString());
		message.append(", Enable Self Approval=");
		// A missing approval child is written as "N", and getBoolean also writes "N" for a null
		// value.
		if (approvalConfig != null) {
			message.append(getBoolean(approvalConfig.getValue()));
		} else {
			message.append("N");
		}
		return message.toString();
	}

	private String getBoolean(Object obj) {

		if (obj == null) {
			return "N";
		}
		boolean flag = (Boolean) obj;
		if (flag) {
			return "Y";
		}
		return "N";
	}
}
