/*
 * Admin contract for exporting configuration data to a stream and importing a dump file by path.
 * Both operations are limited to SUPER ADMIN and ADMIN roles and share the EXPORTIMPORT category.
 */
package com.aldavio.admin.services;

import com.aldavio.admin.annotaions.AdminOperationCategory;
import com.aldavio.admin.annotaions.AdminOperationName;
import com.aldavio.admin.annotaions.RolesAllowed;
import com.aldavio.admin.data.AdminConstants;
import com.aldavio.admin.data.WireResult;

import java.util.List;

public interface IExportImportService
		extends IAdminService
{

	@AdminOperationName(name = "Export Configuration Data")
	@RolesAllowed({ "SUPER ADMIN", "ADMIN" })
	@AdminOperationCategory(category = "EXPORTIMPORT")
	public WireResult createExportDump(AdminConstants.EXPORT_ACTION option, String userName, String dumpPath) throws Throwable;

	@AdminOperationName(name = "Import Configuration Data")
	@RolesAllowed({ "SUPER ADMIN", "ADMIN" })
	@AdminOperationCategory(category = "EXPORTIMPORT")
	public WireResult importUserDump(AdminConstants.IMPORT_ACTION option, List<String> userId, String dumpPath) throws Throwable;
}
