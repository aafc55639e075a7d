/* Stand-in for the host licence service, com.aldavio.security.LicenseManager. Licences are issued and verified
 * by the maker's own licence tooling, which is not part of this program: this stand-in has no validator for any
 * licence version, so every licence is refused. */
package com.aldavio.security;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LicenseManager {

    private LicenseManager() {
    }

    /**
     * @return the validator for licences of the given version: none here (null), so every licence is refused
     */
    public static ILicenseValidator getLicenseValidator(String version) {
        return null;
    }

    /**
     * @return the whole days from now until the expiration date, negative once it has passed; -1 without a date
     */
    public static int daysRemaining(Date expiration) {
        if (expiration == null) {
            return -1;
        }
        return (int) TimeUnit.MILLISECONDS.toDays(expiration.getTime() - System.currentTimeMillis());
    }
}
