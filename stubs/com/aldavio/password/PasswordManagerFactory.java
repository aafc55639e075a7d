/* Stand-in for the host password-management service's entry point, com.aldavio.password.PasswordManagerFactory. */
package com.aldavio.password;

public class PasswordManagerFactory {

    private static final PasswordManager MANAGER = new PasswordManager();

    private PasswordManagerFactory() {
    }

    public static PasswordManager getManager() {
        return MANAGER;
    }
}
