/*
 * Holds the configs to export or import, grouped by config description key, plus the flag written
 * as the all attribute; ConfigCollectionConverter both reads and writes it.
 */
package com.aldavio.configuration.util.importexport;

import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.library.util.OneToManyMap;

public class ConfigCollectionWrapper {
    /**
     * Null after the no-argument constructor until setAllExtendedConfigsMap is called.
     */
    private OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap;
    private boolean isAllConfigs;

    public boolean getIsAllConfigs(){
        return isAllConfigs;
    }
    public void setIsAllConfigs(boolean isAllConfigs){
        this.isAllConfigs = isAllConfigs;
    }
    public ConfigCollectionWrapper(){
        
    }
    public ConfigCollectionWrapper(OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap,Boolean isAllConfigs){
        this.allExtendedConfigsMap = allExtendedConfigsMap;
        // The Boolean argument is unboxed, so passing null throws NullPointerException.
        this.isAllConfigs = isAllConfigs;
    }
    public OneToManyMap<String, ExtendedConfig> getAllExtendedConfigsMap() {
        return allExtendedConfigsMap;
    }
    public void setAllExtendedConfigsMap(OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap) {
        this.allExtendedConfigsMap = allExtendedConfigsMap;
    }
}
