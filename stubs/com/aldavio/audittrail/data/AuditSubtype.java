/* Stand-in for the host audit trail's entry subtypes, com.aldavio.audittrail.data.AuditSubtype. The logical value
 * is the text the configuration audit loggers store and map back (case-insensitively); each is distinct. */
package com.aldavio.audittrail.data;

public enum AuditSubtype {
    USER_MANAGEMENT("User Management"),
    UPLOAD_LICENCE("Upload Licence"),
    PASSWORD_MANAGEMENT("Password Management"),
    JAR_UPLOAD("Jar Upload"),
    FLAT_FILE_STATUS("Flat File Status"),
    EXPORT_IMPORT("Export Import"),
    DEST_SETUP("Destination Setup"),
    CLIENT("Client"),
    GROUPS("Groups"),
    DATA_FILTERING("Data Filtering");

    private final String logicalValue;

    private AuditSubtype(String logicalValue) {
        this.logicalValue = logicalValue;
    }

    public String getLogicalValue() {
        return logicalValue;
    }
}
