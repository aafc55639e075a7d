package com.indigo.utils;

import java.io.Serializable;

/**
 * A serialisable description of one remote method call: the name of the remote object, the
 * method name, its parameter types and its arguments. It is posted to a servlet or passed over
 * RMI and invoked reflectively on the server; the caller's user name travels with it.
 */
public class WireMethod implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Name of the remote object the method is invoked on. */
    public String name;

    /** Name of the method to invoke. */
    public String method;

    /** Parameter types of the method, for Class.getMethod. */
    public Class[] parmType;

    /** Arguments of the call. */
    public Object[] args;

    private String currentUser;

    public WireMethod(String name, String method, Class<?>[] parmType, Object[] args) {
        this.name = name;
        this.method = method;
        this.parmType = parmType;
        this.args = args;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public String toString() {
        return name + "." + method;
    }
}
