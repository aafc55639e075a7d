/* Stand-in for the host audit trail's entry type, com.aldavio.audittrail.data.AuditType. */
package com.aldavio.audittrail.data;

public enum AuditType {
    USER
}
