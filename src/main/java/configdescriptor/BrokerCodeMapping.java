/*
 * Describes the inbound broker code mapping table under BROKERCODE_MAPPING_KEY. The parent allows
 * several instances and has one child, an inline MappingEditor table. createMetaData defines four
 * columns (destination, broker code, mapping type and AltTag) and wires the two value providers
 * into the editors of the destination and mapping type columns. getConfigDescriptions passes that
 * same MetaData both to the editor's properties and to the default MappingData.
 * getDefaultAccessLevels starts from the admin plugin template and gives traders write access.
 */
package configdescriptor;

import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigDescriptor;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.editor.ComboBoxEditor;
import com.aldavio.configuration.ui.editor.CustomMappingComboBoxEditor;
import com.aldavio.configuration.ui.editor.mapping.MappingEditor;
import com.aldavio.configuration.ui.editor.mapping.data.CustomMappingConsatnts;
import com.aldavio.configuration.ui.editor.mapping.data.MappingData;
import com.aldavio.configuration.ui.editor.mapping.data.MetaData;
import com.aldavio.configuration.ui.editor.mapping.gui.AlternateMapping;
import com.aldavio.configuration.ui.editor.mapping.gui.DestinationsValueprovider;
import com.aldavio.configuration.ui.editor.mapping.gui.MappingValueProvider;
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

public class BrokerCodeMapping implements ConfigDescriptor, IAccessControlPlugin{
	
	private static final long	serialVersionUID	= 1L;
	/**
	 * Configuration tree path under which getConfigDescriptions registers the parent description.
	 */
	public static String		BROKERCODE_MAPPING_KEY	= "/Execution Venues/Mapping/Inbound";
	/**
	 * Label put on the editor child in place of the shared CustomMapping.tableName.
	 */
	public static String		tableDisplayName	= "Broker Code Mapping Table";
	
	/* (non-Javadoc)
	 * @see com.aldavio.configuration.ConfigDescriptor#getConfigDescriptions()
	 */ 
	public List<ConfigDescription> getConfigDescriptions(){
						
		List<ConfigDescription> configDescriptions = new ArrayList<ConfigDescription>();
		
		ConfigDescription codeMappingCD = new ConfigDescription();
		
		DestinationsValueprovider destinationsProvider = new DestinationsValueprovider();
		MappingValueProvider mappingsProvider = new MappingValueProvider();
		// Both providers are created here and handed to createMetaData, which stores them in
		// column editor properties, so each call to getConfigDescriptions builds fresh providers.
		MetaData metaData = BrokerCodeMapping.createMetaData(destinationsProvider, mappingsProvider) ;
		
		Map<String, Object> propertyMap = new HashMap<String, Object>();
		propertyMap.put("metadata", metaData);

		EditorProperty editorProperty = new EditorProperty(MappingEditor.class.getName(), propertyMap);
		// The child is created under CustomMapping.tableName, the same name the other mapping
		// descriptors use. The MetaData reaches the editor twice: through the "metadata" property
		// and inside the initial MappingData value.
		ConfigDescription cd = ConfigDescriptionFactory.createCustomEditorConfigDescription(CustomMapping.tableName, 
		                                                                                    editorProperty,
		                                                             		                MappingData.class,
		                                                                                    new MappingData(metaData),
		                                                                                    " ",
		                                                                                    "Create Broker Code Mappings",
		                                                                                    false,
		                                                                                    ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.INLINE);
        
		
		// Rows are checked by DestinationValidator, and the display name set next gives this table
		// its own label although it shares CustomMapping.tableName.
		cd.setPropertyValidator(new DestinationValidator());
		cd.setDisplayName(BrokerCodeMapping.tableDisplayName);
		codeMappingCD.addChild(cd);
		
		codeMappingCD.setKey(BrokerCodeMapping.BROKERCODE_MAPPING_KEY);
		codeMappingCD.setMultipleInstances(true);
						
		configDescriptions.add(codeMappingCD);
		
		return configDescriptions;
	}
	
		/**
		 * Builds the four column definitions and adds them to the list in this order. Destination
		 * is the key column, picked from a combo box fed by destinationsProvider. Broker Code is
		 * plain text. Mapping Type uses a CustomMappingComboBoxEditor with mappingsProvider and an
		 * AlternateMapping. AltTag carries a dependency on the Mapping Type column. All four
		 * columns hold String values and take their keys from the COLUMN_KEYS constants.
		 */
		public static MetaData createMetaData(DestinationsValueprovider destinationsProvider,
		                                       MappingValueProvider mappingsProvider){
		
		//Create Columndata Object
		//Pass all information about a column
		                                           
		MetaData.ColumnData col1 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.From_Column.getValue(),
		                                       "Destination" , 
		                                       String.class,
		                                       null,
		                                       null
		                                       );
		
		MetaData.ColumnData col2 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.To_Column1.getValue(),
		                                       "Broker Code"	, 
		                                       String.class,
		                                       null,
		                                       null
		                                       );		
      	
    	MetaData.ColumnData col3 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue(),
    	                                      "Mapping Type" , 
    	                                      String.class,
    	                                      null,
    	                                      null
    	                                      );
    	
    	MetaData.ColumnData col4 = new MetaData.ColumnData(CustomMappingConsatnts.COLUMN_KEYS.To_Column3.getValue(),
                                              "AltTag" , 
                                              String.class,
                                              null,
                                              null
                                              );                   
                                              
    	//set tooltips
    	col1.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP",StringUtils.createMultilineText("Examplesoft Destination Name", CustomMappingConsatnts.LINE_LIMIT));
                                           
		// Destination becomes the row key and gets a combo box, which reaches its provider through
		// the "valueProvider" editor property.
		col1.setIsKeyColumn(true);
		col1.setEditorClassName(ComboBoxEditor.class.getName());
		
		HashMap<String,Object> propertyMap = new HashMap<String,Object>();		
		propertyMap.put("valueProvider", destinationsProvider);
		col1.setEditorProperties(propertyMap);
		
		col2.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP",StringUtils.createMultilineText("External System Broker Code",CustomMappingConsatnts.LINE_LIMIT));
		
		
		// Mapping Type gets two editor properties: the provider of selectable mapping types under
		// "valueProvider" and an AlternateMapping instance under "mapping".
		col3.setEditorClassName(CustomMappingComboBoxEditor.class.getName());
        
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("valueProvider", mappingsProvider);
		map.put("mapping", new AlternateMapping());
		col3.setEditorProperties(map);
	    col3.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP",StringUtils.createMultilineText("Choose Direct Mapping to set a sepcific broker code or Alternate Mapping if additional logic should be applied based on the broker fills.",CustomMappingConsatnts.LINE_LIMIT));
				
		
				//-----------Dependent Field--------------
		Map<String,String> directMappingMap = new HashMap<String,String>();
		// Pairs the Mapping Type column key with the direct-mapping value, giving {To_Column2 key
		// -> DIRECT_MAPPING value}, which is wrapped below under AltTag's display name.
		directMappingMap.put(CustomMappingConsatnts.COLUMN_KEYS.To_Column2.getValue(),CustomMappingConsatnts.MAPPING_TYPES.DIRECT_MAPPING.getValue());
		
		
		col4.getAdditionalOptions().put("COLUMN_HEADER_TOOL_TIP",StringUtils.createMultilineText("Source FIX tag that should be used for Alternate Mapping",CustomMappingConsatnts.LINE_LIMIT));
		Map<String,Object> alternateMap = new HashMap<String,Object>();
		// The nesting becomes {"AltTag" -> {Mapping Type key -> DIRECT_MAPPING value}} and is
		// stored as AltTag's MAPPING_TYPE option, tying the AltTag column to the value chosen in
		// Mapping Type.
		alternateMap.put(col4.getDisplayName(),directMappingMap);
		col4.getAdditionalOptions().put("MAPPING_TYPE", alternateMap);
				
                           
		//Add All columns as ColumnData to list.
		List<MetaData.ColumnData> colDataList = new ArrayList<MetaData.ColumnData>();
		// Columns go in as Destination, Broker Code, Mapping Type, AltTag, matching the From, To1,
		// To2 and To3 keys they were built with.
		colDataList.add(col1);
		colDataList.add(col2);
		colDataList.add(col3);
		colDataList.add(col4);
		                                       
	    
		//List of ColumnDatas and ColumnList is used create MetaData to be used 
	    //in CustomEditorConfigDescription.
	    MetaData metaData = new MetaData(colDataList);		
	    metaData.setHeader("<html><b><h3>Destination to Source Broker Code Mapping </h3></b></html>");
	    // Only this table turns flatten file data off; the restriction and custom mapping tables
	    // never call this setter.
	    metaData.setFlattenFileData(false);
	    return metaData;
	}
	/* (non-Javadoc)
	 * @see com.aldavio.utils.role.IAccessControlPlugin#getDefaultAccessLevels()
	 */
	public Map<Role, PluginAccessManager.Permission> getDefaultAccessLevels() {
		// Starts from the admin plugin template, then puts TRADER_ROLE with WRITE. That replaces
		// any level the template already gave traders, while other roles keep the template's
		// levels.
		Map<Role, PluginAccessManager.Permission> defaults = PluginAccessTemplateUtil.getAdimPluginTemplate();
		defaults.put(PluginAccessManager.PluginDefaultRoles.TRADER_ROLE, PluginAccessManager.Permission.WRITE);
		return defaults;
	}

}
