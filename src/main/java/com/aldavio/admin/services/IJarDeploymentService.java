/*
 * Admin contract for deploying jar files by server type and path, and for listing jar details.
 * Both operations carry the same three roles and the JAR UPLOAD category.
 */
package com.aldavio.admin.services;

import com.aldavio.admin.annotaions.AdminOperationCategory;
import com.aldavio.admin.annotaions.AdminOperationName;
import com.aldavio.admin.annotaions.RolesAllowed;
import com.aldavio.admin.data.WireResult;

public interface IJarDeploymentService
		extends IAdminService
{

	@AdminOperationName(name = "Jar Deployment")
	@RolesAllowed({ "SUPER ADMIN", "ADMIN", "RESTRICTED ADMIN" })
	@AdminOperationCategory(category = "JAR UPLOAD")
	public WireResult deployJars(String serverType, String jarFilePath) throws Exception;

	@AdminOperationName(name = "See Jar Details")
	@RolesAllowed({ "SUPER ADMIN", "ADMIN", "RESTRICTED ADMIN" })
	@AdminOperationCategory(category = "JAR UPLOAD")
	public WireResult getJarDetails();

}
