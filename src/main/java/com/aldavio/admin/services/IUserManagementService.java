/*
 * Admin contract for user management: licence upload, listing, saving, deleting, CSV upload,
 * password change, and connecting to the basket server. Each operation carries a display name and
 * allowed roles but no category. Licence upload is limited to SUPER ADMIN.
 */
package com.aldavio.admin.services;

import com.aldavio.admin.data.UserBean;
import com.aldavio.admin.annotaions.AdminOperationName;
import com.aldavio.admin.annotaions.RolesAllowed;
import com.aldavio.admin.data.WireResult;

import java.util.List;

public interface IUserManagementService
		extends IAdminService
{
	@AdminOperationName(name = "Upload License")
	@RolesAllowed( "SUPER ADMIN")
	public WireResult uploadLicense(List<UserBean> users, String reason) throws Exception;

	@AdminOperationName(name = "See User Details")
	@RolesAllowed( { "SUPER ADMIN","ADMIN","RESTRICTED ADMIN" } )
	public WireResult getUsers(boolean filter) throws Throwable;

	@AdminOperationName(name = "Add/Edit User")
	@RolesAllowed( { "SUPER ADMIN","ADMIN" } )
	public WireResult save(List<UserBean> users) throws Throwable;

	@AdminOperationName(name = "Delete User")
	@RolesAllowed( { "SUPER ADMIN","ADMIN" } )
	public WireResult delete(List<UserBean> users) throws Exception;

	@AdminOperationName(name = "Upload Users")
	@RolesAllowed( { "SUPER ADMIN","ADMIN" } )
	public WireResult processCSVFile(String filePath) throws Exception;

	@AdminOperationName(name = "Change Password")
	@RolesAllowed( { "SUPER ADMIN","ADMIN","RESTRICTED ADMIN" } )
	public WireResult updatePassword(UserBean[] users, String pass) throws Throwable;

	/**
	 * Shares its display name with save, as getLicenceInfo shares "See User Details" with
	 * getUsers.
	 */
	@AdminOperationName(name = "Add/Edit User")
	@RolesAllowed( { "SUPER ADMIN","ADMIN" } )
	public WireResult editUsers(List<UserBean> users) throws Exception;

	@AdminOperationName(name = "See User Details")
	@RolesAllowed( { "SUPER ADMIN","ADMIN","RESTRICTED ADMIN"} )
	public WireResult getLicenceInfo(UserBean user) throws Exception;

	@AdminOperationName(name = "Connect To BasketServer")
	@RolesAllowed( { "SUPER ADMIN","ADMIN" } )
	public WireResult connnectToBasketServer() throws Exception;

}
