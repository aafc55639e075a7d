/*
 * Collects the stored configs that the main config collection does not hold, and reports each one
 * to the reference manager. With lazy loading on, load returns at once and the collection stays
 * empty.
 */
package com.aldavio.configuration.data;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.reference.IReferenceManager;
import com.aldavio.configuration.reference.ReferenceManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.Util;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.time.StopWatch;

public class NonConfigDescriptionCollection extends ConfigCollection
{

	/**
	 * Constructor
	 *
	 * @param configCollectionManager the ConfigCollectionManager to which this will be added
	 **/
	public NonConfigDescriptionCollection(ConfigCollectionManager configCollectionManager) {
		super(configCollectionManager);
	}

	/**
	 * Loads configs that do not belong to ConfigDescription (old configs)
	 **/
	@Override
	public synchronized void load() throws Exception
	{
		
		StopWatch sw = new StopWatch();
		sw.start();
		
		boolean lazyLoad = ConfigHelper.isConfigLazyLoadingOn();
		
		if(lazyLoad) // no action needed here
		{
			Log.info(this.getClass().getName(), "load", "Initially no configs are stored");
			return;
		}
			
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
		
		Collection<Config> dbConfigs = configManager.loadConfigs();
		
		// Read through the ConfigCollectionManager singleton, so that collection must be loaded
		// before this runs; while it is still empty, every stored config ends up here.
		ConfigCollection configCollection = ConfigCollectionManager.getInstance().getConfigCollection();	
		Collection<Config> configs = configCollection.values();
		
		
		/**
		 * non CDconfigs are only all (dbConfigs -cdConfigs)
		 */
		Collection<Config> non_cdConfigs = CollectionUtils.subtract(dbConfigs,configs);

		IReferenceManager refMgr = ReferenceManager.getInstance();
		
		// non_cdConfigs is the difference by equals; for example, stored {A, B, C} minus held {B}
		// leaves A and C. Each is added and then passed to configLoaded.
		for (Config c : non_cdConfigs)
		{
			this.add(c, Util.getErrorStatusListener());
			refMgr.configLoaded(c);
		}
			
		// The count comes from the difference itself, not from what add kept.
		int size = 0;
		size += non_cdConfigs.size();
		sw.stop();
		long diffInMillis = sw.getTime();
		Log.info(this.getClass().getName(), "load", "Loaded " + size + " in " + diffInMillis + " msecs");			

	}	
	
}
