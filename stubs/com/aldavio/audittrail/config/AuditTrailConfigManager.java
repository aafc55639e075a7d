/* Stand-in for the host audit trail's settings store, com.aldavio.audittrail.config.AuditTrailConfigManager.
 * The host's audit-trail settings are not kept in this program, so there is no stored configuration and
 * reports go to AuditTrailConfigConstants.REPORT_DEFAULT_LOCATION. */
package com.aldavio.audittrail.config;

public class AuditTrailConfigManager {

    private static final AuditTrailConfigManager INSTANCE = new AuditTrailConfigManager();

    private AuditTrailConfigManager() {
    }

    public static AuditTrailConfigManager getInstance() {
        return INSTANCE;
    }

    /** @return the stored settings, or null when none are stored (always, here) */
    public AuditTrailConfigBean getStoredConfiguration() throws Exception {
        return null;
    }
}
