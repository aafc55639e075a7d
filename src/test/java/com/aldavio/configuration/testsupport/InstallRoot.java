package com.aldavio.configuration.testsupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * A server install root in a temporary folder, laid out as bin/server.sh lays out target/install-root: a copy of
 * the stand-in under stubs/install-root (bin/scripts/liveUpdate.xml with its Ant targets, launch_properties.xml,
 * encrypted_passwords.properties, the JNLP template, bin/launch.xml, the JBoss standalone.xml), the lib/*.war and
 * data/backup folders, and on request the jar signing key (bin/jboss/server/default/conf/jceKeystore).
 */
public final class InstallRoot {

    /** The signing key's alias, as stubs/install-root/bin/scripts/launch_properties.xml names it. */
    public static final String KEY_ALIAS = "aldavio";

    public final File dir;

    public InstallRoot() throws Exception {
        dir = Files.createTempDirectory("aldavio-root").toFile();
        Path shipped = Paths.get("stubs/install-root");
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(shipped.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        for (String folder : new String[] {"lib/client.war", "lib/hotfix.war", "lib/plugin.war", "lib/external.war", "lib/internal.war",
                "data/backup"}) {
            file(folder).mkdirs();
        }
    }

    public File file(String path) {
        return new File(dir, path);
    }

    /** Makes the jar signing key as bin/server.sh does, with the passwords of encrypted_passwords.properties. */
    public InstallRoot signingKey() throws Exception {
        File keyStore = file("bin/jboss/server/default/conf/jceKeystore");
        keyStore.getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", KEY_ALIAS, "-keyalg", "RSA", "-dname", "CN=Aldavio", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return this;
    }
}
