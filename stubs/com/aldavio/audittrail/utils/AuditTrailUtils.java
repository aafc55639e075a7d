/* Stand-in for the host audit trail's time formatting, com.aldavio.audittrail.utils.AuditTrailUtils.
 * Format "yyyyMMdd-HH:mm:ss.SSS", which ReportUtil parses back. */
package com.aldavio.audittrail.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AuditTrailUtils {

    private static final String FORMAT = "yyyyMMdd-HH:mm:ss.SSS";

    private AuditTrailUtils() {
    }

    /** The time in this machine's time zone. */
    public static String getFormattedLocalTime(long millis) {
        return new SimpleDateFormat(FORMAT).format(new Date(millis));
    }

    /** The time in UTC. */
    public static String getFormattedUTCTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
