/*
 * XStream converter for ConfigCollectionWrapper. marshal writes optional all and preferences
 * flags, then one configdescription node per key holding a config node for each ExtendedConfig,
 * and leaves each config body to the marshalling context. unmarshal reads the same shape back into
 * a LinkedOneToManyMap. It rejects files whose preferences flag does not match the current startup
 * mode, and skips descriptions the config manager cannot load or, in preferences mode, does not
 * allow. Each config is built through an ExtendedConfigConverter bound to its description; the
 * only state the converter holds is the config manager used while reading.
 */
package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigManagerStartup;
import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.configuration.IConfigManager;
import com.aldavio.configuration.util.LinkedOneToManyMap;
import com.aldavio.library.util.OneToManyMap;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ConfigCollectionConverter implements Converter {
    private IConfigManager configManager;

    public ConfigCollectionConverter(IConfigManager configManager) {
        // The assert only runs when assertions are enabled; otherwise a null manager goes
        // unnoticed until unmarshal uses it.
        assert configManager != null;
        this.configManager = configManager;
    }

    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        // Matches the exact class only, so subclasses of the wrapper are not handled here.
        return type.equals(ConfigCollectionWrapper.class);
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ConfigCollectionWrapper configCollection = (ConfigCollectionWrapper) source;
        OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = configCollection
                .getAllExtendedConfigsMap();
        if (configCollection.getIsAllConfigs()) {
            writer.addAttribute("all", "yes");
        }
        // The preferences flag comes from the startup mode at export time, not from the wrapper;
        // unmarshal compares it against the mode at import time.
        if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
            writer.addAttribute("preferences", "yes");
        }
        for (String configDescKey : allExtendedConfigsMap.keySet()) {
            Config config = null;
            writer.startNode("configdescription");
            writer.addAttribute("key", configDescKey);
            for (ExtendedConfig extConfig : allExtendedConfigsMap.get(configDescKey)) {
                config = extConfig.getConfig();
                String id = config.getId();
                writer.startNode("config");
                // A config without an id is written without the id attribute.
                if (id != null) {
                    writer.addAttribute("id", id);
                }
                // The ExtendedConfig's content is written by whichever converter the context picks
                // for it, nested inside the config node.
                context.convertAnother(extConfig);
                writer.endNode();
            }
            writer.endNode();
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ConfigCollectionWrapper configCollection = new ConfigCollectionWrapper();
        OneToManyMap<String, ExtendedConfig> allExtendedConfigsMap = new LinkedOneToManyMap<String, ExtendedConfig>();
        ExtendedConfig extConfig = null;
        Config config = null;
        String isAllConfigs = reader.getAttribute("all");
        if ("yes".equalsIgnoreCase(isAllConfigs)) {
            configCollection.setIsAllConfigs(true);
        }
        String isPreferences = reader.getAttribute("preferences");
        boolean isPreferenceAttributeSet = (isPreferences != null) ? "yes".equalsIgnoreCase(isPreferences) : false;
        // Preferences mode requires preferences="yes", and the other mode requires it to be absent
        // or not "yes"; a mismatch aborts the whole import before any entry is read. For example,
        // a file exported with preferences="yes" and opened outside preferences mode throws.
        if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
            if (!isPreferenceAttributeSet) {
                throw new RuntimeException(
                    "The XML file is exported from config management. Cannot import in common preferences. \n Please select the correct file.");
            }
        }
        else if (isPreferenceAttributeSet) {
            throw new RuntimeException(
                "The XML file is exported from common preferences. Cannot import in config management. \n Please select the correct file.");
        }
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            if ("configdescription".equalsIgnoreCase(nodeName)) {
                String configDescriptionKey = reader.getAttribute("key");
                ConfigDescription cd = null;
                // Lookup errors are logged and then handled like a missing description, so one bad
                // key does not stop the import.
                try {
                    cd = configManager.getConfigDescription(configDescriptionKey);
                    if (ConfigManagerStartup.getInstance().isPreferencesMode()) {
                        if (!configManager.isAccessControllabeConfigDescriptor(configDescriptionKey)) {
                            cd = null;
                        }
                    }
                }
                catch (Exception e) {
                    Log.error(ConfigCollectionConverter.class.getName(), "unmarshal",
                        "Unable to load the Config Description with Key: " + configDescriptionKey, e);
                }
                if (cd == null) {
                    // Moving up without reading the config children skips the whole description
                    // and leaves the reader ready for its next sibling.
                    reader.moveUp();
                    continue;
                }
                while (reader.hasMoreChildren()) {
                    extConfig = new ExtendedConfig();
                    reader.moveDown();
                    nodeName = reader.getNodeName();
                    // Child nodes other than config are stepped over. Each config gets a fresh
                    // Config keyed to the description, which the ExtendedConfigConverter fills
                    // together with the description and the manager.
                    if ("config".equalsIgnoreCase(nodeName)) {
                        config = new Config();
                        config.setKey(cd.getKey());
                        extConfig = (ExtendedConfig) context.convertAnother(configCollection,
                            ExtendedConfig.class, new ExtendedConfigConverter(cd, config, configManager));
                        // Entries are stored under cd.getKey(), the key the manager returned,
                        // rather than the attribute text read from the file.
                        allExtendedConfigsMap.put(cd.getKey(), extConfig);
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }

        // The map is set even when nothing was read, so an import with no usable descriptions
        // yields an empty map rather than null.
        configCollection.setAllExtendedConfigsMap(allExtendedConfigsMap);
        return configCollection;
    }

}
