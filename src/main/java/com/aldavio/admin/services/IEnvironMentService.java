/*
 * Admin-service contract for saving environment configuration changes from EnvironmentProperties.
 */
package com.aldavio.admin.services;

import com.indigo.utils.properties.EnvironmentProperties;

public interface IEnvironMentService
		extends IAdminService
{
	public void saveEnvironmentConfigChangesToEnvProperties(EnvironmentProperties envProps) throws Exception;
}
