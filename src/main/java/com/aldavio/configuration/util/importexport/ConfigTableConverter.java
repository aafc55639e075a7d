/*
 * Converts a table-shaped Config to and from XML as a configtable element that holds configrow
 * elements, each of which holds configcolumn elements. marshal writes the table's own properties
 * through ConfigConverter.marshalProperties, then addChildren walks the rows and their columns,
 * matching each column to a child of the table's ConfigDescription by key. unmarshal rebuilds the
 * same three-level tree and passes every element that is not a row or column to
 * ConfigConverter.unmarshalProperties. Duplicate column keys within a row are recorded in
 * ConfigImportExportUtility's validation map.
 */
package com.aldavio.configuration.util.importexport;

import com.indigo.utils.Log;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class ConfigTableConverter implements Converter{

    /**
     * Description of the table; its children describe the columns by key, so both marshal and
     * unmarshal look columns up here.
     */
    private ConfigDescription cd;
    
    /**
     * Read only by unmarshal's assertion, which requires it to be non-null when assertions are
     * enabled; the one-argument constructor leaves it null.
     */
    private Config config;
    
    public ConfigTableConverter(ConfigDescription cd){
        this(cd, null);
    }
    
    public ConfigTableConverter(ConfigDescription cd, Config config){
        this.cd = cd;
        this.config = config;
    }
    
    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    public boolean canConvert(Class type) {
        // This is an exact class match, so subclasses of Config are not claimed by this converter.
        return type.equals(Config.class);
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
     */
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Config config = (Config) source;
        
        writer.startNode("configtable");
        writer.addAttribute("key", config.getKey());
        writer.addAttribute("id", config.getId());
        
        // A bare Config is passed as the default for the table's own properties; rows get a
        // default carrying their key, and columns get one built from their description.
        Config defaultConfig = new Config();
        
        ConfigConverter.marshalProperties(config, cd,  defaultConfig, writer, context);
        /**
         * Adds the rows of the table and their columns
         */
        addChildren(config, writer, context);
        
        
        writer.endNode();
    }

    /**
     * Adds the rows of the table config and the columns of each row
     */
    private void addChildren(Config config,
            HierarchicalStreamWriter writer, MarshallingContext context) {
        
        List<Config> rowConfigs = config.getChildren();
        // The index runs to getChildCount(), so the children list must hold at least that many
        // entries; null rows are skipped and no element is written for them.
        for (int i=0; i<config.getChildCount(); i++) {
            Config rowConfig = rowConfigs.get(i);
            if (rowConfig != null) {
                writer.startNode("configrow");
                
                if (rowConfig.getKey() != null) {
                    writer.addAttribute("key", rowConfig.getKey());
                }
                if (rowConfig.getId() != null) {
                    writer.addAttribute("id",  rowConfig.getId());
                }
                Config defaultRowConfig = new Config();
                defaultRowConfig.setKey(rowConfig.getKey());
                
                List<Config> columnConfigs = rowConfig.getChildren();
                // Rows have no description of their own, so an empty ConfigDescription is used for
                // their properties.
                ConfigConverter.marshalProperties(rowConfig, new ConfigDescription(), defaultRowConfig, writer, context);
                
                for (int j=0;j<rowConfig.getChildCount();j++) {
                    Config columnConfig = columnConfigs.get(j);
                    
                    // columns without a description are written as plain strings
                    ConfigDescription columnCd = cd.getChild(columnConfig.getKey()); 
                    // For example, a column keyed "rate" with no matching child in cd is written
                    // with a String-typed description keyed "rate", and its default is built from
                    // that description.
                    if(columnCd == null) {
                        columnCd = new ConfigDescription();
                        columnCd.setKey(columnConfig.getKey());
                        columnCd.setType(String.class);
                    }
                    
                    Config defaultColumnConfig = ConfigHelper.getDefaultConfig(null,columnCd);
                    
                    writer.startNode("configcolumn");
                    if (columnConfig.getKey() != null) {
                        writer.addAttribute("key",columnConfig.getKey());
                        // The displayname attribute is written only when the column has a key and
                        // its description has a display name; unmarshal reads only the key
                        // attribute of a column.
                        if (columnCd.isDisplayNameAvailable()) {
                            writer.addAttribute("displayname", ConfigNodeUtil.getDisplayName(columnCd));
                        }
                    }
                    ConfigConverter.marshalProperties(columnConfig, columnCd, defaultColumnConfig, writer, context);
                    writer.endNode();
                }
                writer.endNode();
            }
        }// end of for loop for table rows
    }

    /* (non-Javadoc)
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        
        // Both fields must be set, so this path needs the two-argument constructor.
        assert config != null;
        assert cd != null;
        
        String id = null;
        String key = null;
        String nodeName = null;
        
        Config tableConfig = null;
        
        // Reads the children of the current element. Each configtable replaces tableConfig, so
        // when there are several tables only the last is returned, and null is returned when there
        // is none.
        while (reader.hasMoreChildren()) {
        
            reader.moveDown();  // move down the tree into the next child
            
            nodeName = reader.getNodeName();
            
            if ("configtable".equalsIgnoreCase(nodeName)) {

                // The outer test ignores case but this one does not, so a tag such as ConfigTable
                // is stepped over without building a table.
                if ("configtable".equals(reader.getNodeName())) {
                    tableConfig = new Config();
                    //define table id
                    id = reader.getAttribute("id");
                    if (id!= null) 
                        tableConfig.setId(id);
                    key = reader.getAttribute("key");
                    if (key != null)
                        tableConfig.setKey(key);
                    
                    //Now add  all the children
                    while (reader.hasMoreChildren()) {
                        reader.moveDown();
                        nodeName = reader.getNodeName();
                        // Row tags skip the property step. Any other element is tried as a table
                        // property: a true result skips the moveUp below, and a false one falls
                        // through to it.
                        if(nodeName.equalsIgnoreCase("configrow")) {
                            //defer to the second if with same <configrow> xml tag
                            
                        } else {
                            if(ConfigConverter.unmarshalProperties(nodeName, tableConfig, cd, reader, context, false)) {
                                continue;
                            }
                        }
                        if ("configrow".equals(reader.getNodeName())) {
                            Config rowConfig = new Config();
                            
                            // The row is attached before its columns are read, so a row with no
                            // columns still appears in the table.
                            tableConfig.addChild(rowConfig);
                            id = reader.getAttribute("id");
                            if (id!= null) 
                                rowConfig.setId(id);
                            key = reader.getAttribute("key");
                            if (key != null)
                                rowConfig.setKey(key);
                            
                            while (reader.hasMoreChildren()) {
                                reader.moveDown();
                                nodeName = reader.getNodeName();
                                if(nodeName.equalsIgnoreCase("configcolumn")) {
                                    //defer to the second if with same <configcolumn> xml tag
                                    
                                } else {
                                    // Row properties are read against an empty description, which
                                    // mirrors how marshal wrote them.
                                    if(ConfigConverter.unmarshalProperties(nodeName, rowConfig, new ConfigDescription(), reader, context, false)) {
                                        continue;
                                    }
                                }
                                if ("configcolumn".equals(reader.getNodeName())) {
                                    Config columnConfig = null;
                                    key = reader.getAttribute("key");
                                    // Columns are matched to the table description by their key
                                    // attribute. A known column takes the description's key; an
                                    // unknown one keeps the attribute value and is read as a
                                    // String.
                                    ConfigDescription columnCd = cd.getChild(key);
                                    columnConfig = new Config();
                                    if(columnCd != null) {
                                        columnConfig.setKey(columnCd.getKey());
                                    } else {
                                        columnCd = new ConfigDescription();
                                        columnCd.setType(String.class);
                                        columnConfig.setKey(key);
                                    }
                                    while(reader.hasMoreChildren()) {
                                        reader.moveDown();
                                        nodeName = reader.getNodeName();
                                        // Every child of a column is read as a property. A false
                                        // return leaves the reader on the child, so move up here.
                                        if(!ConfigConverter.unmarshalProperties(nodeName, columnConfig, columnCd, reader, context, false)) {
                                            reader.moveUp();
                                        }
                                    }
                                    if(columnConfig != null) {
                                        // For example, in a row with two columns keyed "qty", the
                                        // second finds the first here, logs "qty is duplicated"
                                        // and records that message under the first column's unique
                                        // key, yet both columns are still added. getAllConfigs
                                        // clears the map at the start of each import.
                                        Config duplicateConfig = rowConfig.getChild(columnConfig.getKey());
                                        if(duplicateConfig != null) {
                                            String validationMessage = columnConfig.getKey() + " is duplicated";
                                            Log.error(ConfigConverter.class.getName(), "unmarshal", validationMessage);
                                            // set the error message - this will be used while importing
                                            ConfigImportExportUtility.addToValidationMap(ConfigHelper.getUniqueConfigKey(duplicateConfig, null),
                                                    ConfigHelper.getConfigDisplayKey(duplicateConfig, columnCd, null), validationMessage);
                                        }
                                        rowConfig.addChild(columnConfig);
                                    }
                                }
                                // Leaves the row's current child, whether it is a column or an
                                // element that was not recognised.
                                reader.moveUp();
                            }
                        }
                        // Leaves the table's current child after a row, or after an element that
                        // unmarshalProperties declined.
                        reader.moveUp();
                    }
                }
            } else {
                // stop at the first node that is not a table
                reader.moveUp();
                // Breaking here skips the moveUp below, which would otherwise run a second time
                // for this child.
                break;
            }
            reader.moveUp();
        }
        return tableConfig;
    }

}
