package com.aldavio.configuration.event;

/**
 * Defines the ConfigListenerAdapter abstract class.  Implements the
 * ConfigListener interface with empty methods, so that a specific implementation
 * need only define the methods of interest.
 *
 */
public abstract class ConfigListenerAdapter implements ConfigListener {

	private static final long serialVersionUID = 1;
	
	public void configAssigned(AssignConfigEvent assignEvent) {}

	public void configDeleted(DeleteConfigEvent deleteEvent) {}

	public void configRenamed(RenameConfigEvent renameEvent) {}

	public void configSaved(SaveConfigEvent saveEvent) {}

	public void configUnassigned(UnassignConfigEvent unassignEvent) {}
	
}
