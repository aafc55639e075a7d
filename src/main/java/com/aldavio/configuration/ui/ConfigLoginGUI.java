/*
 * Runs a Swing login window that gathers a login ID and password, then opens the configuration
 * management GUI. On construction it asks the web server for the database URL to prefill host,
 * name and port, and sets shared PropertyFile settings for the remote connection. When Login is
 * pressed, a worker thread validates the form, stores the database credentials as system
 * properties, and may fetch the RMI port from the server. It then authenticates against the remote
 * admin service, builds a config manager and shows ConfigGUI. Progress updates and error handling
 * are posted back to the event dispatch thread.
 */
package com.aldavio.configuration.ui;

import com.indigo.neuron.gui.multimonitor.MultiMonitorUtilities;
import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.indigo.zclasses.UserProfile;
import com.jidesoft.icons.IconsFactory;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.aldavio.admin.commons.IRemoteService;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.configuration.ui.editor.PasswordFieldEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.configuration.webstart.ConfigWebstartProcessUtil;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.object.property.Property;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.Form;
import com.aldavio.library.ui.editor.StringEditor;
import com.aldavio.library.util.JIDEUtil;
import com.aldavio.library.util.ServletUtil;
import com.aldavio.library.util.StringUtils;
import com.aldavio.library.util.Util;
import com.aldavio.utils.role.Role;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ConfigLoginGUI {
    /**
     * Each property's name, trailing spaces included, is also its key in dataMap and in the map
     * returned by the form, so the lookups in validateDataMap and setSystemProerties depend on
     * these exact strings.
     */
    private Property dbHost = new Util.MapProperty("DB Host  ", String.class);
    private Property dbName = new Util.MapProperty("DB Name  ", String.class);
    private Property dbPort = new Util.MapProperty("DB Port ", Integer.class);
    private Property userName = new Util.MapProperty("Login ID", String.class);
    private Property userPassword = new Util.MapProperty("Password", String.class);
    /**
     * Initial values for every field, keyed by property name; filled in initialize and handed to
     * the form in setupGUI.
     */
    private Map<String, Object> dataMap;
    /**
     * Host used for the database URL request and as the fallback database host; set from a system
     * property, else the local address, else "localhost".
     */
    private String serverHost;
    public static final String DEFAULT_DB_NAME = "PTS";
    /**
     * Fallback port when the server's database URL cannot be split into host, port and name.
     */
    public static String DEFAULT_DB_PORT = "1521";
    private JFrame frame;
    private Form form;
    private JButton loginBtn;
    private JButton exitBtn;
    private JLabel label;
    private JProgressBar progressBar;
    /**
     * Passed to ConfigGUI on a successful login, so that window can report back and hide this
     * frame or re-enable the Login button.
     */
    private ConfigGUIListener listener = new ConfigGUIListener();

    /**
     * initialize must run before setupGUI because the form is filled from dataMap, and setupGUI
     * must run before setupActions because the buttons it wires are created there.
     */
    public ConfigLoginGUI() {
        initialize();
        setupGUI();
        setupActions();

    }

    public void showInFrame() {
        if (frame != null) {
            frame.setTitle("Aldavio Configuration Management");
            MultiMonitorUtilities.centerComponent(frame);
            frame.setVisible(true);
        }
    }

    /**
     * serverHost is resolved before the three default lookups below, because getDBUrl builds its
     * request URL from it and getDBHost falls back to it. Each of getDBHost, getDefaultDBName and
     * getDefaultDBPort calls parseDBURL, so each sends its own request to the server.
     */
    private void initialize() {
        setProperties();
        dataMap = new HashMap<String, Object>();
        serverHost = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_HOST.getValue());
        try {
            if (serverHost == null) {
                serverHost = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception e) {
            Log.logException(5, e);
            serverHost = "localhost";
        }
        // Uses the resolved serverHost, so the fallback chain above also decides the naming
        // provider URL.
        PropertyFile.getInstance().setProperty("java.naming.provider.url", serverHost);
        dataMap.put(dbHost.getPropertyName(), getDBHost());
        dataMap.put(dbName.getPropertyName(), getDefaultDBName());
        dataMap.put(dbPort.getPropertyName(), getDefaultDBPort());
        dataMap.put(userName.getPropertyName(), "");
        dataMap.put(userPassword.getPropertyName(), "");
    }

    /**
     * Resets PropertyFile to an empty Properties before setting any values, so only the entries
     * set here (and later ones) are present. The web server port comes from the login-port system
     * property, defaulting to "443".
     */
    private void setProperties() {
        PropertyFile.getInstance().init(new Properties());
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.IS_WEBSTART.name(), "True");
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.HTTP_PROTOCOL.name(), "https");
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_HOST.name(), System.getProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_HOST.getValue()));
        String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_PORT.name(), System.getProperty(loginPort, "443"));
        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.APP_SERVER);
    }

    private void setupGUI() {
        // Only login ID and password are editable; host, port and name stay in dataMap with the
        // values computed in initialize.
        form = new Form(Arrays.asList(new Form.PropertyEditorInfo(userName,new StringEditor()),new Form.PropertyEditorInfo(userPassword,new PasswordFieldEditor(false))));
        form.set(dataMap);
        frame = new JFrame();
        loginBtn = new JButton("Login");
        exitBtn = new JButton("Exit");
        label = new JLabel("Progress");
        // Range 0 to 6 matches the numbered steps passed to setProgress during login; 0 is the
        // idle state.
        progressBar = new JProgressBar(0, 6);
        progressBar.setStringPainted(true);
        progressBar.setName("Progress");
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(label);
        panel.add(progressBar);
        JOptionPane optionPane = new JOptionPane(form, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[] { loginBtn, exitBtn }, null);
        frame.setLayout(new FlowLayout(FlowLayout.CENTER));
        frame.add(optionPane);
        frame.add(panel);
        frame.setAlwaysOnTop(true);
        frame.setIconImage(IconsFactory.getImageIcon(getClass(), ConfigConstants.ICON_NAME.FRAME_IMAGE.toString()).getImage());
        // Frame width follows the option pane; the extra 100 pixels of height leave room for the
        // progress panel beneath it.
        frame.setSize((int) optionPane.getPreferredSize().getWidth(), (int) optionPane.getPreferredSize().getHeight() + 100);
        frame.setResizable(false);
        // Closing the window does nothing on its own and goes through closeGUI, so the user must
        // confirm before the process exits.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeGUI();
            }
        });

    }

    /**
     * Enter anywhere in the window and a click on Login both lead to startLogin, so the same
     * enabled-button guard applies to either.
     */
    private void setupActions() {
        loginBtn.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startLogin();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        loginBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startLogin();
            }
        });
        exitBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeGUI();
            }
        });

    }

    /**
     * The disabled Login button acts as the lock against a second login running at the same time.
     * It is enabled again only by the error handler below or by the listener's failed callback.
     */
    private void startLogin() {
        if (!loginBtn.isEnabled()) {
            return;
        }
        loginBtn.setEnabled(false);
        // The login makes network calls, so it runs off the event dispatch thread to keep the
        // window responsive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    performLoginAction();
                } catch (final Exception e) {
                    Log.logException(5, e.getMessage(), e);
                    // UI changes after a failure are posted to the event dispatch thread because
                    // this code runs on the worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            UIUtils.showError(e.getMessage(), frame.getContentPane());
                            loginBtn.setEnabled(true);
                            setProgress(0, "Progress");
                        }
                    });
                }
            }
        }, "ConfigLogin").start();
    }

    /**
     * Steps run in order: validate, publish credentials as system properties, optionally fetch the
     * RMI port, authenticate, create the config manager, then show ConfigGUI. Any exception ends
     * the sequence and is handled in startLogin.
     */
    private void performLoginAction() throws Exception {
        Map resultMap = (Map) form.get();
        setProgress(1, "Validating Fields");
        validateDataMap(resultMap);
        setSystemProerties(resultMap);
        // These are read back from the system properties just set by setSystemProerties, so both
        // the authentication and the config manager use the same values.
        String dbUrl = System.getProperty("DB_URL");
        final String userName = System.getProperty("DB_User");
        String userPwd = System.getProperty("DB_Password");
        boolean rmiLookUpStatus = Boolean.valueOf(System.getProperty(ConfigConstants.SYSTEM_PROPERTY.DO_RMI_LOOKUP.getValue(), ConfigConstants.SYSTEM_PROPERTY.DO_RMI_LOOKUP.getDefaultValue()));
        if (rmiLookUpStatus) {
            // The port is stored before authenticateUser so it is already set when the remote
            // service lookup runs.
            String rmiPort = getRMIPort();
            System.setProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue(), rmiPort);
        }
        setProgress(2, "Initializing ConfigManager");
        UserProfile up = authenticateUser(userName, userPwd);
        // A null profile from the admin service is treated as bad credentials.
        if (up == null) {
            throw new Exception("Invalid UserName/Password");
        }
        List<Role> userRoles = up.getRoles();
        setProgress(3, "Initializing ConfigManager");
        Log.info(ConfigLoginGUI.class.getName(), "performLoginAction", "Attempting to reterive Config Manager with DB Url :" + dbUrl);
        final IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager(dbUrl, userName, userPwd);
        setProgress(4, "Starting ConfigManagerStartup");
        setProgress(5, "Setting up Config GUI components");
        final List<String> roles = new ArrayList<String>();
        for(Role r : userRoles) {
        	roles.add(r.getName());
        }
        ConfigHelper.setUserRoles(roles);
        ConfigHelper.setCurrentUser(userName); // as the other launchers do: descriptor permissions are granted to this user
        final ConfigGUI cgui = new ConfigGUI(configManager, userName, true);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The title appends the role list's toString directly after the name, e.g. user
                // "cfg" with one role ADMIN gives "Configuration Management - cfg[ADMIN]".
                cgui.showInFrame("Configuration Management - "+userName+roles, new Dimension(900, 700), listener);
            }
        });
       
    }

    private UserProfile authenticateUser(String userName, String userPwd) throws Exception {
        IRemoteService remoteService = getRemoteService();
        return remoteService.authenticateUser(userName, userPwd);
    }

    /**
     * Any result that is not an IRemoteService, null included, is turned into an exception naming
     * the returned object.
     */
    private IRemoteService getRemoteService() throws Exception {
        Remote remote = ConfigWebstartProcessUtil.lookupRemoteObject("REMOTE_ADMIN_SERVICE");
        if (!(remote instanceof IRemoteService)) {
            throw new Exception("Failed retreiving Admin Service, returned object : " + remote);
        }
        return (IRemoteService) remote;
    }

    /**
     * Safe to call from any thread: off the event dispatch thread it reposts itself with
     * invokeLater, and queued updates run in call order, so the label and bar show steps in
     * sequence.
     */
    private void setProgress(final int step, final String text) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setProgress(step, text);
                }
            });
            return;
        }
        progressBar.setValue(step);
        label.setText(text);
    }

    /**
     * Posts a context-type request for "remoteAuthenticationPort" to the server_property servlet
     * and expects a String back. An ErrorObject reply becomes an exception wrapping its throwable;
     * a reply of any other type fails at the cast. Every failure is logged and rethrown to
     * performLoginAction, and the stream is closed in all cases.
     */
    private String getRMIPort() throws Exception {
        String serverPort = ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue();
        String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
        ObjectInputStream stream = null;
        Object responseObject = null;
        try {
            Log.info(getClass().getName(), "getRMIPort", "Attempting to retreive " + serverPort + " from server host : " + serverHost);
            // Fails early if the configured login port is not a number
            Integer.parseInt(System.getProperty(loginPort, "443"));
            stream = ServletUtil.postObjects(ConfigManagerProcess.getWebURL() + "/aldavio/server_property", new RequestProperty("remoteAuthenticationPort",RequestProperty.TYPE.CONTEXT.name()));
            responseObject = stream.readObject();
            if (responseObject instanceof ErrorObject) {
                ErrorObject error = (ErrorObject) responseObject;
                throw new Exception(error.getThrowable());
            }
            String rmiPort = (String) responseObject;
            Log.info(getClass().getName(), "getRMIPort", "Retreived " + serverPort + " successfully from  " + serverHost);
            return rmiPort;
        } catch (Exception e) {
            Log.logException(5, e.getMessage(), e);
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Requests the system-type "DB_URL" value from the server_property servlet over https at
     * serverHost and the login port, defaulting to 443. Errors are logged and rethrown; parseDBURL
     * catches them.
     */
    private String getDBUrl() throws Exception {
        String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
        String dbUrl = null;
        ObjectInputStream stream = null;
        Object responseObject = null;
        try {
            Log.info(getClass().getName(), "getDBUrl", "Attempting to retreive " + dbUrl + " from server host : " + serverHost);
            int port = Integer.parseInt(System.getProperty(loginPort, "443"));
            stream = ServletUtil.postObjects("https://" + serverHost + ":" + port + "/aldavio/server_property", new RequestProperty("DB_URL",RequestProperty.TYPE.SYSTEM.name()));
            responseObject = stream.readObject();
            if (responseObject instanceof ErrorObject) {
                ErrorObject error = (ErrorObject) responseObject;
                throw new Exception(error.getThrowable());
            }
            dbUrl = (String) responseObject;
            Log.info(getClass().getName(), "getDBUrl", "Retreived " + dbUrl + " successfully from  " + serverHost);
            return dbUrl;
        } catch (Exception e) {
            Log.logException(5, e.getMessage(), e);
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * A field with a null value fails on toString before the emptiness check is reached, so this
     * also ends the login with an exception, just a different one.
     */
    private void validateDataMap(Map resultMap) throws Exception {
        if (StringUtils.nullOrEmpty(resultMap.get(dbHost.getPropertyName()).toString()) || StringUtils.nullOrEmpty(resultMap.get(dbPort.getPropertyName()).toString()) || StringUtils.nullOrEmpty(resultMap.get(dbName.getPropertyName()).toString()) || StringUtils.nullOrEmpty(resultMap.get(userName.getPropertyName()).toString()) || StringUtils.nullOrEmpty(resultMap.get(userPassword.getPropertyName()).toString())) {
            throw new Exception("The fields can not be empty");
        }
    }

    /**
     * Callbacks from ConfigGUI: success hides the login window, failure resets it for another try.
     * Both hop to the event dispatch thread before touching Swing components.
     */
    private class ConfigGUIListener extends Util.AbstractStatusListener {
        @Override
        public void succeeded(Object result) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    frame.setVisible(false);
                }
            });
        }

        @Override
        public void failed(Object message, Throwable e) {
            Log.error(ConfigLoginGUI.class.getName(), "failed", "Error occurred in launching Config webstart " + e.getMessage());
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    loginBtn.setEnabled(true);
                    setProgress(0, "Progress");
                }
            });
        }
    }

    private void closeGUI() {
        // Only a Yes answer exits; No or closing the dialog leaves the login window open.
        int retVal = JOptionPane.showConfirmDialog(frame, "This will exit from Configuration Management login process." + "Do you wish to continue??", "Confirm Exit", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        if (retVal == JOptionPane.YES_OPTION) {
            frame.dispose();
            System.exit(0);
        }
    }

    private void setSystemProerties(Map resultMap) {
        String dbUrl = "jdbc:oracle:thin:@" + resultMap.get(dbHost.getPropertyName()) + ":" + resultMap.get(dbPort.getPropertyName()) + ":" + resultMap.get(dbName.getPropertyName());
        String dbUserId = resultMap.get(userName.getPropertyName()).toString();
        String dbPwd = resultMap.get(userPassword.getPropertyName()).toString();
        System.setProperty("DB_URL", dbUrl);
        System.setProperty("DB_User", dbUserId);
        System.setProperty("DB_Password", dbPwd);
    }

    private String[] parseDBURL() {
        String[] urlItems = null;
        try {
            String dbURL = getDBUrl();
            String rightPart = dbURL.substring(dbURL.lastIndexOf("@") + 1);
            urlItems = rightPart.split(":");
        } catch (Exception e) {
            Log.notice(ConfigLoginGUI.class.getName(), "parseDBURL", "Cannot parse the dbURL , Reason : " + e.getMessage());
        }
        return urlItems;
    }

    /**
     * Index 0 of a three-part split is the host; otherwise the web server host is used instead.
     */
    private String getDBHost() {
        String defaultDBhost = null;
        String[] urlItems = parseDBURL();
        if (urlItems != null && urlItems.length == 3) {
            defaultDBhost = urlItems[0];
        } else {
            defaultDBhost = serverHost;
            Log.notice(ConfigLoginGUI.class.getName(), "getDefaultDBName", "Cannot parse the urlItems " + urlItems + " Hence pointing to defautDBName " + DEFAULT_DB_NAME);
        }
        return defaultDBhost;
    }

    /**
     * Index 2 of a three-part split is the database name; otherwise DEFAULT_DB_NAME.
     */
    private String getDefaultDBName() {
        String defaultDBName = null;
        String[] urlItems = parseDBURL();
        if (urlItems != null && urlItems.length == 3) {
            defaultDBName = urlItems[2];
        } else {
            defaultDBName = DEFAULT_DB_NAME;
            Log.notice(ConfigLoginGUI.class.getName(), "getDefaultDBName", "Cannot parse the urlItems " + urlItems + " Hence pointing to defautDBName " + DEFAULT_DB_NAME);
        }
        return defaultDBName;
    }

    /**
     * Index 1 of a three-part split is the port, kept as a String; otherwise DEFAULT_DB_PORT.
     */
    public String getDefaultDBPort() {
        String defaultDBPort = null;
        String[] urlItems = parseDBURL();
        if (urlItems != null && urlItems.length == 3) {
            defaultDBPort = urlItems[1];
        } else {
            defaultDBPort = DEFAULT_DB_PORT;
            Log.notice(ConfigLoginGUI.class.getName(), "getDefaultDBPort", "Cannot parse the urlItems " + urlItems + " Hence pointing to defaultDBPort " + DEFAULT_DB_PORT);
        }
        return defaultDBPort;
    }

    /**
     * The look and feel is installed on the event dispatch thread before the login window is
     * built, so the window's components use it.
     */
    public static void main(String[] args) {
        JIDEUtil.verifyLicence();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
                LookAndFeelFactory.installJideExtension(5);
                new ConfigLoginGUI().showInFrame();
            }
        });
    }
}
