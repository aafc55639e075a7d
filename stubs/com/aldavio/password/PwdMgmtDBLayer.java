/* Stand-in for the host password-management storage (the type com.aldavio.password.PwdMgmtDBLayerFactory hands
 * out). The local database has no user-history table, so the history is kept in this process: the last-active
 * date set by the password checks and updateActiveDate; the creation date is not known. */
package com.aldavio.password;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PwdMgmtDBLayer {

    private final Map<String, Date> lastActiveDates = new ConcurrentHashMap<String, Date>();

    PwdMgmtDBLayer() {
    }

    /** The user's history; its dates are null where nothing is known. */
    public UserHistoryConfig getUserHistoryConfig(String userId) throws Exception {
        return new UserHistoryConfig(userId == null ? null : lastActiveDates.get(userId), null);
    }

    void setLastActiveDate(String userId, Date date) {
        if (userId != null) {
            lastActiveDates.put(userId, date);
        }
    }
}
