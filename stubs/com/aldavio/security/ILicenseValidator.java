/* Stand-in for the host licence service's validator interface, com.aldavio.security.ILicenseValidator.
 * LicenseManager hands out no validator, so nothing implements it here. */
package com.aldavio.security;

import java.util.Date;
import java.util.Set;

public interface ILicenseValidator {

    /** Reads and verifies a decoded licence file; throws when it is not a valid licence. */
    void init(byte[] licence) throws Exception;

    Date getExpirationDate();

    Set<String> getValidIpSet();

    Set<String> getValidHostNameSet();
}
