/*
 * Gathers configs only for the descriptions that the config manager reports as access
 * controllable. It reads them from the description collection of the ConfigCollectionManager
 * singleton, which must be loaded first. A global description yields one effective config for the
 * session user, named after the last path of its key; any other description yields every config
 * stored for that key. The add override drops anything that is not a Config or whose key has no
 * matching description.
 */
package com.aldavio.configuration.data;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.util.StatusListener;
import com.aldavio.library.util.Util;

import java.util.Set;

import org.apache.commons.lang.time.StopWatch;

/**
 * Holds the configs of the access controllable config descriptions.
 * Global config descriptions contribute their effective config for the session user.
 * 
 * It is a subset of the complete configCollection.
 *
 */
public class PreferencesConfigCollection extends ConfigCollection
{
	public PreferencesConfigCollection()
	{
		
	}
	/**
	 * Constructor
	 *
	 * @param configCollectionManager the ConfigCollectionManager to which this will be added
	 **/
	public PreferencesConfigCollection(ConfigCollectionManager configCollectionManager) 
	{
		super(configCollectionManager);

	}


	@Override
	public synchronized void load() throws Exception
	{
		StopWatch sw = new StopWatch();
		sw.start();
		
		IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
		int loaded = 0;
		ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();
		
		for (Object o: cdCollection.values())
		{
			ConfigDescription  cd = (ConfigDescription) o;

		
			if (configManager.isAccessControllabeConfigDescriptor(cd.getKey()))
			{
				Config config = null;
				
				if (cd.isGlobal() )
				{
					config = configManager.loadEffectiveConfig(ConfigManagerStartup.getInstance().getSessionUser(),cd.getKey());
					// This id is what ConfigTreeNode.toString shows when no node name is given.
					config.setId(ConfigHelper.getConfigDescriptionLastPath(cd.getKey()));
					this.add(config, Util.getErrorStatusListener());
					loaded++;
				}
				else
				{
					Set <Config> configs = configManager.loadConfigs(cd.getKey());
					for (Config c: configs)
					{
						this.add(c, Util.getErrorStatusListener());
						// loaded counts calls to add, so it can be higher than the number of
						// configs the filtering add keeps.
						loaded++;
					}
				}
			}
				
		}
		
		
		sw.stop();
		long diffInMillis = sw.getTime();
		Log.info(this.getClass().getName(), "load", "Loaded " + loaded + " in " + diffInMillis + " msecs");			
	}

	
	// preferences only - store only when cd matches
	@Override
	public synchronized void add(Object object, StatusListener statusListener)
	{
		if (object instanceof Config)
		{
			Config config = (Config) object;
			ConfigDescriptionCollection cdCollection = ConfigCollectionManager.getInstance().getConfigDescriptionCollection();

			ConfigDescription cd = cdCollection.lookupByConfigKey(config.getKey());
			// Objects that fail either check are dropped without any notice to statusListener.
			if (cd != null)
				super.add(object, statusListener);
		}
	}
}
