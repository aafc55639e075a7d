/*
 * Describes the generic custom lookup mapping table under cdKey. The parent allows several
 * instances and has one inline MappingEditor child, whose two-column MetaData comes from
 * createMetaData. The broker code and broker restriction descriptors also name their editor
 * children with this class's tableName. The tooltip, header and footer strings supply the column
 * and table text. Unlike those descriptors it sets no validator or display name, and its value
 * column can switch between single and multiple values.
 */
package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.library.util.StringUtils;
import com.aldavio.utils.role.IAccessControlPlugin;
import com.aldavio.utils.role.PluginAccessManager;
import com.aldavio.utils.role.PluginAccessTemplateUtil;
import com.aldavio.utils.role.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMapping implements ConfigDescriptor, IAccessControlPlugin{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Configuration tree path of the parent description.
	 */
	public static String cdKey = "/System Settings/Custom Mappings";
	/**
	 * Name of the editor child, also passed by BrokerCodeMapping and BrokerRestrictionMapping, so
	 * changing it renames their children as well.
	 */
	public static String tableName = "Custom Mapping Table";
	
	//Tooltips
	public static final String toColumnTypeToolTip = "Enforces data integrity between the mapped values." +
			"Either enforce one Map From value per Map To value by choosing Single Value, or one Map From value to multiple Map To values by choosing Multiple Value";
	
	public static final String fromColumnNameToolTip = "Name to be used when referencing the column being looked up";
	
	public static final String toColumnNameToolTip = "Name to be used when referencing the column containing the values being mapped to";
		
	/**
	 * Width used when wrapping the tooltips here with StringUtils.createMultilineText; the broker
	 * descriptors wrap theirs with CustomMappingConsatnts.LINE_LIMIT instead.
	 */
	public static int LINE_LIMIT = 100;
	
	public static final String header = "<html><b><h3>Create Custom Lookup Mapping</h3></b></html>";
	
	/**
	 * Per the text, the lines "AES,CS" and "AES,CSFB,CSALGO" share key AES and load into one row.
	 */
	public static final String footer = "<html><body style='width: 320px'/><b>Input File Format</b> \n<BR>              AES,CS\n<BR>              AES,CSFB,CSALGO\n<BR>              GSCO,GOLDMAN,GOLD<BR> All values with same key will be loaded into a single mapping row. \n<BR> First element in a line is the key, rest of the line is imported as a list for multiple valued mappings,and as a string for single valued mappings.\n<BR></html>";
	
	
	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ConfigDescriptor#getConfigDescriptions()
	 */
	public List<ConfigDescription> getConfigDescriptions() {

		List<ConfigDescription> cds = new ArrayList<ConfigDescription>();
		ConfigDescription mappingCD = new ConfigDescription();
		
		
		Map<String, Object> propsMap = new HashMap<String, Object>();
		MetaData meta = CustomMapping.createMetaData(); 
		
		propsMap.put("metadata", meta);

		// Names the editor by a string that matches the MappingEditor class the broker descriptors
		// pass through MappingEditor.class.getName().
		String edClassName = "com.aldavio.configuration.ui.editor.mapping.MappingEditor";

		EditorProperty ed = new EditorProperty(edClassName, propsMap);
		
		// The same MetaData goes into the "metadata" editor property and into the initial
		// MappingData value.
		ConfigDescription prop1 = ConfigDescriptionFactory.createCustomEditorConfigDescription(
										CustomMapping.tableName,
										ed,
										MappingData.class,
										new MappingData(meta),
										" ", 
										"Create Custom Lookup Mappings.",
										false, 
										ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.INLINE);
		
		mappingCD.addChild(prop1);
		mappingCD.setKey(CustomMapping.cdKey);
		mappingCD.setMultipleInstances(true);		      
		cds.add(mappingCD);
		return cds;
	}
	


	/**
	 * Builds the column metadata for the custom lookup mapping table.
	 */
	public static MetaData createMetaData() {
		//Create Columndata Object
		//Pass all information about a column
		MetaData.ColumnData col1 = new MetaData.ColumnData("From_Column", // key
											"KEY", // Display Name
											String.class, //type
											"Map From Column Name    ",//Column Header
											null
											);
		
		// VALUE starts typed as List and, unlike the key column, gets a fifth label, "To Column
		// Type", because it is the only column here whose type can be changed.
		MetaData.ColumnData col2 = new MetaData.ColumnData("To_Column",// key
				"VALUE", // Display Name
				List.class, //type
				"Map To Column Name   ",//Column Header
				"To Column Type   ");
		
		        		
    	//set tooltips
    	col1.getNameConfigProperties().put("TOOL_TIP", StringUtils.createMultilineText(CustomMapping.fromColumnNameToolTip, CustomMapping.LINE_LIMIT));		
		// The from-column tooltip is set both as the name field's TOOL_TIP and as the column
		// header tooltip.
		col1.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP", StringUtils.createMultilineText(CustomMapping.fromColumnNameToolTip, CustomMapping.LINE_LIMIT));	
		
		
		//The From column is the key column
		col1.setIsKeyColumn(true);
		
		col2.getNameConfigProperties().put("TOOL_TIP", StringUtils.createMultilineText(CustomMapping.toColumnNameToolTip, CustomMapping.LINE_LIMIT));
		col2.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP", StringUtils.createMultilineText(CustomMapping.toColumnNameToolTip,CustomMapping.LINE_LIMIT));
		// The type field gets its own tooltip explaining the choice between single and multiple
		// values.
		col2.getTypeConfigProperties().put("TOOL_TIP", StringUtils.createMultilineText(CustomMapping.toColumnTypeToolTip, CustomMapping.LINE_LIMIT));
		
				 
		//Sets the types allowed for the To Column and the corresponding display name
		//for that type.
		Map<String, Class> typeOptions = new HashMap<String, Class>();
		// Maps each display label to a value type: SINGLE VALUE stores a String and MULTIPLE VALUE
		// a List. Being a HashMap, it keeps no fixed order of options.
		typeOptions.put("SINGLE VALUE", String.class);		
		typeOptions.put("MULTIPLE VALUE", List.class);
		
		col2.setColumnTypeOptions(typeOptions);
				
		
		
		//Add All columns as ColumnData to list.
		List<MetaData.ColumnData> colDataList = new ArrayList<MetaData.ColumnData>();
		colDataList.add(col1);
		colDataList.add(col2);
		
		
				
		//List of ColumnDatas and ColumnList is used create MetaData to be used 
		//in CustomEditorConfigDescription.
		MetaData meta = new MetaData(colDataList);	 
		
		meta.setHeader(header );
		meta.setFooter(footer);		
		return meta;
	}
	
	/* (non-Javadoc)
	 * @see com.aldavio.utils.role.IAccessControlPlugin#getDefaultAccessLevels()
	 */
	public Map<Role, PluginAccessManager.Permission> getDefaultAccessLevels() {
		// Admin template plus TRADER_ROLE set to WRITE, the same defaults as the broker mapping
		// descriptors.
		Map<Role, PluginAccessManager.Permission> defaults = PluginAccessTemplateUtil.getAdimPluginTemplate();
		defaults.put(PluginAccessManager.PluginDefaultRoles.TRADER_ROLE, PluginAccessManager.Permission.WRITE);
		return defaults;
	}

}
