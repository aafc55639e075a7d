/* Stand-in for the host password-management user history, com.aldavio.password.UserHistoryConfig. */
package com.aldavio.password;

import java.util.Date;

public class UserHistoryConfig {

    private final Date lastActiveDate;
    private final Date creationDate;

    public UserHistoryConfig(Date lastActiveDate, Date creationDate) {
        this.lastActiveDate = lastActiveDate == null ? null : new Date(lastActiveDate.getTime());
        this.creationDate = creationDate == null ? null : new Date(creationDate.getTime());
    }

    /** May be null. */
    public Date getLastActiveDate() {
        return lastActiveDate == null ? null : new Date(lastActiveDate.getTime());
    }

    /** May be null. */
    public Date getCreationDate() {
        return creationDate == null ? null : new Date(creationDate.getTime());
    }
}
