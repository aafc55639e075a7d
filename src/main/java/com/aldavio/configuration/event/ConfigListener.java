package com.aldavio.configuration.event;

import java.io.Serializable;

/**
 * Defines the ConfigListener interface.  ConfigManagerClients
 * should implement this interface for the ConfigEvent
 * notification mechanism to work.
 *
 */
public interface ConfigListener extends Serializable {
	
	public void configSaved(SaveConfigEvent saveEvent);

	public void configRenamed(RenameConfigEvent renameEvent);
	
	public void configDeleted(DeleteConfigEvent deleteEvent);
		
	public void configAssigned(AssignConfigEvent assignEvent);

	public void configUnassigned(UnassignConfigEvent unassignEvent);


}
