/*
 * Supplies the list of outbound destination names to a value provider. In preferences mode it
 * returns the firms of the remote table. Otherwise it registers the "/Destination" config
 * description with the cache manager, reads those configs, and keeps the ids of those whose
 * order-direction child has the value "OUT". A failed registration is logged and the lookup still
 * runs; a failed lookup is logged and returns the ids gathered before the failure, possibly none.
 */
package com.aldavio.configuration.ui.editor.mapping.gui;

import com.indigo.sahara.communicator.ZConnection;
import com.indigo.server.Destination;
import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.cache.data.CacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Value provider suitable for retrieving the outbound destinations.
 * 
 */
public class DestinationsValueprovider implements ValueProvider {

    private static final long serialVersionUID = 1L;


    @Override
    public List<String> getValue() {
        if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
            return Arrays.asList(ZConnection.getInstance().getRemoteTable().getFirms());
        }
        else {
            try {
                // Registration comes before getConfigs so the cache manager knows the
                // "/Destination" description it is asked to read.
                CacheManager.getInstance().registerCDForCaching("/Destination");
            }
            catch (Exception e1) {
                Log.error("DestinationsValueprovider", "getValue",
                    "Exception occurred while registering destination config description to cache manager" + e1.getMessage());
            }
            List<String> destinations = new ArrayList<>();
            try {
                Collection<Config> configs = CacheManager.getInstance().getConfigs("/Destination", true);
                for (Config config : configs) {
                    // Null entries in the returned collection are skipped.
                    if (config != null) {
                        // Only destinations whose order direction is "OUT" are listed. A config
                        // without that child or value is skipped.
                        Config childConfig = config.getChild(Destination.DestinationAttribute.ORDER_DIRECTION.getKey());
                        Object value = childConfig == null ? null : childConfig.getValue();
                        if ("OUT".equals(value)) { // out means firm
                            destinations.add(config.getId());
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.error("DestinationsValueprovider", "getValue", "Error fetching destinations : " + e.getMessage(), e);
            }
            return destinations;
        }
    }

    @Override
    public boolean isSortable() {
        // Tells the caller the returned names may be sorted.
        return true;
    }
}
