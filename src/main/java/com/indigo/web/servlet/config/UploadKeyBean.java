package com.indigo.web.servlet.config;

/**
 * Result of a licence key upload: status 3 on success, 4 on error, with its message.
 */
public class UploadKeyBean extends AbstractConfigBean {

    private static final long serialVersionUID = 1L;

    public UploadKeyBean() {
    }
}
