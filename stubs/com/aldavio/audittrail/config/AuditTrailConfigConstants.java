/* Stand-in for the host audit trail's constants, com.aldavio.audittrail.config.AuditTrailConfigConstants. */
package com.aldavio.audittrail.config;

import java.io.File;

public class AuditTrailConfigConstants {

    /** Reports go here, below the server's root directory, unless configured otherwise. */
    public static final String REPORT_DEFAULT_LOCATION = "data" + File.separator + "reports";

    private AuditTrailConfigConstants() {
    }
}
