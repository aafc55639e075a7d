package com.indigo.utils.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.indigo.utils.Log;

/**
 * The encoded key store passwords of the install, read once from
 * &lt;install root&gt;/bin/scripts/encrypted_passwords.properties (key=encoded value). The values
 * are returned as stored; callers decode them.
 */
public final class EncryptedPasswordsLoader {

    private static EncryptedPasswordsLoader instance;

    private final Properties passwords = new Properties();

    private EncryptedPasswordsLoader() {
        File file = new File(PropertyFile.getInstance().getRootDir() + File.separator + "bin" + File.separator + "scripts"
                + File.separator + "encrypted_passwords.properties");
        try (InputStream in = new FileInputStream(file)) {
            passwords.load(in);
        } catch (IOException e) {
            Log.error(EncryptedPasswordsLoader.class.getName(), "load", "Cannot read the encrypted passwords file " + file, e);
        }
    }

    public static synchronized EncryptedPasswordsLoader getInstance() {
        if (instance == null) {
            instance = new EncryptedPasswordsLoader();
        }
        return instance;
    }

    /** @return the encoded password stored under the key, or null */
    public String getPassword(String key) {
        return passwords.getProperty(key);
    }
}
