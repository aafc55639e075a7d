package com.indigo.web.servlet.config;

import java.io.Serializable;

/**
 * Base of the configuration form beans: the result of the last operation on the bean (a status
 * code and its message) and the action requested for it.
 */
public abstract class AbstractConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** No action requested. */
    public static final String ACTION_NONE = "none";

    private int status;

    private String statusString = "";

    private String action = ACTION_NONE;

    protected AbstractConfigBean() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
