/* Stand-in for the host sign-in UI's credentials, com.aldavio.utils.gui.LoginCredentials: what the user typed. */
package com.aldavio.utils.gui;

public class LoginCredentials {

    private final String user;
    private final String password;

    public LoginCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
