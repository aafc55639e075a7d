package com.aldavio.library.util;

/**
 * Start-up hook for the JIDE component library, called before JIDE widgets are used.
 */
public final class JIDEUtil {

    private JIDEUtil() {
    }

    /**
     * Registers the product's licence with the JIDE library. The JIDE classes in this build are the
     * open-source jide-oss and local replacements, which have no licensing to register with, and no
     * licence key ships with the product, so there is nothing to do here.
     */
    public static void verifyLicence() {
        // No licence registration: see the method comment.
    }
}
