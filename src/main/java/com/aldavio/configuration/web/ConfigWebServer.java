package com.aldavio.configuration.web;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.base.AldavioProcess;

import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The server process: the config-change JMS broker, and the /aldavio web application over HTTPS, whose start
 * creates the config services with their RMI registry in this JVM.
 * System properties: DB_URL, DB_User, DB_Password (the config store), HttpsPort (8443), BrokerPort (61616),
 * remoteAuthenticationPort / remoteAuthenticationPort2 (the RMI registry and export ports, 12950 and 12951),
 * KeyStore / KeyStorePassword (the server's key), WebAppDir (src/main/webapp).
 */
public class ConfigWebServer {

  public static void main(String[] args) throws Exception {
    start().join();
  }

  public static Server start() throws Exception {
    String host = System.getProperty("ServerHost", "127.0.0.1");
    System.setProperty("java.rmi.server.hostname", System.getProperty("java.rmi.server.hostname", host));
    PropertyFile.getInstance().init(new Properties());
    // the config notifier of this process reaches the broker started here (JMSTopic takes its port from BrokerPort)
    PropertyFile.getInstance().setProperty("java.naming.provider.url", host);
    AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.APP_SERVER);

    BrokerService broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://" + host + ":" + System.getProperty("BrokerPort", "61616"));
    broker.start();

    Server server = new Server();
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(System.getProperty("KeyStore", "target/ssl/server.p12"));
    ssl.setKeyStorePassword(System.getProperty("KeyStorePassword", "changeit"));
    HttpConfiguration https = new HttpConfiguration();
    https.addCustomizer(new SecureRequestCustomizer());
    ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
    connector.setHost(host);
    connector.setPort(Integer.parseInt(System.getProperty("HttpsPort", "8443")));
    server.addConnector(connector);

    WebAppContext webApp = new WebAppContext(System.getProperty("WebAppDir", "src/main/webapp"), "/aldavio");
    webApp.setInitParameter("remoteAuthenticationPort", System.getProperty("remoteAuthenticationPort", "12950"));
    webApp.setInitParameter("remoteAuthenticationPort2", System.getProperty("remoteAuthenticationPort2", "12951"));
    webApp.setParentLoaderPriority(true);
    webApp.setThrowUnavailableOnStartupException(true);
    webApp.addBean(new ServletContextHandler.Initializer(webApp, new JettyJasperInitializer())); // JSP support (configApplet.jsp)
    server.setHandler(webApp);
    try {
      server.start();
    } catch (Exception e) {
      try {
        server.stop();
      } catch (Exception stopError) {
        e.addSuppressed(stopError);
      }
      try {
        broker.stop();
      } catch (Exception stopError) {
        e.addSuppressed(stopError);
      }
      throw e;
    }
    Log.notice(ConfigWebServer.class.getName(), "start", "Server started on https://" + host + ":" + connector.getLocalPort() + "/aldavio");
    return server;
  }
}
