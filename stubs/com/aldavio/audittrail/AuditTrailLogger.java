/* Stand-in for the host audit trail, com.aldavio.audittrail.AuditTrailLogger: each audit entry is written to the
 * program's log (as a notice), with its time, user, type, subtype and subsystem. */
package com.aldavio.audittrail;

import com.aldavio.audittrail.data.AuditSubtype;
import com.aldavio.audittrail.data.AuditType;
import com.aldavio.audittrail.data.SubSystem;
import com.aldavio.audittrail.utils.AuditTrailUtils;
import com.indigo.utils.Log;

public class AuditTrailLogger {

    private AuditTrailLogger() {
    }

    /**
     * @param target the audited object, if any (the callers pass null)
     * @param detail further detail, if any (the callers pass null)
     * @param params the message's parameters (the callers pass the message itself)
     */
    public static void log(String userId, AuditType type, AuditSubtype subtype, SubSystem subSystem, Object target,
            Object detail, String message, Object[] params) {
        StringBuilder entry = new StringBuilder("AUDIT ");
        entry.append(AuditTrailUtils.getFormattedUTCTime(System.currentTimeMillis())).append(" UTC");
        entry.append(" user=").append(userId);
        entry.append(" type=").append(type);
        entry.append(" subtype=").append(subtype == null ? null : subtype.getLogicalValue());
        entry.append(" subsystem=").append(subSystem);
        if (target != null) {
            entry.append(" target=").append(target);
        }
        if (detail != null) {
            entry.append(" detail=").append(detail);
        }
        entry.append(" : ").append(message);
        Log.notice(AuditTrailLogger.class.getName(), "log", entry.toString());
    }
}
