package com.aldavio.configuration;

import java.io.Serializable;
import java.util.Set;

/**
 * A Config together with the ids of the users and groups it is assigned to, as carried by
 * export and import. A null or empty set means the config has no assignments.
 */
public class ExtendedConfig implements Serializable {

	private static final long serialVersionUID = 0L;

	private Config config;

	private Set<String> assignedUsers;

	public ExtendedConfig() {
	}

	public ExtendedConfig(Config config, Set<String> assignedUsers) {
		this.config = config;
		this.assignedUsers = assignedUsers;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	/**
	 * Returns the stored set itself, not a copy.
	 */
	public Set<String> getAssignedUsers() {
		return assignedUsers;
	}

	public void setAssignedUsers(Set<String> assignedUsers) {
		this.assignedUsers = assignedUsers;
	}
}
