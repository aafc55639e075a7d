/*
 * Manual smoke test that connects a config manager to a local Oracle database and prints three
 * views of the same product path: the effective config for user "guest", the global config, and
 * the config stored under that user's sub-path. The process code and PropertyFile are set before
 * the factory is asked for a manager, and the connection settings are also copied into system
 * properties with the same values passed to the factory.
 */
package com.aldavio.configuration.test;

import com.indigo.utils.properties.PropertyFile;
import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigPath;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.IConfigManagerFactory;

import java.util.Properties;

public class TestConfigAPI {

	public static void main(String[] args) throws Exception {

		String url = "jdbc:oracle:thin:@localhost:1521:PTS";
		String user = "aldavio";
		String passwd = "db-password";
		AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.BASKET_SERVER);
		PropertyFile.getInstance().init(new Properties());
		PropertyFile.getInstance().setIsServer(true);

		System.setProperty("DB_URL", url);
		System.setProperty("DB_User", user);
		System.setProperty("DB_Password", passwd);

		IConfigManagerFactory factory = ConfigManagerFactory.getInstance();
		IConfigManager configmanager = factory.getConfigManager(url, user, passwd);

		String PRODUCT_CONFIG_PATH =  "/Properties/Client" ;

		String fullUserName = "guest" ;
		Config myConfig = configmanager.loadEffectiveConfig(fullUserName, PRODUCT_CONFIG_PATH) ;

		System.out.println("effectiveConfig Size : " + myConfig.getChildCount());
		System.out.println(myConfig.toString(true));

		// The value is printed only when a STARTUP_ALGORITHMS child is found; a missing child is
		// skipped rather than dereferenced.
		Config startupAlgo = myConfig.getChild("STARTUP_ALGORITHMS") ;
		if(startupAlgo!=null)
			System.out.println("startupAlgo : " + startupAlgo.getValue());

		System.out.println("*****************************************") ;

		Config globalConfig = configmanager.loadGlobalConfig(PRODUCT_CONFIG_PATH) ;

		System.out.println("Global Config Size: " + globalConfig.getChildCount());
		System.out.println("Global Config : " + globalConfig.toString(true));

		System.out.println("*****************************************") ;

        // The ConfigPath pairs the product path with the user segment "/Users/guest", so this
        // reads that user's own node.
        Config userConfig = configmanager.loadConfig(new ConfigPath(PRODUCT_CONFIG_PATH, "/Users" + "/" + fullUserName)); 
        
		System.out.println("User Config : Size " + userConfig.getChildCount());
		System.out.println("User Config : " + userConfig.toString(true));

		System.out.println("*****************************************") ;
	}

}
