package com.aldavio.configuration.testsupport;

import com.aldavio.configuration.web.ConfigWebServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the server (ConfigWebServer, as bin/server.sh does) in its own JVM on free ports over the test
 * database, with a fresh self-signed key, and points this JVM's client side at it.
 */
public final class TestServer implements AutoCloseable {

    public final int httpsPort = freePort();
    public final int rmiPort = freePort();
    public final int rmiExportPort = freePort();
    public final int brokerPort = freePort();
    public final File log;
    private final Process process;

    private TestServer(File dir, List<String> dbPasswordArgs, String... jvmArgs) throws Exception {
        File keyStore = new File(dir, "server.p12");
        File trustStore = new File(dir, "truststore.p12");
        File cert = new File(dir, "server.cer");
        keytool("-genkeypair", "-alias", "aldavio", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "aldavio", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "aldavio", "-file", cert.getPath(), "-keystore", trustStore.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit");

        String classes = new File(ConfigWebServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String open : Arrays.asList("java.base/java.lang", "java.base/java.util", "java.base/java.lang.reflect",
                "java.base/java.text", "java.desktop/java.awt", "java.desktop/java.awt.font")) {
            command.add("--add-opens");
            command.add(open + "=ALL-UNNAMED");
        }
        command.addAll(Arrays.asList("--add-exports", "java.desktop/sun.swing=ALL-UNNAMED"));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                "-DServerHost=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
                "-DDB_URL=" + TestDatabase.URL, "-DDB_User=" + TestDatabase.USER,
                "-Dclientjarlist=" + classes, "-DKeyStore=" + keyStore, "-DKeyStorePassword=changeit",
                "-DHttpsPort=" + httpsPort, "-DBrokerPort=" + brokerPort,
                "-DremoteAuthenticationPort=" + rmiPort, "-DremoteAuthenticationPort2=" + rmiExportPort));
        command.addAll(dbPasswordArgs);
        command.addAll(Arrays.asList(jvmArgs));
        command.add(ConfigWebServer.class.getName());
        log = new File(dir, "server.log");
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 120000;
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Server started")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                process.destroyForcibly();
                throw new IllegalStateException("server did not start, see " + log);
            }
            Thread.sleep(200);
        }

        System.setProperty("ServerHost", "127.0.0.1");
        System.setProperty("LoginHttpsPort", String.valueOf(httpsPort));
        System.setProperty("BrokerPort", String.valueOf(brokerPort));
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Starts the server, with any more options for its JVM, such as -DRoot=dir (the install root of the admin services). */
    public static TestServer start(String... jvmArgs) throws Exception {
        return new TestServer(Files.createTempDirectory("aldavio-server").toFile(), List.of("-DDB_Password=" + TestDatabase.PASSWORD), jvmArgs);
    }

    /** Starts the server as bin/server.sh --login-session does: without DB_Password, which its start gets by signing in as admin. */
    public static TestServer startThroughLoginSession(String... jvmArgs) throws Exception {
        return new TestServer(Files.createTempDirectory("aldavio-server").toFile(), List.of("-DDB_LoginUser=" + TestDatabase.USER,
                "-DDB_LoginPassword=" + TestDatabase.PASSWORD, "-DAS_User=admin", "-DAS_Password=admin"), jvmArgs);
    }

    public String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
