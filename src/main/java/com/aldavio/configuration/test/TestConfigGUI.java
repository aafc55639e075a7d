/*
 * Launches the configuration GUI on its own against a database for manual testing.
 * startStandAloneConfigGUI prepares the process settings, builds a config manager, sets up the
 * JIDE look and feel and the current user, then schedules the frame on the Swing event thread. It
 * then blocks on a latch until the frame is made or start-up fails. main supplies the fixed
 * connection details and takes the password from the command line.
 */
package com.aldavio.configuration.test;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IConfigManagerFactory;
import com.aldavio.configuration.ui.ConfigGUI;
import com.aldavio.configuration.ui.ConfigViewer;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigManagerProcess;
import com.aldavio.library.util.JIDEUtil;
import com.aldavio.library.util.StatusListener;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class TestConfigGUI {

	/**
	 * Must be called off the event dispatch thread: it waits on a latch that only code run on that
	 * thread releases.
	 */
	public static void startStandAloneConfigGUI(String url, String user, String pwd) throws Exception {

		PropertyFile.getInstance().init(new Properties());
		PropertyFile lPropertyFile = PropertyFile.getInstance();
		PropertyFile.getInstance().setIsServer(true);
		AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.BASKET_SERVER);

		lPropertyFile.setProperty("BasketServer_PROTOCOL", "com.indigo.basketserver.ServerSideJMSRMIDriver");

		System.setProperty("DB_URL", url);
		System.setProperty("DB_User", user);
		System.setProperty("DB_Password", pwd);

		IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
		IConfigManager configmanager = factory.getConfigManager(url, user, pwd);

		Log.setLogLevel(1);
		Log.debug(ConfigViewer.class.getName(), "main", "Starting Config Viewer");
		JIDEUtil.verifyLicence();
		LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
		LookAndFeelFactory.installJideExtension(5);

		// Only the user "aldavio" gets the SUPER ADMIN role; for any other user setUserRoles is
		// never called here.
		ConfigHelper.setCurrentUser(user);
		List<String> userRoles = new ArrayList<String>() ;
		if (user.equals("aldavio")) {
			userRoles.add("SUPER ADMIN") ;
			ConfigHelper.setUserRoles(userRoles) ;
		}
		final ConfigGUI gui = new ConfigGUI(configmanager, user) ;
		// A count of one means whichever listener callback runs first releases the wait.
		final CountDownLatch frameMade = new CountDownLatch(1);


		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The thread-checking repaint manager is installed only in debug mode, on the
				// event thread and before the frame exists.
				if (ConfigManagerProcess.isDebugMode()) {
					Log.debug(ConfigViewer.class.getName(), "main", "Setting CheckThreadViolationRepaintManager");
					RepaintManager.setCurrentManager(new CheckThreadViolationRepaintManager());
				}
				// The frame is made once start-up is done; the listener is told when it exists.
				gui.showInFrame("Test Config GUI Head", new Dimension(900, 700), new StatusListener() {
					// The close handler is attached here, once the frame exists; closing the
					// window exits the JVM with status 0.
					public void succeeded(Object result) {
						gui.getGUIFrame().addWindowListener(new WindowAdapter() {
							@Override
							public void windowClosing(WindowEvent e) {
								System.exit(0);
							}
						});
						frameMade.countDown();
					}

					// Failure also counts down the latch so the caller's await returns instead of
					// waiting forever; the error is not logged here.
					public void failed(Object message, Throwable e) {
						frameMade.countDown();
					}

					public void status(Object msg) {
					}
				});
			}
		});
		// The start-up runs on daemon threads: until the frame exists (or start-up fails) only this wait keeps the
		// JVM alive.
		frameMade.await();

	}

	/**
	 * Expects exactly one argument, the database password; the URL and user are fixed.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length != 1)
			throw new Exception("Invalid arguments, Usage : Java TestConfigGUI dbpassword");

		System.setProperty("debug", "true");

		startStandAloneConfigGUI("jdbc:oracle:thin:@localhost:1521:PTS", "aldavio", args[0]);

	}
}
