/*
 * Records admin operation results in the audit trail. auditAdminOperations takes the AuditData out
 * of a WireResult and maps its subtype text to an AuditSubtype. It then logs one USER entry under
 * CONFIG_MGMT for each user audit message. A single shared instance is created lazily by
 * getInstance, and the private constructor keeps other code from making more.
 */
package com.aldavio.admin.commons;

import com.indigo.utils.Log;
import com.aldavio.admin.data.AuditData;
import com.aldavio.admin.data.WireResult;
import com.aldavio.audittrail.AuditTrailLogger;
import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.audittrail.data.AuditType;
import com.aldavio.audittrail.data.SubSystem;

import java.util.Set;

public class AdminServicesAuditTrailLogger {

	private static AdminServicesAuditTrailLogger adminAuditTrailLogger = null;

	private AdminServicesAuditTrailLogger() {
	}

	public static AdminServicesAuditTrailLogger getInstance() {
		if (adminAuditTrailLogger == null)
			adminAuditTrailLogger = new AdminServicesAuditTrailLogger();
		return adminAuditTrailLogger;
	}

	public void auditAdminOperations(Object result, String userId) {
		if (result == null || userId == null)
			return;

		// If the result is not a WireResult, only a warning is logged. auditData stays null, the
		// subtype stays null, and nothing is written to the audit trail.
		AuditData auditData = null;
		try {
			auditData = ((WireResult) result).getAuditData();
		} catch (Exception e) {
			Log.warning(AdminServicesAuditTrailLogger.class.getName(),
					"auditAdminOperations", "Cannot  cast the result to WireResult");
		}

		String subtype = null;
		Set<String> auditMessages = null;
		if (auditData != null) {
			subtype = auditData.getAuditSubtype();
			auditMessages = auditData.getUserAuditMsgs();
		}

		AuditSubtype auditSubtype = getAuditSubtype(subtype);
		if (auditSubtype != null && userId != null) {

			// Each message is passed both as the entry text and as its only format argument.
			for (String auditMessage : auditMessages) {

				AuditTrailLogger.log(userId, AuditType.USER, auditSubtype,
						SubSystem.CONFIG_MGMT, null, null, auditMessage, new Object[] { auditMessage });
			}

		}

	}

	private AuditSubtype getAuditSubtype(String auditSbtype) {
		if (auditSbtype == null)
			return null;
		AuditSubtype subtype = null;

		// Matching ignores case, so "jar upload" maps to JAR_UPLOAD. Any text outside these six
		// values gives null, and no audit entry is written.
		if (auditSbtype.equalsIgnoreCase("USERS")) {
			subtype = AuditSubtype.USER_MANAGEMENT;
		} else if (auditSbtype.equalsIgnoreCase("Upload License")) {
			subtype = AuditSubtype.UPLOAD_LICENCE;
		} else if (auditSbtype.equalsIgnoreCase("Change Password")) {
			subtype = AuditSubtype.PASSWORD_MANAGEMENT;
		} else if (auditSbtype.equalsIgnoreCase("JAR UPLOAD")) {
			subtype = AuditSubtype.JAR_UPLOAD;
		} else if (auditSbtype.equalsIgnoreCase("FLAT FILE STATUS")) {
			subtype = AuditSubtype.FLAT_FILE_STATUS;
		} else if (auditSbtype.equalsIgnoreCase("EXPORTIMPORT")) {
			subtype = AuditSubtype.EXPORT_IMPORT;
		}

		return subtype;
	}
}
