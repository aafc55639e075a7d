/* Stand-in for the host password-management status message, com.aldavio.clientstartup.PMStatusMessage:
 * a status code and the text shown to the user for it. */
package com.aldavio.clientstartup;

import java.io.Serializable;

public class PMStatusMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PMStatusCode {
        VALIDATE_USER_SUCCESSFUL("The user name and password are valid."),
        INVALID_USER_PASSWORD("Invalid user name or password."),
        UNAUTHORIZED_USER("This user is not authorised to use Configuration Management."),
        LOGIN_SUCCESSFUL("Login successful.");

        private final String message;

        private PMStatusCode(String message) {
            this.message = message;
        }
    }

    private final PMStatusCode code;

    public PMStatusMessage(PMStatusCode code) {
        this.code = code;
    }

    public PMStatusCode getPMStatusCode() {
        return code;
    }

    /** The text shown to the user. */
    public String getMessage() {
        return code.message;
    }

    @Override
    public String toString() {
        return code + ": " + code.message;
    }
}
