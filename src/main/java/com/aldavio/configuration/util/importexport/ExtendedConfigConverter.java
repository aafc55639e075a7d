/*
 * Converts an ExtendedConfig, which pairs a Config with the set of users assigned to it, to and
 * from XML. marshal hands the Config to whichever converter the context holds for it, and adds an
 * assignments element only when the user set is non-empty. unmarshal reads the Config through a
 * ConfigConverter built from this converter's description, config and manager, then reads the
 * assignments set when it is present.
 */
package com.aldavio.configuration.util.importexport;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ExtendedConfig;
import com.aldavio.configuration.IConfigManager;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Set;

public class ExtendedConfigConverter implements Converter {
    
    /**
     * Passed to the ConfigConverter used in unmarshal. unmarshal asserts that this field and
     * config are non-null, and the one-argument constructor leaves both of them null.
     */
    private ConfigDescription cd = null;
    
    private Config config = null;
    
    private IConfigManager configManager;
    
    public ExtendedConfigConverter(IConfigManager configManager) {
        this(null, null, configManager);
    }

    public ExtendedConfigConverter(ConfigDescription cd, Config config, IConfigManager configManager) {
        assert configManager != null;
        this.config = config;
        this.cd = cd;
        this.configManager = configManager;
    }
    
    /**
     * Determines whether this Converter can marshall the given type.
     */
    public boolean canConvert(Class type) {
        // This is an exact class match, so subclasses of ExtendedConfig are not handled here.
        return type.equals(ExtendedConfig.class);
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
     */
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        
        ExtendedConfig extConfig = (ExtendedConfig) source;

        context.convertAnother(extConfig.getConfig());
        
        // Null or empty user sets are omitted, so an export never contains an empty assignments
        // element.
        if (extConfig.getAssignedUsers() != null && !extConfig.getAssignedUsers().isEmpty()) {
            writer.startNode("assignments");
            context.convertAnother(extConfig.getAssignedUsers());
            writer.endNode();
        }
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @SuppressWarnings("unchecked")
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        
        assert config != null;
        assert cd != null;
        
        /** 
         *Create a new ExtendedConfig.
         *The first child is read by the ConfigConverter,
         *the second child may be the assignments
         */
        ExtendedConfig extConfig = new ExtendedConfig();

        /**************/
        /** Config ****/
        /**************/
        
        extConfig.setConfig((Config) context.convertAnother(extConfig, Config.class, 
                new ConfigConverter(cd, config, configManager)));
        
        /** AssignedUsers ****/
        /**
         * Now check for "assignments", and handle it.
         */
        if (reader.hasMoreChildren()) {
            String nodeName = reader.getNodeName();

            // The name match ignores case. Only an assignments element is read, as a Set of user
            // names, before the reader moves up.
            if ("assignments".equalsIgnoreCase(nodeName)) {
                extConfig.setAssignedUsers((Set<String>) context.convertAnother(extConfig, Set.class));
                reader.moveUp(); // Done with assignedUsers
            }
        }
        
        // When there is no assignments element, assignedUsers is never set on the returned object.
        return extConfig;
    }
}
