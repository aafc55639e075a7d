/*
 * Builds audit entries for destination setup: creation on save, copy, rename, delete, and user
 * assign or unassign. isAuditRequired clears the static destinationToAssignees map and refills it
 * with the assignees each affected destination had before the action, or an empty set for a
 * destination not yet stored. getAuditData reads that map to print prior values and to compute new
 * assignee sets. The two calls must run in that order with the same arguments, and the clear at
 * the start of each isAuditRequired call discards the previous snapshot. Messages take the form
 * "New Value == Name=..., Assignees=[...]||Prior Value == ...".
 */
package com.aldavio.configuration.audit;

import com.aldavio.admin.data.AuditData;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.data.ConfigCollectionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class DestinationAuditTrailLogger implements IConfigNodeAudit{
	
	private static DestinationAuditTrailLogger instance;
	/**
	 * Keyed by destination instance name; each value is the set of assignee user ids captured
	 * before the action.
	 */
	private static Map<String, Set<String>> destinationToAssignees = new HashMap<String, Set<String>>();
	
	public static DestinationAuditTrailLogger getInstance(){
		if(instance == null){
			instance = new DestinationAuditTrailLogger();
		}
		return instance;
	}
	
	@Override
	public boolean isAuditRequired(Method method, Object[] args)
			throws Exception {
		// Clearing first keeps assignees from an earlier action out of this action's messages.
		destinationToAssignees.clear();
		
		if(AuditUtils.isSaveAction(method)) {
		
			boolean isAuditRequired = false;
			Set<Config> configs = (Set<Config>) args[0];
			for(Config config : configs) {
				ConfigPath path = new ConfigPath(config.getKey(), config.getId());
				Config destination = ConfigCollectionManager.getInstance().getConfigCollection().lookupByConfigPath(path);
				if(destination==null) {
					destination  = ConfigManagerFactory.getInstance().getConfigManager().loadConfig(path);
				}
				// A destination counts as new only when neither the collection nor the config
				// manager has it. A save that touches only existing destinations returns false and
				// is not audited.
				if (destination==null) {
					isAuditRequired = true;
					// The empty set marks the destination as new, and getAuditData logs only saved
					// configs whose id is a key in this map.
					destinationToAssignees.put(path.getInstanceName(), new HashSet<String>());
				}
			}
			return isAuditRequired;
		}else if(AuditUtils.isCopyAction(method)){
			return true;
		}else if(AuditUtils.isRenameAction(method)) {
			ConfigPath sourcePath = (ConfigPath) args[0];
			updateAssignees(sourcePath);
			return true;
		}else if(AuditUtils.isDeleteAction(method) || AuditUtils.isAssignAction(method) || AuditUtils.isUnAssignAction(method)){
			Set<ConfigPath> configPaths = (Set<ConfigPath>) args[0];
			for(ConfigPath configPath : configPaths) {
				updateAssignees(configPath);
			}
			return true;
		}else{
			return false;
		}
	}

	@Override
	public List<AuditData> getAuditData(Method method, Object[] args) {
		List<AuditData> auditDataList = new ArrayList<AuditData>();
		
		if(AuditUtils.isSaveAction(method)) {
			Set<Config> configs = (Set<Config>) args[0];
			for(Config config : configs) {
				if(!destinationToAssignees.containsKey(config.getId())) {
					continue;
				}
				
				AuditData auditData = new AuditData(AuditSubtype.DEST_SETUP.getLogicalValue(), AuditUtils.SAVE_OPERTATION);
				// A new destination is logged with an empty assignee set and no prior value.
				auditData.setAuditMessage(getAuditMessage(config.getId(), new HashSet<String>(), false));
				auditDataList.add(auditData);
			}
		}
		
		if(AuditUtils.isDeleteAction(method)){
			Set<ConfigPath> configPaths = (Set<ConfigPath>)args[0];
			for(ConfigPath configPath : configPaths) {
				AuditData auditData = new AuditData(AuditSubtype.DEST_SETUP.getLogicalValue(), AuditUtils.DELETE_OPERTATION);
				auditData.setAuditMessage(getDeletionAuditMessage(configPath.getInstanceName()));
				auditDataList.add(auditData);
			}
		}
		
		// Produces one entry per destination, and both assign and unassign use the ASSIGN
		// operation.
		if(AuditUtils.isAssignAction(method) || AuditUtils.isUnAssignAction(method)){
			Set<ConfigPath> configPaths = (Set<ConfigPath>)args[0];
			Set<String> userIds = (Set<String>) args[1];
			
			for(ConfigPath configPath : configPaths) {
				AuditData auditData = new AuditData(AuditSubtype.DEST_SETUP.getLogicalValue(), AuditUtils.ASSIGN_OPERTATION);
				// computed per destination so one destination's result does not leak into the next
				Set<String> assignees;
				if(AuditUtils.isAssignAction(method)){
					// Passes a copy of userIds, so adding the prior assignees leaves the caller's
					// set unchanged. For example, prior {u1,u2} plus assigned {u3} gives
					// {u1,u2,u3}.
					assignees = getAssigneesAfterAssignAction(new HashSet<String>(userIds), configPath);
				}else{
					// For example, prior {u1,u2,u3} with {u2} unassigned gives {u1,u3}.
					assignees = getAssigneesAfterUnassignAction(userIds, configPath);
				}
				auditData.setAuditMessage(getAuditMessage(configPath.getInstanceName(), assignees, true));
				auditDataList.add(auditData);
			}
		}
		
		if(AuditUtils.isCopyAction(method)){
			// The copy is logged under the new name with an empty assignee set; args[0], the
			// source, is not read here.
			ConfigPath newDest = (ConfigPath)args[1];
			AuditData auditData = new AuditData(AuditSubtype.DEST_SETUP.getLogicalValue(), AuditUtils.DUPLICATE_OPERATION);
				
			Set<String> oldAssignees = new HashSet<String>();
			auditData.setAuditMessage(getAuditMessage(newDest.getInstanceName(), oldAssignees, false));
			
			auditDataList.add(auditData);
		}
		
		if(AuditUtils.isRenameAction(method)){
			ConfigPath oldDest = (ConfigPath)args[0];
			ConfigPath newDest = (ConfigPath)args[1];
			AuditData auditData = new AuditData(AuditSubtype.DEST_SETUP.getLogicalValue(), AuditUtils.RENAME_OPERTATION);
			auditData.setAuditMessage(getRenameAuditMessage(oldDest.getInstanceName(), newDest.getInstanceName()));
			auditDataList.add(auditData);
		}
		return auditDataList;
	}

	private Set<String> getAssigneesAfterUnassignAction(Set<String> userIds, ConfigPath configPath) {
		// Copies the snapshot so that removeAll leaves it intact for the Prior Value part of the
		// same message.
		Set<String> oldAssignees = new HashSet<String>(destinationToAssignees.get(configPath.getInstanceName()));
		
		if(oldAssignees != null && !oldAssignees.isEmpty()){
			oldAssignees.removeAll(userIds);
		}
		return oldAssignees;
	}

	private Set<String> getAssigneesAfterAssignAction(Set<String> userIds, ConfigPath configPath) {
		// Adds to and returns the set passed in; the caller passes a fresh copy.
		userIds.addAll(destinationToAssignees.get(configPath.getInstanceName()));
		return userIds;
	}

	@SuppressWarnings("unchecked")
	private void updateAssignees(ConfigPath configPath) throws Exception {
		// Tries the in-memory collection first. When that yields no users, CollectionUtils.isEmpty
		// is true, and the config manager's set is stored as returned.
		Set<String> assignees = new HashSet<String>(ConfigCollectionManager.getInstance().getAssignedUsers(configPath));
		if(CollectionUtils.isEmpty(assignees)) {
			 assignees = ConfigManagerFactory.getInstance().getConfigManager().getAssignedUsers(configPath);
		}
		destinationToAssignees.put(configPath.getInstanceName(), assignees);
	}
	
	@SuppressWarnings("unused")
	private void updateAssigneesForUnAssignEvent(ConfigPath configPath) throws Exception {
		Set<String> assignees = new HashSet<String>(ConfigManagerFactory.getInstance().getConfigManager().getAssignedUsers(configPath));
		destinationToAssignees.put(configPath.getInstanceName(), assignees);
	}

	/**
	 * With a prior value, the result is "New Value == " followed by the new state and then
	 * "||Prior Value == " with the snapshot. Without one, it is just the name and assignees.
	 */
	private String getAuditMessage(String destination, Set<String> assignees, boolean priorValExist) {
		StringBuffer message = new StringBuffer();
		
		if(priorValExist){
			message.append(getNewValueMessage(destination, assignees));
		}else{
			message.append(getMessage(destination, assignees));
		}
		
		if(priorValExist){
			message.append(getOldValueMessage(destination));
		}
		return message.toString();
	}

	private String getMessage(String destination, Set<String> assignees) {
		StringBuffer message = new StringBuffer();
		message.append("Name=");
		message.append(destination);
		message.append(", Assignees=");
		// Uses the set's toString, for example "[u1, u2]".
		message.append(assignees);
		return message.toString();
	}
	
	private String getDeletionAuditMessage(String destination) {
		
		StringBuffer message = new StringBuffer();
		
		message.append("New Value == ");
		message.append("[Destination Removed]");
		message.append(getOldValueMessage(destination));
		
		return message.toString();
	}

	private String getRenameAuditMessage(String oldDest, String newDest) {
		StringBuffer message = new StringBuffer();
		// The renamed destination keeps the source's assignees, so the new name is paired with the
		// snapshot stored under the old name.
		message.append(getNewValueMessage(newDest, destinationToAssignees.get(oldDest)));
		message.append(getOldValueMessage(oldDest));
		return message.toString();
	}

	private String getNewValueMessage(String destination, Set<String> assignees) {
		StringBuffer message = new StringBuffer();
		
		message.append("New Value == ");
		message.append(getMessage(destination, assignees));
		
		return message.toString();
	}
	
	private String getOldValueMessage(String destination) {
		
		StringBuffer message = new StringBuffer();
		
		// The prior side always comes from the snapshot taken in isAuditRequired.
		Set<String> oldAssignees = destinationToAssignees.get(destination);
		
		message.append("||");
		message.append("Prior Value == ");
		message.append(getMessage(destination, oldAssignees));
		
		return message.toString();
	}
}
