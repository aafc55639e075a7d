/*
 * Loads name/value pairs from launch_properties.xml in the root directory's bin/scripts folder
 * into a Properties table held by one lazily created instance. The constructor runs loadProperties
 * once, and getPropertyValue then reads from that table. Any failure is logged rather than thrown,
 * keeping whatever entries were read before it, so lookups of keys that were never loaded return
 * null.
 */
package com.aldavio.configuration.util;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;

import java.io.File;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for reading properties xml file and makes it
 * available through out the application.
 */
public class LaunchProperties {

	private static LaunchProperties launchProperty = null;

	/**
	 * Public and mutable, so callers can read or change entries directly; calling loadProperties
	 * again adds or overwrites entries without clearing older ones.
	 */
	public Properties properties = new Properties();

	private LaunchProperties() {
		loadProperties();
	}

	public static LaunchProperties getInstance() {
		if (launchProperty == null) {
			launchProperty = new LaunchProperties();
		}
		return launchProperty;
	}

	public String getPropertyValue(String key) {
		return properties.getProperty(key);
	}

	public void loadProperties() {
		try {
			PropertyFile propertyFile = PropertyFile.getInstance();
			String fileName = propertyFile.getRootDir() + File.separator + "bin" 
			+ File.separator + "scripts" + File.separator + "launch_properties.xml";
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(new File(fileName));
			
			NodeList nodeList = document.getElementsByTagName("property");
			int size = nodeList.getLength();
			// getElementsByTagName finds property elements at any depth in document order; only
			// those carrying both a name and a value attribute are kept, and a later element with
			// the same name overwrites the earlier one.
			for (int i = 0; i < size; i++) {
				Element element = (Element) nodeList.item(i);
				if(element.hasAttribute("name") && element.hasAttribute("value")){
					properties.put(element.getAttributes().getNamedItem("name").getNodeValue(),element.getAttributes().getNamedItem("value").getNodeValue());
					
				}
			}
		} catch (Exception e) {
			Log.error(getClass().getName(), "loadProperties", e);
		}
		
	}

	
	
}
