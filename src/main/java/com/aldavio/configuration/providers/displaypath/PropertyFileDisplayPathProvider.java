/*
 * Resolves display paths through the "configdescriptor.resources.displaypaths" resource bundle,
 * loaded once when the lazily created singleton is built. When the bundle is missing, the error is
 * logged, the bundle stays null and every lookup returns null.
 */
package com.aldavio.configuration.providers.displaypath;

import com.indigo.utils.Log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PropertyFileDisplayPathProvider implements IDisplayPathProvider {
	
	private static IDisplayPathProvider provider = null;
	
	/**
	 * Loaded by the field initializer; stays null when the bundle is missing.
	 */
	private ResourceBundle displayPathProperties = getResourceBundle();
	
	private PropertyFileDisplayPathProvider() {
	}
	
	public static synchronized IDisplayPathProvider getInstance() {
		if(provider == null)
			provider = new PropertyFileDisplayPathProvider();
		return provider;
	}
	
	@Override
	public String getDisplayPath(final String key){
		
		String returnPath = getValue(key);
		
		if( returnPath == null ) {
			returnPath = getValue(key.replace("/", "\\"));
		}
		
		if( returnPath == null ) return null;
		
		if( returnPath.contains("\\") ) {
			return returnPath.replace("\\", "/");
		} else {
			return returnPath;
		}
		
	}
	
	private String getValue(final String key) {
		// Checking containsKey first avoids the MissingResourceException that getString throws for
		// an absent key.
		if( displayPathProperties != null && displayPathProperties.containsKey(key) ) {
			return displayPathProperties.getString(key);
		}
		return null;
	}
	
	private ResourceBundle getResourceBundle(){
		try {
			return ResourceBundle.getBundle("configdescriptor.resources.displaypaths");
		}
		catch (MissingResourceException mre) {
			Log.error("DefaultDisplayPathProvider", "getResourceBundle", "displaypath configuration resource file missing : \n" + mre.getMessage() );
			return null;
		}
	}
	
}
