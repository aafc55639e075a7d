/*
 * Starts the Configuration Management GUI after login. startup first runs init, which sets up
 * logging and resolves the server host. init then asks the server over HTTPS for the DB URL and DB
 * user and publishes these, with the server host and port, as system properties and as
 * PropertyFile defaults. startup reads those system properties back and obtains a config manager
 * for the user's sub id and DB password. It then layers per-user properties over the PropertyFile,
 * records the user and roles in ConfigHelper, and shows the GUI on the Swing event thread while
 * reporting progress on the login frame. ConfigGUIListener closes the login frame whether the GUI
 * launch succeeds or fails.
 */
package com.aldavio.webstart;

import com.indigo.utils.Log;
import com.indigo.utils.db.UserSession;
import com.indigo.utils.gui.ResourceBundleAccess;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.clientstartup.AuthenticationResult;
import com.aldavio.clientstartup.BasketServerDescriptor;
import com.aldavio.clientstartup.ILoginFrame;
import com.aldavio.clientstartup.Profile;
import com.aldavio.configstartup.IConfigStartUp;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.RequestProperty;
import com.aldavio.configuration.ui.ConfigGUI;
import com.aldavio.configuration.ui.ConfigLoginGUI;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.event.ErrorObject;
import com.aldavio.library.object.property.Property;
import com.aldavio.library.util.JIDEUtil;
import com.aldavio.library.util.ServletUtil;
import com.aldavio.library.util.Util;
import com.aldavio.utils.gui.SessionTimeoutManager;
import com.aldavio.utils.rmi.RMIUtil;

import java.awt.Dimension;
import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * IConfigStartUp implementation for Config Management
 *
 */

// This class starts up the Config Manager
public class ConfigWebStartUpProcess implements IConfigStartUp
{
    /**
     * Resolved once in init and reused afterwards as the HTTPS host for the server property
     * requests, the SERVER_HOST system property and the naming provider URL.
     */
    private String serverHost;
    // DB Host / name / port used to build the DB URL.

    private Property dbHost = new Util.MapProperty("DB Host  ", String.class);

    /**
     * The property names of these fields are the keys under which init stores DB defaults and
     * empty login values in dataMap.
     */
    private Property dbName = new Util.MapProperty("DB Name  ", String.class);

    private Property dbPort = new Util.MapProperty("DB Port ", Integer.class);

    private Property userName = new Util.MapProperty("Login ID", String.class);

    private Property userPassword = new Util.MapProperty("Password", String.class);

    /**
     * Filled in init and read by setSystemProerties to assemble the JDBC URL.
     */
    private Map<String, Object> dataMap;

    public static final String DEFAULT_DB_NAME = "PTS";

    private static final String SEGOE_FONT_NAME = "Segoe UI";

    private static final String TAHOMA_FONT_NAME = "Tahoma";

    /**
     * Used as the port when the server's DB URL cannot be split into host, port and name.
     */
    public static String DEFAULT_DB_PORT = "1521";

    /**
     * Initialise Process
     */
    private void init(AuthenticationResult result)
    {
        JIDEUtil.verifyLicence();
        // Logging must be set up first, before the lookups below log their results.
        intializeLogging(result);
        serverHost = System.getProperty("LoginHost");
        try
        {
            // The LoginHost system property wins; otherwise the local address is used, and
            // "localhost" is used when resolution throws.
            if (serverHost == null)
            {
                serverHost = InetAddress.getLocalHost().getHostAddress();
            }
        }
        catch (Exception e)
        {
            Log.logException(5, e);
            serverHost = "localhost";
        }

        System.out.println("Launching Config Web Start For App Server :" + serverHost);
        dataMap = new HashMap<String, Object>();
        // Each of these three getters calls parseDBURL, so init makes three separate HTTPS
        // requests for the DB URL.
        dataMap.put(dbHost.getPropertyName(), getDBHost());
        dataMap.put(dbName.getPropertyName(), getDefaultDBName());
        dataMap.put(dbPort.getPropertyName(), getDefaultDBPort());
        dataMap.put(userName.getPropertyName(), "");
        dataMap.put(userPassword.getPropertyName(), "");
        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.CONFIG_MANAGEMENT);
        // Must run after dataMap is filled, because it builds DB_URL from these entries. It also
        // requires remoteAuthenticationPort to be set, since System.setProperty throws
        // NullPointerException on a null value.
        setSystemProerties(dataMap);
        // Resets the PropertyFile to a fresh, empty Properties before setting defaults; startup
        // later layers per-user properties on top.
        setProperties();

        setDefaultXPFonts();
    }

    /**
     * Sets the default font for XP
     */
    private void setDefaultXPFonts()
    {
        Log.notice("ConfigWebStartUpProcess", "setDefaultXPFonts", "Setting default XP font Tahoma...");
        // Using UIDefaults to only change font type, keeping font size and style
        // the same.
        Enumeration<Object> keyEnum = UIManager.getDefaults().keys();
        while (keyEnum.hasMoreElements())
        {
            Object key = keyEnum.nextElement();
            Object value = UIManager.get(key);

            // Checking whether value has the Neuron default font and instance of
            // FontUIResource
            if (value instanceof FontUIResource)
            {
                FontUIResource fontRes = (FontUIResource) value;
                String fontName = fontRes.getFontName();
                // startsWith also matches variants whose names begin with "Segoe UI". Example:
                // Segoe UI 12 bold becomes Tahoma 11 bold, because size drops by one and style is
                // kept.
                if (fontName.startsWith(SEGOE_FONT_NAME))
                {
                    // Replacing the new font with Tahoma.
                    String fontToUse = TAHOMA_FONT_NAME;
                    int fontSize = fontRes.getSize() - 1;
                    int fontStyle = fontRes.getStyle();
                    FontUIResource fontUIRes = new FontUIResource(fontToUse, fontStyle, fontSize);
                    // Writes back under the same key while iterating a key enumeration obtained
                    // beforehand.
                    UIManager.put(key, fontUIRes);
                }
            }

        }
        Log.notice("ConfigWebStartUpProcess", "setDefaultXPFonts", "Fonts updated...");
    }

    /**
     * Intializes the Logging Utilities and sets the logging information
     *
     * @param result
     */
    private void intializeLogging(AuthenticationResult result)
    {
        // Example: a root directory of /app yields /app/data/logs on Unix-style separators.
        String logDir = result.getRootDirectory() + File.separator + "data" + File.separator + "logs";
        Log.init(logDir);
    }

    /**
     * Launches the Config Management GUI.
     * <ol>
     * <li> Initializes System Properties and System Logger appropriately
     * <li> Retrieves the Config Manager for the user's profile
     * <li> Loads the user properties and roles
     * <li> Shows the Config GUI and closes the login frame
     * </ol>
     *
     * @param appServerHosts
     * @param appServerPorts
     * @param loginFrame
     * @param isDownloadJars
     * @param classpath
     * @param rmiSslEnabled
     * @param startLocate
     * @param result
     */
    public void startup(String[] appServerHosts, int[] appServerPorts, ILoginFrame loginFrame, boolean isDownloadJars, URL[] classpath, final boolean rmiSslEnabled, boolean startLocate, AuthenticationResult result)
    {
        // init must run first, because the DB_URL system property read below is set there.
        init(result);

        List<BasketServerDescriptor> appServerDescriptor = new ArrayList<BasketServerDescriptor>();

        for (int i = 0; i < appServerHosts.length; i++)
        {
            appServerDescriptor.add(new BasketServerDescriptor(appServerHosts[i], appServerPorts[i]));
        }

        loginFrame.setMinimumProgress(0);
        // Progress advances from 0 through 5 as the stages below complete; on any failure it
        // returns to 0 so the user can retry.
        loginFrame.setMaximumProgress(6);
        loginFrame.setProgress(0);
        loginFrame.setStatusMessage("Retrieving information to Launch Config GUI.");
        loginFrame.setProgress(1);

        try
        {
            /*
             * Enable SSL for RMI if requested.
             */
            if (rmiSslEnabled)
                RMIUtil.setRmiSslEnabled(true);

            Profile profile = result.getUserProfile();
            // A result without a profile shows the invalid-user message and resets the frame
            // instead of launching.
            if (profile == null)
            {
                loginFrame.setStatusMessage(ResourceBundleAccess.getInstance().getString("error.neuronapp.invalid_user.message"));
                loginFrame.setProgress(0);
                loginFrame.reset();
                return;
            }
            String dbUrl = System.getProperty("DB_URL");
            // This local String shadows the userName Property field for the rest of the method;
            // from here on it is the profile's sub id, which is also used as the DB user for the
            // config manager.
            String userName = profile.getSubId();
            String userPwd = profile.getDbPassword();
            System.setProperty("DB_Password", userPwd);
            // Parsed with Boolean.valueOf, so any value other than "true" (case-insensitive)
            // disables the lookup.
            boolean doRMILookup = Boolean.valueOf(System.getProperty(ConfigConstants.SYSTEM_PROPERTY.DO_RMI_LOOKUP.getValue(), ConfigConstants.SYSTEM_PROPERTY.DO_RMI_LOOKUP.getDefaultValue()));
            if (doRMILookup)
            {
                String rmiServerPort = System.getProperty("remoteAuthenticationPort");
                // Overwrites the SERVER_PORT value that init set from the same property.
                System.setProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue(), rmiServerPort);
            }

            Log.notice(ConfigWebStartUpProcess.class.getName(), "startup", "Attempting to reterive Config Manager with DB Url :" + dbUrl);
            loginFrame.setProgress(2);
            loginFrame.setStatusMessage("Retrieving Config Manager.");
            // Uses the DB URL assembled in init together with the profile's sub id and DB
            // password.
            IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager(dbUrl, userName, userPwd);

            // Launch the GUI after setting the status Message.
            loginFrame.setProgress(3);
            loginFrame.setStatusMessage("Setting up Config GUI components");

            loginFrame.setStatusMessage("Caching User Roles.");
            loginFrame.setProgress(4);

            // Returns null when loading is disabled or fails, in which case the PropertyFile keeps
            // only the defaults from setProperties.
            Properties props = initProperties(profile.getSubId());

            PropertyFile propertyFile = PropertyFile.getInstance();
            // Keys and values are cast to String; a non-String entry throws ClassCastException,
            // which the Throwable handler below reports as a startup error.
            if (props != null)
                for (Map.Entry<Object, Object> prop : props.entrySet())
                    propertyFile.setProperty((String) prop.getKey(), (String) prop.getValue());

            // fetch the user roles info and set it to ConfigHelper
            List<String> userRoles = profile.getRoles();
            // ConfigHelper must know the user and roles before the GUI is created below.
            String userID = profile.getSubId();
            ConfigHelper.setCurrentUser(userID);
            ConfigHelper.setUserRoles(userRoles);
            Log.notice(ConfigWebStartUpProcess.class.getName(), "startup", "Setting User Roles as:" + userRoles);

            loginFrame.setProgress(5);
            loginFrame.setStatusMessage("Launching Configuration Management");
            // The final flag passed here is fixed to true for this launch path.
            final ConfigGUI cgui = new ConfigGUI(configManager, userName, true);
            final ConfigGUIListener listener = new ConfigGUIListener(loginFrame);
            // The Thread is never started; invokeLater runs its run method on the Swing event
            // thread, and the frame title appends the role list, for example "Configuration
            // Management - jdoe[ADMIN]".
            Thread t = new Thread()
            {
                public void run()
                {
                    cgui.showInFrame("Configuration Management - " + userName + userRoles, new Dimension(900, 700), listener);
                }
            };
            SwingUtilities.invokeLater(t);
            if (profile.isPasswordManagementEnabled())
            {
                // The session timeout manager is started only for profiles with password
                // management enabled.
                SessionTimeoutManager.getInstance(userName);
                Log.notice(getClass().getName(), "startup", "SessionTimeoutManager started");
            }
            else
            {
                Log.notice(getClass().getName(), "startup", "SessionTimeoutManager not started");
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, including errors from the RMI setup and the config manager lookup,
            // ends here and leaves the login frame open for another attempt.
            Log.error("ConfigWebStartUpProcess", "startup", t);
            loginFrame.setStatusMessage(ResourceBundleAccess.getInstance().getString("error.neuronapp.startup.message"));
            // just reset the progress and allow the user to retry the login
            // attempt.
            // close the process if the user would like to.
            loginFrame.setProgress(0);
        }
    }

    /**
     * Fetches the config management user properties for the given sub id
     * when LOAD_CONFIGDESCRIPTION_PROPERTIES is enabled; returns null otherwise
     * or on failure.
     *
     * @param subId
     */
    private Properties initProperties(String subId)
    {
        Properties props = null;
        // Defaults to "true", so the lookup runs unless the system property is explicitly set to
        // another value.
        String prop = System.getProperty(ConfigConstants.SYSTEM_PROPERTY.LOAD_CONFIGDESCRIPTION_PROPERTIES.getValue(), "true");
        boolean loadPropertiesFromConfig = Boolean.valueOf(prop);

        Log.info(getClass().getName(), "loadProperties", "Property : LOAD_CONFIGDESCRIPTION_PROPERTIES, Value : " + loadPropertiesFromConfig);
        if (loadPropertiesFromConfig)
        {
            try
            {
                // Loads the "config_management_user" properties stored for this sub id.
                props = UserSession.fetchPropertiesFromConfig("config_management_user", subId);
            }
            catch (Exception e)
            {
                Log.notice(getClass().getName(), "initProperties", "Exception while initializing property file " + e.getMessage());
            }
        }

        return props;
    }

    private void setProperties()
    {
        // Set a default property
        PropertyFile.getInstance().init(new Properties());
        // These defaults mark a web start session over https, targeting the LoginHost system
        // property and the login port (default 443).
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.IS_WEBSTART.name(), "True");
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.HTTP_PROTOCOL.name(), "https");
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_HOST.name(), System.getProperty("LoginHost"));

        String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_PORT.name(), System.getProperty(loginPort, "443"));

        // The key here comes from getValue() rather than name(), unlike the other keys set above.
        PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.JAVA_NAMING_PROVIDER_URL.getValue(), serverHost);

    }

    private String getDBUrl() throws Exception
    {
        String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
        String dbUrl = null;
        ObjectInputStream stream = null;
        try
        {
            Log.notice(getClass().getName(), "getDBUrl", "Attempting to retreive " + dbUrl + " from server host : " + serverHost);
            // Port comes from the system property named by LOGIN_PORT, defaulting to 443; a
            // non-numeric value throws NumberFormatException, which is logged and rethrown.
            int port = Integer.parseInt(System.getProperty(loginPort, "443"));

            stream = ServletUtil.postObjects("https://" + serverHost + ":" + port + "/aldavio/server_property", new RequestProperty("DB_URL", RequestProperty.TYPE.SYSTEM.name()));
            Object responseObject = stream.readObject();
            // The server sends an ErrorObject on failure; its throwable is wrapped and thrown so
            // that callers see an exception instead of a value.
            if (responseObject instanceof ErrorObject)
            {
                ErrorObject error = (ErrorObject) responseObject;
                throw new Exception(error.getThrowable());
            }

            dbUrl = (String) responseObject;
            Log.notice(getClass().getName(), "getDBUrl", "Retreived " + dbUrl + " successfully from  " + serverHost);
            return dbUrl;
        }

        catch (Exception e)
        {
            Log.logException(5, e.getMessage(), e);
            // Rethrown after logging; parseDBURL catches it and returns null.
            throw e;
        }

        finally
        {
            // Closes the response stream on both success and failure paths.
            if (stream != null)
                stream.close();
        }

    }

    private void setSystemProerties(Map resultMap)
    {
        // Example: host "dbhost", port "1521" and name "PTS" give
        // "jdbc:oracle:thin:@dbhost:1521:PTS".
        String dbUrl = "jdbc:oracle:thin:@" + resultMap.get(dbHost.getPropertyName()) + ":" + resultMap.get(dbPort.getPropertyName()) + ":" + resultMap.get(dbName.getPropertyName());
        System.setProperty("DB_URL", dbUrl);

        // DB_USER is retrieved from Server.
        try
        {
            // If the server request fails, DB_User is left unset and only an error is logged, so
            // init continues.
            System.setProperty("DB_User", getDBUser());
        }
        catch (Exception e)
        {
            Log.error(ConfigWebStartUpProcess.class.getName(), "setSystemProerties", "Error in getting DBUser " + e.getMessage());
        }

        System.setProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_HOST.getValue(), serverHost);
        System.setProperty(ConfigConstants.SYSTEM_PROPERTY.SERVER_PORT.getValue(), System.getProperty("remoteAuthenticationPort"));
    }

    /**
     * This method will return the DB URL items as an array for defaults
     */
    private String[] parseDBURL()
    {
        String[] urlItems = null;
        try
        {
            String dbURL = getDBUrl();
            // Takes everything after the last "@" and splits on ":". Example:
            // "jdbc:oracle:thin:@dbhost:1521:PTS" gives ["dbhost", "1521", "PTS"]. Returns null
            // when the request fails.
            String rightPart = dbURL.substring(dbURL.lastIndexOf("@") + 1);
            urlItems = rightPart.split(":");
        }
        catch (Exception e)
        {
            Log.notice(ConfigWebStartUpProcess.class.getName(), "parseDBURL", "Cannot parse the dbURL , Reason : " + e.getMessage());
        }

        return urlItems;
    }

    /**
     * This method will read from the dbURL and return the relevent database
     * host ..
     */
    private String getDBHost()
    {
        String defaultDBhost = null;
        String[] urlItems = parseDBURL();
        // Only a three-part result is trusted; any other count, or null, falls back to serverHost.
        if (urlItems != null && urlItems.length == 3)
            defaultDBhost = urlItems[0];
        else
        {
            defaultDBhost = serverHost;
            Log.notice(ConfigWebStartUpProcess.class.getName(), "getDefaultDBName", "Cannot parse the urlItems " + urlItems + " Hence pointing to defautDBName " + DEFAULT_DB_NAME);

        }

        return defaultDBhost;
    }

    /**
     * This method will read from the dbURL and return the relevant database
     * name .
     */
    private String getDefaultDBName()
    {
        String defaultDBName = null;
        String[] urlItems = parseDBURL();
        // Index 2 is the database name; otherwise DEFAULT_DB_NAME "PTS" is used.
        if (urlItems != null && urlItems.length == 3)
            defaultDBName = urlItems[2];
        else
        {
            defaultDBName = DEFAULT_DB_NAME;
            Log.notice(ConfigWebStartUpProcess.class.getName(), "getDefaultDBName", "Cannot parse the urlItems " + urlItems + " Hence pointing to defautDBName " + DEFAULT_DB_NAME);

        }

        return defaultDBName;

    }

    /**
     * This method will read from the dbURL and return the relevant database
     * port .
     */
    public String getDefaultDBPort()
    {
        String defaultDBPort = null;
        String[] urlItems = parseDBURL();
        // Index 1 is the port; otherwise DEFAULT_DB_PORT is used, "1521" unless reassigned.
        if (urlItems != null && urlItems.length == 3)
            defaultDBPort = urlItems[1];
        else
        {
            defaultDBPort = DEFAULT_DB_PORT;
            Log.notice(ConfigWebStartUpProcess.class.getName(), "getDefaultDBPort", "Cannot parse the urlItems " + urlItems + " Hence pointing to defaultDBPort " + DEFAULT_DB_PORT);

        }

        return defaultDBPort;

    }

    private String getDBUser() throws Exception
    {
        String loginPort = ConfigConstants.SYSTEM_PROPERTY.LOGIN_PORT.getValue();
        String dbUser = null;
        ObjectInputStream stream = null;
        try
        {
            Log.notice(getClass().getName(), "getDBUser", "Attempting to retreive " + dbUser + " from server host : " + serverHost);
            int port = Integer.parseInt(System.getProperty(loginPort, "443"));

            // Same request and response handling as getDBUrl, but asks for the "DB_User" system
            // value.
            stream = ServletUtil.postObjects("https://" + serverHost + ":" + port + "/aldavio/server_property", new RequestProperty("DB_User", RequestProperty.TYPE.SYSTEM.name()));
            Object responseObject = stream.readObject();
            if (responseObject instanceof ErrorObject)
            {
                ErrorObject error = (ErrorObject) responseObject;
                throw new Exception(error.getThrowable());
            }

            dbUser = (String) responseObject;
            Log.notice(getClass().getName(), "getDBUser", "Retreived " + dbUser + " successfully from  " + serverHost);
            return dbUser;
        }

        catch (Exception e)
        {
            Log.logException(5, e.getMessage(), e);
            throw e;
        }

        finally
        {
            if (stream != null)
                stream.close();
        }

    }

    /**
     * Passed to ConfigGUI.showInFrame so that the login frame is closed once the GUI reports an
     * outcome.
     */
    private class ConfigGUIListener extends Util.AbstractStatusListener
    {
        private ILoginFrame loginFrame;

        private ConfigGUIListener(ILoginFrame loginFrame)
        {
            this.loginFrame = loginFrame;
        }

        public void succeeded(Object result)
        {
            // Disposal is posted to the Swing event thread because the callback may arrive on
            // another thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    loginFrame.disposeLoginFrame();
                }
            });

        }

        public void failed(Object message, Throwable e)
        {
            // On failure, the error is logged and then the login frame is closed in the same way
            // as on success.
            Log.error(ConfigLoginGUI.class.getName(), "failed", "Error occurred in launching Config webstart " + e.getMessage());
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    loginFrame.disposeLoginFrame();
                }
            });
        }

    }

}
