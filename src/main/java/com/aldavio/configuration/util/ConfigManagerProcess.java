/*
 * Reads run-mode flags and web server settings from the PropertyFile singleton. Callers can tell
 * whether the process runs as an applet or through Web Start, and can build the web server's base
 * URL. Boolean flags default to false when absent. The string settings behind the URL must be
 * present, or the call fails.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.data.ConfigConstants.CONFIGURABLE_PROPERTY;

public class  ConfigManagerProcess  {

    public static boolean isApplet() {
        return PropertyFile.getInstance().getBoolean(CONFIGURABLE_PROPERTY.IS_APPLET.name(), false);
    }

    public static boolean isWebstart() {
        return PropertyFile.getInstance().getBoolean(CONFIGURABLE_PROPERTY.IS_WEBSTART.name(), false);
    }
    
    public static boolean isConfigProcess() {
        return isApplet() || isWebstart();
    }
    
    public static boolean isAlgo() {
        return PropertyFile.getInstance().isClient();
    }
    
    public static String getWebURL() {
    	String codebaseProtocol = getValue(CONFIGURABLE_PROPERTY.HTTP_PROTOCOL.name());
        String serverHost = getValue(CONFIGURABLE_PROPERTY.WEB_SERVER_HOST.name());
        String port = getValue(CONFIGURABLE_PROPERTY.WEB_SERVER_PORT.name());
    	
    	return codebaseProtocol + "://"+ serverHost + ":" + port ;
    }

    public static boolean isDebugMode() {
        // The flag comes from the JVM system property "debug", not from the property file, and
        // defaults to "false" when that property is unset.
        return PropertyFile.isTrue(System.getProperty("debug", "false"));
    }
    
    private static String getValue(String key) {
        String value = PropertyFile.getInstance().getString(key);
        // A missing key fails fast with the key's name in the message, instead of letting "null"
        // reach a built URL.
        if(value == null)
            throw new RuntimeException("System Error : " + key + " not initialized");
        
        return value;
    }
}
