package com.aldavio.configuration.testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * A server install root in a temporary folder, holding what the admin services read from a host install:
 * bin/scripts/liveUpdate.xml (the Ant targets, written by the test), and on request the jar signing key
 * (bin/jboss/server/default/conf/jceKeystore, its alias in bin/scripts/launch_properties.xml and its passwords,
 * Base64, in bin/scripts/encrypted_passwords.properties).
 */
public final class InstallRoot {

    public static final String KEY_ALIAS = "signer";

    public final File dir;

    public InstallRoot() throws Exception {
        dir = Files.createTempDirectory("aldavio-root").toFile();
        new File(dir, "data/backup").mkdirs();
        new File(dir, "bin/scripts").mkdirs();
    }

    public File file(String path) {
        return new File(dir, path);
    }

    /** Writes bin/scripts/liveUpdate.xml as an Ant project holding the given target elements. */
    public InstallRoot liveUpdate(String... targets) throws Exception {
        write("bin/scripts/liveUpdate.xml", "<project name=\"liveUpdate\">" + String.join("", targets) + "</project>");
        return this;
    }

    /** Makes the jar signing key and writes where the services find its alias and passwords. */
    public InstallRoot signingKey() throws Exception {
        String password = "storepass";
        File keyStore = file("bin/jboss/server/default/conf/jceKeystore");
        keyStore.getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", KEY_ALIAS, "-keyalg", "RSA", "-dname", "CN=test", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", password).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        write("bin/scripts/launch_properties.xml", "<properties><property name=\"key_alias\" value=\"" + KEY_ALIAS + "\"/></properties>");
        String encoded = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
        write("bin/scripts/encrypted_passwords.properties", "key_password=" + encoded + "\nkeystore_password=" + encoded + "\n");
        return this;
    }

    public void write(String path, String text) throws Exception {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
