package com.aldavio.configuration.testsupport;

import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.indigo.utils.properties.PropertyFile;

import java.util.Properties;

/**
 * Sets up this JVM as the Web Start client the login window makes of it (the settings ConfigLoginGUI makes before
 * and at login), headless, against a {@link TestServer}. Config events reach the client from the server's broker,
 * whose port the test server picks.
 */
public final class WebstartClient {

    private WebstartClient() {
    }

    /** The client's IConfigManager (an RMI proxy to the server's CONFIG_SERVICE) for the user. */
    public static IConfigManager login(TestServer server, String user, String password) throws Exception {
        PropertyFile.getInstance().init(new Properties());
        PropertyFile.getInstance().setProperty("IS_WEBSTART", "True");
        PropertyFile.getInstance().setProperty("HTTP_PROTOCOL", "https");
        PropertyFile.getInstance().setProperty("WEB_SERVER_HOST", "127.0.0.1");
        PropertyFile.getInstance().setProperty("WEB_SERVER_PORT", String.valueOf(server.httpsPort));
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "127.0.0.1:" + server.brokerPort);
        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.APP_SERVER);
        System.setProperty("ServerPort", String.valueOf(server.rmiPort));
        System.setProperty("DB_URL", TestDatabase.URL);
        System.setProperty("DB_User", user);
        System.setProperty("DB_Password", password);
        return ConfigManagerFactory.getInstance().getConfigManager(TestDatabase.URL, user, password);
    }
}
