/* Stand-in for the host audit trail's subsystem list, com.aldavio.audittrail.data.SubSystem. */
package com.aldavio.audittrail.data;

public enum SubSystem {
    CONFIG_MGMT
}
