/*
 * Admin contract for reading the flat-file status table; the role list also includes TRADER,
 * alongside the three admin roles.
 */
package com.aldavio.admin.services;

import com.aldavio.admin.annotaions.AdminOperationCategory;
import com.aldavio.admin.annotaions.AdminOperationName;
import com.aldavio.admin.annotaions.RolesAllowed;
import com.aldavio.admin.data.WireResult;

public interface IFlatFileService
		extends IAdminService
{

	@AdminOperationName(name = "Check Flat File Status")
	@RolesAllowed({"SUPER ADMIN","ADMIN","RESTRICTED ADMIN","TRADER" })
	@AdminOperationCategory(category = "FLAT FILE STATUS")
	public WireResult getFlatFileData()  throws Exception;
}
