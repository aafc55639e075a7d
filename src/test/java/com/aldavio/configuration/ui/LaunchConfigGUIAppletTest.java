package com.aldavio.configuration.ui;

import static com.aldavio.configuration.testsupport.SwingTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.web.AppletRegistry;
import com.aldavio.configuration.web.ConfigAppletServlet;
import com.aldavio.configuration.web.ConfigWebServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J4: the Config GUI applet. Java 17 has no browser plug-in, so the applet is hosted in a frame with an AppletStub that
 * gives it what configApplet.jsp (not in the repo) would: the code base and the SESSION_DB_URL / SESSION_DB_USER
 * parameters. The server is the /aldavio web application in its own JVM, with the applet page servlet
 * (ConfigAppletServlet, which registers the session's config manager for the applet) mapped, and a stand-in for the
 * host web application's login, which puts the signed-in user into the web session.
 */
class LaunchConfigGUIAppletTest {

    @TempDir
    static Path dir;

    private static Process server;
    private static File serverLog;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        TestDatabase.reset();
        String keyStore = dir.resolve("server.p12").toString();
        String trustStore = dir.resolve("truststore.p12").toString();
        String cert = dir.resolve("server.cer").toString();
        keytool("-genkeypair", "-alias", "aldavio", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "changeit");
        keytool("-exportcert", "-alias", "aldavio", "-keystore", keyStore, "-storepass", "changeit", "-file", cert);
        keytool("-importcert", "-noprompt", "-alias", "aldavio", "-file", cert, "-keystore", trustStore, "-storetype", "PKCS12",
                "-storepass", "changeit");
        int httpsPort = freePort();
        int brokerPort = freePort();
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String open : Arrays.asList("java.base/java.lang", "java.base/java.util", "java.base/java.lang.reflect",
                "java.base/java.text", "java.desktop/java.awt", "java.desktop/java.awt.font")) {
            command.add("--add-opens");
            command.add(open + "=ALL-UNNAMED");
        }
        String classes = new File(ConfigWebServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "-DServerHost=127.0.0.1",
                "-Djava.rmi.server.hostname=127.0.0.1", "-DDB_URL=" + TestDatabase.URL, "-DDB_User=" + TestDatabase.USER,
                "-DDB_Password=" + TestDatabase.PASSWORD, "-Dclientjarlist=" + classes, "-DKeyStore=" + keyStore,
                "-DKeyStorePassword=changeit", "-DHttpsPort=" + httpsPort, "-DBrokerPort=" + brokerPort,
                "-DremoteAuthenticationPort=" + freePort(), "-DremoteAuthenticationPort2=" + freePort(), AppletPage.class.getName()));
        serverLog = dir.resolve("server.log").toFile();
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(serverLog).start();
        long deadline = System.currentTimeMillis() + 120000;
        while (!serverLog().contains(AppletPage.READY)) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                server.destroyForcibly();
                throw new IllegalStateException("server did not start: " + serverLog());
            }
            Thread.sleep(200);
        }
        base = "https://127.0.0.1:" + httpsPort + "/aldavio/";
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("BrokerPort", String.valueOf(brokerPort)); // the applet's config events: the broker on its code base host
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Test
    void theAppletPageRegistersTheSessionsConfigManagerAndTheAppletRunsTheConfigGuiOverIt() throws Exception {
        HttpURLConnection page = get("configApplet", null);
        assertEquals(302, page.getResponseCode(), "no signed-in web session");
        assertTrue(page.getHeaderField("Location").endsWith("/aldavio/login"), page.getHeaderField("Location"));

        String session = get("login?user=aldavio", null).getHeaderField("Set-Cookie").split(";")[0];
        int status = get("configApplet", session).getResponseCode();
        assertTrue(status != 302 && serverLog().contains("ConfigManager Registedred to Applet Registry"),
                "the page registers the session's config manager before it forwards to its JSP (" + status + ")");

        // The applet gives roles only to the session users "superuser" and "restricteduser"; this database has the
        // one login aldavio, so the test gives the session the role the applet gives "superuser".
        ConfigHelper.setUserRoles(Arrays.asList("SUPER ADMIN"));
        Map<String, String> parameters = new HashMap<>();
        parameters.put("SESSION_DB_URL", TestDatabase.URL);
        parameters.put("SESSION_DB_USER", TestDatabase.USER);
        LaunchConfigGUIApplet applet = onEdt(LaunchConfigGUIApplet::new);
        applet.setStub(new Stub(new URL(base), parameters));
        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame("Applet host");
            f.add(applet);
            f.setSize(1000, 700);
            f.setVisible(true);
            return f;
        });
        Thread pluginThread = new Thread(() -> { // the plug-in runs init and start on an applet thread
            applet.init();
            applet.start();
        }, "applet");
        pluginThread.setDaemon(true);
        pluginThread.start();

        List<String> topNodes = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 90000;
        while (!(topNodes.contains("Administration") && topNodes.contains("Roles")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(300);
            AbstractConfigGUI gui = ConfigGuiComponent.getInstance().getConfigGUIInstance();
            if (gui != null && gui.getConfigNavigationTree() != null) {
                topNodes = topNodes(gui.getConfigNavigationTree().getTree());
            }
        }
        assertTrue(topNodes.contains("Administration") && topNodes.contains("Roles"), "applet tree shows " + topNodes);
        String key = "CONFIG_MANAGER:" + TestDatabase.URL + ":" + TestDatabase.USER + ":";
        assertTrue(serverLog().contains("Got wire method: " + key + ".loadConfigDescriptions"), "the GUI's calls went to the servlet");
        assertFalse(serverLog().contains(key + ".addConfigListener"), "listeners stay with the applet's own notifier");

        applet.stop();
        assertFalse(AppletRegistry.contains(key), "stopping the applet drops its proxy");
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    @Test
    void aCallForAConfigManagerTheServerDoesNotHoldFailsWithTheServersReason() throws Exception {
        IConfigManager unregistered = (IConfigManager) AppletRegistry.lookup("CONFIG_MANAGER:nowhere:nobody:",
                base + "config/configmanager_operation/", IConfigManager.class);

        Exception e = assertThrows(Exception.class, unregistered::loadConfigDescriptions);
        assertTrue(String.valueOf(e.getMessage()).contains("Remote object not registered"), String.valueOf(e));
    }

    private static List<String> topNodes(JTree tree) throws Exception {
        return onEdt(() -> {
            List<String> names = new ArrayList<>();
            TreeModel model = tree.getModel();
            for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
                names.add(String.valueOf(model.getChild(model.getRoot(), i)));
            }
            return names;
        });
    }

    private static HttpURLConnection get(String path, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.getResponseCode();
        return connection;
    }

    private static String serverLog() throws IOException {
        return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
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

    /** What the browser plug-in gives the applet. */
    private static final class Stub implements AppletStub {
        private final URL codeBase;
        private final Map<String, String> parameters;

        Stub(URL codeBase, Map<String, String> parameters) {
            this.codeBase = codeBase;
            this.parameters = parameters;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public URL getDocumentBase() {
            return codeBase;
        }

        @Override
        public URL getCodeBase() {
            return codeBase;
        }

        @Override
        public String getParameter(String name) {
            return parameters.get(name);
        }

        @Override
        public AppletContext getAppletContext() {
            return null;
        }

        @Override
        public void appletResize(int width, int height) {
        }
    }

    /**
     * The server JVM: ConfigWebServer with the applet page servlet mapped (at /aldavio/configApplet; its real URL is not
     * in the repo) and a stand-in for the host web application's login at /aldavio/login, where the page sends a
     * visitor with no session.
     */
    public static final class AppletPage {
        static final String READY = "Applet page ready";

        public static void main(String[] args) throws Exception {
            Server server = ConfigWebServer.start();
            WebAppContext webApp = (WebAppContext) server.getHandler();
            webApp.addServlet(new ServletHolder(new HostLogin()), "/login");
            webApp.addServlet(new ServletHolder(new ConfigAppletServlet()), "/configApplet");
            System.out.println(READY);
            server.join();
        }
    }

    /** The host's sign-in as the servlets see it: the session holds "aldavio.user". */
    public static final class HostLogin extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            request.getSession(true).setAttribute("aldavio.user", request.getParameter("user"));
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }
}
