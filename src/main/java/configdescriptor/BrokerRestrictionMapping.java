/*
 * Describes the broker restriction mapping table under RESTRICTION_MAPPING_KEY, which maps each
 * destination to a list of additional compliance codes. getConfigDescriptions builds the same
 * shape as the broker code table: a parent that allows several instances, with one inline
 * MappingEditor child. That child is created under CustomMapping.tableName, relabelled with
 * tableDisplayName and validated by DestinationValidator. createMetaData supplies the two columns,
 * and getDefaultAccessLevels grants traders write access on top of the admin template.
 */
package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.ComboBoxEditor;
import com.aldavio.configuration.ui.editor.mapping.MappingEditor;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.ui.editor.mapping.gui.DestinationsValueprovider;
import com.aldavio.configuration.ui.editor.mapping.validator.DestinationValidator;
import com.aldavio.library.util.StringUtils;
import com.aldavio.utils.role.IAccessControlPlugin;
import com.aldavio.utils.role.PluginAccessManager;
import com.aldavio.utils.role.PluginAccessTemplateUtil;
import com.aldavio.utils.role.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrokerRestrictionMapping implements ConfigDescriptor, IAccessControlPlugin{
	
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Configuration tree path under which the parent description is registered.
	 */
	public static String		RESTRICTION_MAPPING_KEY	= "/Execution Venues/Mapping/Restriction";
	public static String		tableDisplayName	= "Broker Restriction Mapping Table";
	
	
	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ConfigDescriptor#getConfigDescriptions()
	 */
	public List<ConfigDescription> getConfigDescriptions(){
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();
				
		ConfigDescription restrictionMappingCD = new ConfigDescription();
		
		DestinationsValueprovider dest = new DestinationsValueprovider();
		// A fresh destinations provider is made on each call, and only the Destination column's
		// combo box uses it.
		MetaData metaData = BrokerRestrictionMapping.createMetaData(dest) ;
		
		HashMap<String, Object> propertyMap = new HashMap<String, Object>();
		propertyMap.put("metadata", metaData);
		EditorProperty editorProperty = new EditorProperty(MappingEditor.class.getName(), propertyMap);
		
		// The same MetaData object goes to the editor under "metadata" and into the initial
		// MappingData, so both see the same two columns.
		ConfigDescription configDescription = ConfigDescriptionFactory.createCustomEditorConfigDescription(CustomMapping.tableName, 
		                                                   editorProperty,
		                                                   MappingData.class,
		                                                   new MappingData(metaData),
		                                                   " ",
		                                                   "Create Broker Restriction Mappings",
		                                                   false,
		                                                   ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.INLINE);
		configDescription.setPropertyValidator(new DestinationValidator());
		configDescription.setDisplayName(BrokerRestrictionMapping.tableDisplayName);
		restrictionMappingCD.addChild(configDescription);
		
		restrictionMappingCD.setKey(BrokerRestrictionMapping.RESTRICTION_MAPPING_KEY);
		restrictionMappingCD.setMultipleInstances(true);
						
		configDescriptions.add(restrictionMappingCD);
		
		return configDescriptions;
	}
	
	/**
	 * Builds the column metadata for the destination to compliance code mapping table.
	 */
	public static MetaData createMetaData(DestinationsValueprovider dest) {
		
		// Destination is the key column with a combo box fed by dest. Addl Compliance Code is
		// typed List, so one destination row holds several codes rather than a single string.
		MetaData.ColumnData col1 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.From_Column.getValue(),
		                                       "Destination" , 
		                                       String.class,
		                                       null,
		                                       null
		                                       );
		
		MetaData.ColumnData col2 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.To_Column1.getValue(),
		                                       "Addl Compliance Code" , 
		                                       List.class,
		                                       null,
		                                       null
		                                       );
		    
    	
    	
    	col1.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP",StringUtils.createMultilineText("Examplesoft Destination Name", CustomMappingConsatnts.LINE_LIMIT));
                                           
		col1.setIsKeyColumn(true);		
		col1.setEditorClassName(ComboBoxEditor.class.getName());	
			
		
		// The provider reaches the combo box through the "valueProvider" editor property, the same
		// key the broker code table uses for its destination column.
		HashMap<String,Object> propertyMap = new HashMap<String,Object>();		
		propertyMap.put("valueProvider", dest);
		col1.setEditorProperties(propertyMap);	
		
		col2.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP", StringUtils.createMultilineText("External Compliance System Broker Codes",CustomMappingConsatnts.LINE_LIMIT));
				
		//Add All columns as ColumnData to list.
		List<MetaData.ColumnData> colDataList = new ArrayList<MetaData.ColumnData>();
		// Destination goes first and Addl Compliance Code second, so From_Column is the key and
		// To_Column1 holds the code list.
		colDataList.add(col1);
		colDataList.add(col2);
		                                       
	    
		//List of ColumnDatas and ColumnList is used create MetaData to be used 
	    //in CustomEditorConfigDescription.
	    MetaData metaData = new MetaData(colDataList);	 
	    metaData.setHeader("<html><b><h3>Additional Destination to OMS Compliance Code Mapping. <BR>Used for Broker Restriction/Direction Filtering</h3></b></html>");
	    // Following the footer's import rule, the line "GSCO,GOLDMAN,GOLD" becomes key GSCO with
	    // the list [GOLDMAN, GOLD], and further lines starting with GSCO join that same row.
	    metaData.setFooter("<html><body style='width: 320px'/><b>Input File Format</b> \n<BR>              AES,CS\n<BR>              GSCO,GOLDMAN,GOLD<BR> All values with same key will be loaded into a single mapping row. \n<BR> First element in a line is the key, rest of the line is imported as a list for multiple valued mappings,and as a string for single valued mappings.\n<BR></html>");
	    return metaData;
	}

	/**
	 * Same defaults as the other mapping descriptors: the admin template with TRADER_ROLE set to
	 * WRITE, which overrides any trader level the template held.
	 */
	public Map<Role, PluginAccessManager.Permission> getDefaultAccessLevels() {
		Map<Role, PluginAccessManager.Permission> defaults = PluginAccessTemplateUtil.getAdimPluginTemplate();
		defaults.put(PluginAccessManager.PluginDefaultRoles.TRADER_ROLE, PluginAccessManager.Permission.WRITE);
		return defaults;
	}

}
