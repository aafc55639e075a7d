/*
 * Reports which config descriptions have a display name that differs from their key, scanning
 * every description in the shared collection. getDisplayPaths maps such keys to their display
 * names. getCategorizedDisplayPaths groups the same keys by where their path comes from: keys that
 * have an entry from the file-based provider go under the property-file label, all others under
 * the config-description label.
 */
package com.aldavio.configuration.providers.displaypath;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.data.ConfigCollectionManager;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.util.OneToManyMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DisplayPathManager {
	
	/**
	 * These labels are the grouping keys of the categorized map.
	 */
	public final static String PROPERTY_FILE_DISPLAY_PATH = "Property File Display Path";
	public final static String CONFIG_DESCRIPTION_DISPLAY_PATH   = "Config Description Display Path";
	
	/**
	 * Uses a HashMap, so the order of the collection is not kept.
	 */
	public static Map<String, String> getDisplayPaths(){
		Map<String, String> map = new HashMap<String, String>();
		Collection<ConfigDescription> configdescriptions = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().values();
		for(ConfigDescription cd : configdescriptions){
			if(isDiplayPathConfigured(cd))
				map.put(cd.getKey(), ConfigNodeUtil.getDisplayName(cd));
		}
		return map;
	}

	/**
	 * Configured means the display name differs from the key by case-sensitive equals; a key
	 * "/a/b" shown as "/a/b" is left out.
	 */
	private static boolean isDiplayPathConfigured(ConfigDescription cd) {
		return !cd.getKey().equals(ConfigNodeUtil.getDisplayName(cd));
	}
	
	public static OneToManyMap<String,String> getCategorizedDisplayPaths(){
		OneToManyMap<String,String> map = new OneToManyMap<String,String>();
		String cdKey = null;
		Collection<ConfigDescription> configdescriptions = ConfigCollectionManager.getInstance().getConfigDescriptionCollection().values();
		for(ConfigDescription cd : configdescriptions){
			cdKey = cd.getKey();
			if(!isDiplayPathConfigured(cd))
				continue;
			// A non-null path from the provider puts the key under the property-file label.
			if(DisplayPathProviderFactory.getDisplayPathProvider().getDisplayPath(cdKey) !=null)
				map.put(PROPERTY_FILE_DISPLAY_PATH, cdKey);
			else
				map.put(CONFIG_DESCRIPTION_DISPLAY_PATH, cdKey);
		}
		return map;
	}

}
