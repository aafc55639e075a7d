/*
 * Boots the configuration GUI inside an applet. init reads applet parameters into the shared
 * PropertyFile and system properties, looks up a remote config manager through AppletRegistry,
 * then builds ConfigGUI and adds it. The steps must run in that order, because launchGUI relies on
 * the session user set while reading parameters and on the manager found by the lookup. stop drops
 * the registry entry and closes the GUI on the event thread.
 */
package com.aldavio.configuration.ui;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.web.AppletRegistry;
import com.aldavio.configuration.web.ConfigAppletProcessUtil;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.util.JIDEUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.time.StopWatch;

public class LaunchConfigGUIApplet extends JApplet
{
	private static final long serialVersionUID = 1L;

	private IConfigManager configManager = null;
	private ConfigGUI configGUI = null;

	private String sessionUser;

	/**
	 * Started at the top of init and stopped once the GUI is added, so the logged time covers
	 * parameter reading, the lookup and GUI building; it is left running when init fails.
	 */
	final StopWatch sw = new StopWatch();
	
	/**
	 * Kept so stop removes exactly the entry that initializeConfigManager looked up; it stays null
	 * if init failed before the lookup.
	 */
	private String configMgrRegistryEntry = null;
	
    @Override
	public void init()
	{
		sw.start();
		
		try
		{
			setAppletProperties();

			initializeConfigManager();

			launchGUI();
			
		} catch (Exception e)
		{
			// Any failure in the three steps ends init here, leaving the applet without a GUI and
			// configGUI null.
			Log.logException(5, e);
			UIUtils.showError(e.getMessage(), this);
		}

	}

	private void initializeConfigManager() throws Exception
	{

		// The key combines the config manager's name with the session database URL and user, so
		// each database and user pair gets its own registry entry.
		configMgrRegistryEntry = AppletRegistry.getCompositeKey(new String[] {
				ConfigConstants.APPLET_REGISTRY.CONFIG_MANAGER.name(),
				ConfigAppletProcessUtil.getAppletSessionDBURL(),
				ConfigAppletProcessUtil.getAppletSessionDBUser() });
		configManager = (IConfigManager)  AppletRegistry.lookup(configMgrRegistryEntry,
				ConfigAppletProcessUtil.getAppletOperationServletUrl(),	IConfigManager.class);

		// A null lookup result becomes an exception, so init reports it instead of building a GUI
		// with no manager.
		if (configManager == null)
		{
			throw new Exception(
			"Failed Creating Config Manager, Cannot start Config Management GUI");
		}
		Log.notice(LaunchConfigGUIApplet.class.getName(),
				"initializeConfigManager",
				"Config Manager Inotialized successfully");
	}

	private void setAppletProperties() throws Exception
	{
		PropertyFile.getInstance().init(new Properties());
		PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.IS_APPLET.name(), "True");

		// read the display property for config editor
		String usePropertyPaneEditor = ConfigConstants.SYSTEM_PROPERTY.CONFIG_USE_PROPERTY_PANE_EDITOR.name();		
		// Optional parameters are copied to system properties only when the page supplies them; an
		// absent one leaves any existing system property as it was.
		String isUsePropertyPaneEditor = getParameter(usePropertyPaneEditor);
		if (isUsePropertyPaneEditor != null)
		{
			System.setProperty(usePropertyPaneEditor, isUsePropertyPaneEditor);
		}
		
		// read the property for config tree lazy loading
		String lazyLoadingKey = ConfigConstants.SYSTEM_PROPERTY.IS_CONFIG_LAZY_LOADING.name();
		String isConfigLazyLoading = getParameter(lazyLoadingKey);
		if (isConfigLazyLoading != null)
		{
			System.setProperty(lazyLoadingKey, isConfigLazyLoading);
		}
		
		// Both session parameters are required; a missing one throws before sessionUser is set, so
		// init stops before the lookup.
		String SESSION_DB_URL = getParameter("SESSION_DB_URL");
		if (SESSION_DB_URL == null)
		{
			throw new Exception("Could not retrieve SESSION_DB_URL from jsp");
		}

		String SESSION_DB_USER = getParameter("SESSION_DB_USER");
		if (SESSION_DB_USER == null)
		{
			throw new Exception("Could not retrieve SESSION_DB_USER from jsp");
		}

		sessionUser = SESSION_DB_USER;
		PropertyFile.getInstance().setProperty("SESSION_DB_URL",
				SESSION_DB_URL);
		PropertyFile.getInstance().setProperty("SESSION_DB_USER",
				SESSION_DB_USER);
		// Protocol, host and port come from the applet's code base URL; URL.getPort gives -1 when
		// the URL names no port, so such a code base stores "-1".
		PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.HTTP_PROTOCOL.name(),
				getCodeBase().getProtocol());

		PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_HOST.name(),
				getCodeBase().getHost());
		PropertyFile.getInstance().setProperty(ConfigConstants.CONFIGURABLE_PROPERTY.WEB_SERVER_PORT.name(),
				String.valueOf(getCodeBase().getPort()));
		PropertyFile.getInstance().setProperty("java.naming.provider.url",
				getCodeBase().getHost());

		AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.APP_SERVER);

		Log.notice(LaunchConfigGUIApplet.class.getName(), "setAppletProperties",
				"Applet Properties : " + PropertyFile.getInstance().toString());

	}

	public static boolean areConfigsUncommitted()
	{
		return ConfigHelper.areConfigsUncommitted();
	}

	private void launchGUI() throws Exception
	{

		Log.info(getClass().getName(), "launchGUI", "Launching Config GUI");

		JIDEUtil.verifyLicence();
		LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
		LookAndFeelFactory.installJideExtension(5);
		
		ConfigHelper.setCurrentUser(sessionUser);
		
		List<String> userRoles = new ArrayList<String>();
				
		// Roles are assigned by exact, case-sensitive match on the session user; any other user
		// gets no setUserRoles call at all.
		if (sessionUser.equals("superuser"))
		{
			userRoles.add("SUPER ADMIN");
			ConfigHelper.setUserRoles(userRoles);
					}
		if (sessionUser.equals("restricteduser"))	
		{
			userRoles.add("RESTRICTED ADMIN");
			ConfigHelper.setUserRoles(userRoles);
			}

			configGUI = new ConfigGUI(configManager, sessionUser);
			ConfigGuiComponent.getInstance().setConfigGUIInstance(this.configGUI);
		add(configGUI);
		
		sw.stop();
		long diffInMillis = sw.getTime();
		Log.info(getClass().getName(), "launchGUI", " Initial time taken " + diffInMillis + " msecs");
			}
	
    @Override
    public void stop()
    {
		Log.info(getClass().getName(), "stop", "Stopping LaunchConfigGUIApplet");		

		AppletRegistry.remove(configMgrRegistryEntry);
		
		// Closing runs later on the event dispatch thread, after the registry entry is already
		// gone.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// the GUI is absent when init failed
				if (configGUI != null)
				{
					configGUI.close();
				}
			}
		});  		
		
    }
}
