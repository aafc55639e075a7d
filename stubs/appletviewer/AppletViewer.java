/* Stand-in for the browser's Java plug-in (the part the JDK's appletviewer tool once played): browsers no longer
 * run applets. It opens the applet page, signing in at the host's web login first when the page sends it there,
 * reads the page's <applet> tag, and hosts the applet the tag names in a frame: the tag's code base (against the
 * page), its size and its <param>s, then init and start on an applet thread; closing the frame stops and destroys
 * the applet. The applet's classes come from this JVM's class path (the plug-in would load the tag's archives).
 * Usage: AppletViewer <page URL> <user> <password>   (bin/applet.sh) */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringEscapeUtils;

public class AppletViewer implements AppletStub {

    private static final Pattern APPLET = Pattern.compile("<applet\\s([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    private final URL documentBase;
    private final URL codeBase;
    private final Map<String, String> parameters;

    AppletViewer(URL documentBase, URL codeBase, Map<String, String> parameters) {
        this.documentBase = documentBase;
        this.codeBase = codeBase;
        this.parameters = parameters;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: AppletViewer <page URL> <user> <password>");
            System.exit(2);
        }
        CookieHandler.setDefault(new CookieManager()); // keeps the web session, as the browser does
        URL page = new URL(args[0]);
        HttpURLConnection connection = get(page);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) { // no session: the host's login
            URL login = new URL(page, connection.getHeaderField("Location"));
            HttpURLConnection signIn = (HttpURLConnection) login.openConnection();
            signIn.setDoOutput(true);
            try (OutputStream out = signIn.getOutputStream()) {
                out.write(("user=" + URLEncoder.encode(args[1], "UTF-8") + "&password=" + URLEncoder.encode(args[2], "UTF-8"))
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (signIn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println("The web login at " + login + " refused the sign-in (HTTP " + signIn.getResponseCode() + ")");
                System.exit(1);
            }
            connection = get(page);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(page + " answered HTTP " + connection.getResponseCode());
        }
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher tag = APPLET.matcher(html);
        if (!tag.find()) {
            throw new IOException("No <applet> on " + page);
        }
        Map<String, String> attributes = attributes(tag.group(1));
        Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> a = attributes(param.group(1));
            parameters.put(a.get("name"), a.get("value"));
        }
        URL codeBase = new URL(page, attributes.containsKey("codebase") ? attributes.get("codebase") : ".");
        Applet applet = (Applet) Class.forName(attributes.get("code")).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletViewer(page, codeBase, parameters));

        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Applet " + attributes.get("code") + " - " + page);
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) { // the browser leaves the page
                    applet.stop();
                    applet.destroy();
                    frame.dispose();
                    SwingUtilities.invokeLater(() -> System.exit(0));
                }
            });
            applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));
            frame.add(applet);
            frame.pack();
            frame.setVisible(true);
        });
        applet.init(); // the plug-in's applet thread
        applet.start();
        SwingUtilities.invokeLater(applet::validate); // lays out what init added
    }

    private static HttpURLConnection get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            attributes.put(m.group(1), StringEscapeUtils.unescapeHtml(m.group(2)));
        }
        return attributes;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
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
