/* Stand-in for the host audit trail's settings, com.aldavio.audittrail.config.AuditTrailConfigBean. */
package com.aldavio.audittrail.config;

import java.io.Serializable;

public class AuditTrailConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String reportLocation;

    public AuditTrailConfigBean(String reportLocation) {
        this.reportLocation = reportLocation;
    }

    /** The report directory, absolute or relative to the server's root directory; may be null. */
    public String getReportLocation() {
        return reportLocation;
    }
}
