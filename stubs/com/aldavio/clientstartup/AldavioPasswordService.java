/* Stand-in for the host client launcher's password hashing, com.aldavio.clientstartup.AldavioPasswordService.
 * The host's own algorithm is not known; this one (SHA-256 as lower-case hex) is the one all the stand-ins use,
 * so a password typed at the client is checked against the same hash on the server. */
package com.aldavio.clientstartup;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AldavioPasswordService {

    private AldavioPasswordService() {
    }

    /**
     * @param userPlusPassword the user name followed by the password
     * @return the SHA-256 hash of the UTF-8 text, as lower-case hex
     */
    public static String hashAndHex(String userPlusPassword) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(userPlusPassword.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
