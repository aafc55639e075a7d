/*
 * Builds a demonstration tree of configuration descriptions, one child for each kind of field
 * editor, plus a table whose columns repeat most of those kinds. getConfigDescriptions returns a
 * one-element list whose root comes from getDemoConfigDescription, which calls
 * addChildConfigDescriptions and then sets category texts and a role permission. Several children
 * are chained through dependency maps that key a value string to a list of descriptions, so each
 * referenced description has to exist before the map naming it is set. getTableColumns builds the
 * table's columns and pairs the start and end time columns with validators that find each other
 * through their shared parent Config. Nested classes supply a text-area editor that refuses blank
 * text, the two time validators, and an editor with its Employee value class.
 */
package com.aldavio.configuration.test.configdescriptor;

import com.indigo.base.Security;
import com.indigo.neuron.gui.MainPTSFrame;
import com.indigo.utils.Log;
import com.indigo.utils.SecurityMaster;
import com.indigo.utils.StringUtils;
import com.indigo.utils.properties.ConfigUtilFactory;
import com.indigo.utils.properties.IConfigUtil;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.ConfigDescriptionFactory;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.IConfigAction;
import com.aldavio.configuration.IPropertyValidator;
import com.aldavio.configuration.Permissions;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ProductProperties;
import com.aldavio.configuration.ui.common.IStatusBar;
import com.aldavio.configuration.ui.common.StatusMessageType;
import com.aldavio.configuration.ui.editor.CheckBoxListComboBoxEditor;
import com.aldavio.configuration.ui.editor.FileChooserEditor;
import com.aldavio.configuration.ui.editor.IConfigEditor;
import com.aldavio.configuration.ui.editor.TextAreaEditor;
import com.aldavio.configuration.ui.editor.TimeUnitEditor;
import com.aldavio.configuration.ui.table.TableEditorUtilities;
import com.aldavio.configuration.ui.table.editor.CustomCellEditorCustomizer;
import com.aldavio.configuration.ui.table.editor.OperationListenerEditor;
import com.aldavio.library.ui.UIUtils;
import com.aldavio.library.ui.editor.AbstractPropertyEditor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Each call to getConfigDescriptions builds new description objects; the only state kept between
 * calls is categoryMap.
 */
@SuppressWarnings("rawtypes")
public class DemoConfigDescriptor 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Key given to every root description; it is public and not final, so a reassignment before
	 * getConfigDescriptions changes the key of each root built afterwards.
	 */
	public static String demoCDKey = "/Demo Config Description";
	/**
	 * Passed with primaryKey2 as the two trailing arguments of createTableConfigDescription; the
	 * two strings equal the keys of the "Simple combo Editable" and "Multi Select combo" columns
	 * built in getTableColumns, so renaming either column means changing its string here too.
	 */
	private static String primaryKey1 = "Simple combo Editable";
	private static String primaryKey2 = "Multi Select combo";
	/**
	 * Category name to category text, filled in getDemoConfigDescription; this object passes the
	 * same map instance on every call, and re-putting the nine fixed keys keeps its size at nine.
	 */
	Map<String, String> categoryMap = new HashMap<String, String>();
	
    /**
     * Returns a new list holding exactly one root, freshly built on every call.
     */
    public List<ConfigDescription> getConfigDescriptions()
    {
        List<ConfigDescription> cds = new ArrayList<ConfigDescription>();
        cds.add(getDemoConfigDescription());
        return cds;
    }
    
    /**
     * Sets key, the multiple-instance flag, product properties and version on a new root, attaches
     * all children, then sets the category map and the TRADER permission before returning it.
     */
    private ConfigDescription getDemoConfigDescription()
    {
		ConfigDescription demoCD = new ConfigDescription();
        demoCD.setKey(demoCDKey);
        demoCD.setMultipleInstances(true);
		ProductProperties productProperties = new ProductProperties();
	    // Image path given relative, as a resource-style path rather than a file system path.
	    String ALDAVIO_IMAGE = "images/MLAlgoTrading.gif";
	    productProperties.setImagePath(ALDAVIO_IMAGE);
	    productProperties.setInfo("For Assistance: 000-55500000");
	    demoCD.setProductProperties(productProperties);
		demoCD.setVersion("1.0");
		// Children are attached before the category texts are set; none of the child-building code
		// reads the category map.
		this.addChildConfigDescriptions(demoCD);

		categoryMap.put("Dependency Test", "Testing dependencies");
		categoryMap.put("Time Test", "Time spinner Component");
		categoryMap.put("Combo", "Multi value select combo box");
		categoryMap.put("Color Chooser", "Color Chooser Component");
		categoryMap.put("Date Chooser", "Date Chooser Component");
		categoryMap.put("Dual List", "Dual List Component");
		categoryMap.put("File Chooser", "File Chooser Component");
		categoryMap.put("List Fields", "List Components");
		categoryMap.put("Text Area", "Text Area Component");
		demoCD.setCategoryNameToDescMap(categoryMap);
		// Grants the TRADER role MODIFY permission on the root description.
		demoCD.addRolesPermissions("TRADER", Permissions.PERMISSION.MODIFY);
        return demoCD;
    }
    
  @SuppressWarnings({ "unchecked", "unused" })
  private void addChildConfigDescriptions(ConfigDescription demoCD)
    {
        List<ConfigDescription> children = new ArrayList<ConfigDescription>();
        
        /************   Time Unit Editor ****************/
        ConfigDescription composite = ConfigDescriptionFactory.createCustomEditorConfigDescription("Time Unit Editor", 
        		TimeUnitEditor.class.getName(), TimeUnitEditor.TimeUnit.class, Collections.EMPTY_MAP, 
				"General", "Time Unit Editor: Number Spinner cum Combo Box", false);
        // The key string comes from the enum constant, and the flag value true asks for this
        // custom editor to be shown as a pop-up; getTableColumns builds an identical description
        // as a table column.
        composite.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);
        demoCD.addChild(composite);
        /************   Time Unit Editor  - Ends ****************/		

		/************   Double Values****************/
		demoCD.addDoubleFieldConfigDescription("doublecheck","Double Field", "General", 0.09, "cheks double value", true, null, false);
		
		/************   NumberSpinner****************/
		demoCD.addNumberSpinnerConfigDescription("numberSpinner", "General", "checks number spinner", false, 6.0, 0.0, 10.0, 1.0, 2);
				
       /************   Boolean Config Description******************/
        ConfigDescription booleanCd = demoCD.addBooleanConfigDescription("Boolean Test", true, 
        		"Example for displayname, Original Property name is: Boolean Test and Displayname is: My Displayname", 
        		"Dependency Test", true);
        // Only the shown label changes; the key stays "Boolean Test", as the description text
        // itself spells out.
        booleanCd.setDisplayName("My Displayname");
		/***********   Boolean Config Description Ends******************/
        
        /************   Combo Box Config Description******************/
        final ValueProvider valueProvider = new ValueProvider() {
			private static final long serialVersionUID = 1L;

			public List<?> getValue() {
        		List<String> values = new ArrayList<String>();
        		values.add("ABC");
        		values.add("XYZ");
                return values;
        	}
			public boolean isSortable() {
				return false;
			}};
		// Returns a new empty list on every call, so the combos and lists given this provider have
		// nothing to offer.
		final ValueProvider emptyValueProvider = new ValueProvider() {
			private static final long serialVersionUID = 1L;

			public List<?> getValue() {
        		return new ArrayList<String>();
        	}
			public boolean isSortable() {
				return false;
			}};
        // The four combos cross the two providers with the seventh argument, which follows each
        // key's prefix: true for the two "Editable" keys and false for the two "Non-Editable"
        // keys.
        demoCD.addComboBoxFieldDescription("Editable With Value Provider", valueProvider, String.class, "Combo", "Uneditable combo box", false, true, null);
        demoCD.addComboBoxFieldDescription("Editable With Empty Value rovider", emptyValueProvider, String.class, "Combo", "Uneditable combo box", false, true, null);
        demoCD.addComboBoxFieldDescription("Non-Editable With Value Provider", valueProvider, String.class, "Combo", "Uneditable combo box", false, false, null);
        demoCD.addComboBoxFieldDescription("Non-Editable With Empty Value rovider", emptyValueProvider, String.class, "Combo", "Uneditable combo box", false, false, null);

        // Kept in comboCd because it joins the dependency chain; its default "ABC" is one of the
        // provider's values and also a key of comboDepMap below.
        ConfigDescription comboCd = demoCD.addComboBoxFieldDescription("Combo box Test", valueProvider, String.class, "Dependency Test", "Start/Stop", true, true, "ABC");
        /***********   Combo Box Config Description Ends******************/

        /********************Dependency between boolean and combo*************/
        Map<String, List<ConfigDescription>> booleanDepMap = new HashMap<String, List<ConfigDescription>>();
        List<ConfigDescription> booleanDependentCds = new ArrayList<ConfigDescription>();
        booleanDependentCds.add(comboCd);
		booleanDepMap.put("true", booleanDependentCds);
		booleanCd.setDependencies(booleanDepMap);
        /***********   Dependency between boolean and combo Ends******************/

		/************   String Config Description ****************/
        ConfigDescription stringCd = demoCD.addStringFieldConfigDescription("String Dependency Test", "Dependency Test", "enable", "Dependency test for String", true, null, false);
		/***********   String Config Description Ends ****************/
        
		/************   Time Editor ****************/
        Date currentDate = new Date();
	    String format = "HH:mm:ss";
	    SimpleDateFormat formatter = new SimpleDateFormat(format);
	    String defaultValue = formatter.format(currentDate);
        // The editor is named by class name string; timeCd is the last link of the dependency
        // chain set up below.
        ConfigDescription timeCd = demoCD.addCustomEditorConfigDescription("Time Test", "com.aldavio.configuration.ui.editor.TimeEditor", String.class, defaultValue, "Time Test", "time", true);
		/***********   Time Editor Ends ****************/

        /********************Dependency between combo and string and Dependency between string and time*************/
        Map<String, List<ConfigDescription>> comboDepMap = new HashMap<String, List<ConfigDescription>>();
        List<ConfigDescription> comboABCValueDependentCds = new ArrayList<ConfigDescription>();
        comboABCValueDependentCds.add(stringCd);
		comboDepMap.put("ABC", comboABCValueDependentCds);
		comboDepMap.put("XYZ", null);
		comboCd.setDependencies(comboDepMap);

        Map<String, List<ConfigDescription>> stringDepMap = new HashMap<String, List<ConfigDescription>>();
        List<ConfigDescription> stringEnableValueDependentCds = new ArrayList<ConfigDescription>();
        stringEnableValueDependentCds.add(timeCd);
		stringDepMap.put("enable", stringEnableValueDependentCds);
		stringCd.setDependencies(stringDepMap);
        /***********   Dependency between combo and string and between string and time Ends *************/

        /************   Multi Select Combo Component for Config Description****************/
        List<String> inputValues = Arrays.asList("ABC","DEF","PQR");
        // The last boolean follows the Editable/Non-Editable prefix; the six calls cover three
        // values, an empty list and null input, each in both forms.
        demoCD.addCheckBoxListComboBoxConfigDescription("Non-Editable Check Box Combo", inputValues, null, "Combo", "Check Box", false, false);
        demoCD.addCheckBoxListComboBoxConfigDescription("Editable Check Box Combo", inputValues, null, "Combo", "Not a valid case, not advised to use", false, true);

        // Arrays.asList with no arguments returns an empty fixed-size list, typed here as
        // List<String>.
        List<String> inputValues1 = Arrays.asList();
        demoCD.addCheckBoxListComboBoxConfigDescription("Non-Editable Check Box Combo With Empty Value", inputValues1, null, "Combo", "Check Box", false, false);
        demoCD.addCheckBoxListComboBoxConfigDescription("Editable Check Box Combo With Empty Value", inputValues1, null, "Combo", "Not a valid case, not advised to use", false, true);
        demoCD.addCheckBoxListComboBoxConfigDescription("Non-Editable Check Box Combo Without value", null, null, "Combo", "Not a valid case, not advised to use", false, false);
        demoCD.addCheckBoxListComboBoxConfigDescription("Editable Check Box Combo Without value", null, null, "Combo", "Not a valid case, not advised to use", false, true);

        /***********   Multi Select Combo Component Ends****************/

		/************   Color Chooser Component for Config Description****************/
        ConfigDescription color = demoCD.addColorFieldConfigDescription("Color", Color.RED);
        color.setCategory("Color Chooser");
		/***********   Color Chooser Ends ****************/

        /************   Date Chooser Component for Config Description****************/
        demoCD.addDateChooserConfigDescription("Date Chooser", new Date(), "Date Chooser", "", false, true, new SimpleDateFormat());
		demoCD.addDateChooserConfigDescription("Date Chooser With out Time Chooser", new Date(), "Date Chooser", "", false, false, new SimpleDateFormat("yy/MM/dd"));
		/***********   Date Chooser Component Ends ****************/

        /************   Dual List Component for Config Description****************/
        List<String> dualListInput = Arrays.asList("A","B","C","D","E","F");
        demoCD.addDualListConfigDescription("Dual List", dualListInput, null, "Dual List", "", false, false, null);
        /***********   Dual List Component for Config Description ****************/

        /************   File Chooser Component for Config Description****************/
		Map<String, String> fileFilterExtensions = new HashMap<String, String>();
        fileFilterExtensions.put("JPEG file","jpg");
        FileChooserEditor.FileChooserSpec fileChooserSpec = new FileChooserEditor.FileChooserSpec(fileFilterExtensions);
        fileChooserSpec.setCurrentDirectory("C:\\Aldavio");
        fileChooserSpec.setAllowOnlyProvidedFilters(false);
		demoCD.addFileChooserConfigDescription("File Chooser Test", null, "File Chooser", "", false, null);
        /***********   File Chooser Component for Config Description Ends ****************/
        
        /***************    Editable List with Value Provider   *************/
		ConfigDescription listCD = demoCD.addOrderableListConfigDescription("Editable List With Value Provider", valueProvider, "List Fields", "Select import profiles.", false, true, null);
		listCD = demoCD.addOrderableListConfigDescription("Editable List With Empty Value Provider", emptyValueProvider, "List Fields", "Select import profiles.", false, true, null);
		listCD = demoCD.addOrderableListConfigDescription("Non-Editable List With Value Provider", valueProvider, "List Fields", "Select import profiles.", false, false, null);
		listCD = demoCD.addOrderableListConfigDescription("Non-Editable List With Empty Value Provider", emptyValueProvider, "List Fields", "Select import profiles.", false, false, null);
		/***************    Editable List with Value Provider Ends*************/
		
		/***************    Editable List without Value Provider & Non-Editable List without Value Provider*************/
        listCD = demoCD.addOrderableListConfigDescription("Simple List Editor");
        listCD.setCategory("List Fields");
		listCD = demoCD.addOrderableListConfigDescription("Simple Non-Editable List Editor");
		listCD.setEditableValues(false);
        listCD.setCategory("List Fields");
		/***************    Editable List without Value Provider & Non-Editable List without Value Provider Ends*************/

		/***************  Validated Editable List with Value Provider   *************/
		listCD = demoCD.addOrderableListConfigDescription("Editable List With Value Provider Accept Only Provided Value", valueProvider, "List Fields", "Select import profiles.", false, true, null);
		// Restricts this list to the provider's values; with emptyValueProvider in the next pair
		// there are no values to accept.
		listCD.setAllowOnlyProviderValues(true);
		listCD = demoCD.addOrderableListConfigDescription("Editable List With Empty Value Provider Accept Only Provided Value", emptyValueProvider, "List Fields", "Select import profiles.", false, true, null);
		listCD.setAllowOnlyProviderValues(true);
		/***************  Validated Editable List with Value Provider  Ends*************/
		
		/***************  Editable List without Value Provider & Non-Editable List without Value Provider*************/
		demoCD.addOrderableListConfigDescription("Editable List Without Value Provider Accept Other Value", null, "List Fields", "Select import profiles.", true, true, null);
		listCD = demoCD.addOrderableListConfigDescription("Editable List Without Value Provider Accept Only Provided Value", null, "List Fields", "Select import profiles.", true, true, null);
		listCD.setAllowOnlyProviderValues(true);
		/***************  Editable List without Value Provider & Non-Editable List without Value Provider Ends*************/

		/***************   Table Editor   *************/
        ConfigDescription tableCd = ConfigDescriptionFactory.createTableConfigDescription("Table CD",getTableColumns(),primaryKey1, primaryKey2);
        // Action that dumps the table's rows into a dialog. Each row starts with "RowN--->" and
        // each column adds "name : value", so two rows with one column each give "Row1--->", "col
        // : v1", "Row2--->", "col : v2", every line ending in CRLF.
        IConfigAction customAction = new IConfigAction()
        {
            public void actionPerformed(Config config) 
            {
            	TableEditorUtilities tableEditorUtilities = new TableEditorUtilities();
            	StringBuilder dataString = new StringBuilder();

            	// If reading the rows throws, the text appended so far, possibly empty, is still
            	// shown.
            	try
            	{
	            	List<Map<String, Object>> listData = TableEditorUtilities.getTableData(config);
	            	int rowCount = 0;
	            	for (Map<String, Object> data : listData) 
	            	{
	            		rowCount++;
        				dataString.append("Row"+rowCount+"--->\r\n");
	            		// Column order in the dump follows the row map's keySet iteration, not the
	            		// column order of the table.
	            		for (String columnName : data.keySet())
	            		{
                				Object colValue = data.get(columnName);
                				dataString.append(columnName+" : ");
	            			dataString.append(colValue);
	            			dataString.append("\r\n");
	            		}
	            	}
            	}
            	catch (Exception e)
            	{
            	}
            	// The text area sits in a 300 by 200 scroll pane, and the dialog is owned by the
            	// main frame instance.
            	JTextArea textArea = new JTextArea(dataString.toString());
            	JScrollPane scrollPane = new JScrollPane(textArea);
            	scrollPane.setPreferredSize(new Dimension(300,200));
            	UIUtils.showInDialog("Table Data", scrollPane, MainPTSFrame.getInstance());
            }

			// Left empty; the row dump is done in the overload taking a Config.
			public void actionPerformed(ActionEvent e)
			{
			}
        };
        // Registers the action under the label "Show Table Data" before the table is attached to
        // the root.
        tableCd.addCustomAction(customAction, "Show Table Data");
        demoCD.addChild(tableCd);
        /***************   Table Editor Ends  *************/
       
        /***************   Text Area Editor   *************/
        demoCD.addChild(ConfigDescriptionFactory.createTextAreaConfigDescription("Simple Text Area", "This is a Multi Line \n Text Area Editor ", "Text Area", "", false));	
        demoCD.addCustomEditorConfigDescription("Text Area in line popup", "com.aldavio.configuration.ui.editor.TextAreaEditor", String.class, "This is a Multi Line \n Text Area Editor ", "Text Area", "", false, true, false);
        demoCD.addCustomEditorConfigDescription("Text Area dialog popup", TextAreaEditor.class.getName(), String.class, "This is a Multi Line \n Text Area Editor ", "Text Area", "", false, true, true);
        // Editor that refuses OK while the text area is blank
        EditorProperty textAreaEditorProperty = new EditorProperty("com.aldavio.configuration.test.configdescriptor.DemoConfigDescriptor$CustomTextAreaEditor", null, null);
        // The default text invites blanking the area, which makes CustomTextAreaEditor.preOkHook
        // refuse OK; a 30 by 30 Dimension is passed as the last argument.
        ConfigDescription textAreaCd = demoCD.addCustomEditorConfigDescription("Text Area with validations", textAreaEditorProperty, String.class, "Text area with validations, Please blank out the text area to see the validation error", "Text Area", "Custom text area editor which stops popup from closing when the value given is blank", false, true, false, new Dimension(30,30));
        /***************   Text Area Editor Ends *************/
        
        /**************  password field *****************/
        ConfigDescription pwdField1 = demoCD.addPasswordFieldConfigDescription("Password field");
        pwdField1.setCategory("Password");
        /**************  password field Ends*****************/
        
        /**************  encrypt password cd *****************/
        ConfigDescription pwdField2 = ConfigDescriptionFactory.createPassWordFieldConfigDescription("Non encrypted password field", String.class, "Password", null, "This password value will be saved as a clear text in DB, it will not be encrypted", false);
        // DONT_ENCRYPT_PASSWORD set to true; the field's description says the value is then stored
        // as clear text.
        pwdField2.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DONT_ENCRYPT_PASSWORD.getKey(), true );
        demoCD.addChild(pwdField2);
        /**************  encrypt password cd Ends*****************/

        /**************  intelligent masking char pattern cd *****************/
        ConfigDescription pwdField3 = ConfigDescriptionFactory.createPassWordFieldConfigDescription("Intelligent password field", String.class, "Password", null, "Password value will not be masked if it has abc in it. Else it will be masked", false);
        pwdField3.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DONT_ENCRYPT_PASSWORD.getKey(), true );
        // The pattern is a regular expression matching a run of one or more of the characters a, b
        // or c; the field also keeps DONT_ENCRYPT_PASSWORD.
        pwdField3.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey(), "[abc]+" );
        demoCD.addChild(pwdField3);
        /**************  intelligent masking char pattern cd Ends*****************/

        addSecurityMasterData(demoCD);
        
        // getValue calls getServerConfigkeys each time it is asked, so the list reflects the
        // server properties at that moment and is empty when they cannot be loaded.
        ConfigDescription configUtilComboCD = ConfigDescriptionFactory.createComboBoxConfigDescription("Server Properties", String.class, new ValueProvider(){

			public boolean isSortable()
			{
				return false;
			}

			@Override
			public List<?> getValue()
			{
				return getServerConfigkeys();
			}
        }
        , "ConfigUtil Test", "Displays server properties if ConfigUtil instance is not null", true, true);
        
        demoCD.addChild(configUtilComboCD);        
    }

    /**
     * Builds a check-box combo description with fixed key and display name and allow-only-provider
     * switched off; getTableColumns later replaces its value provider.
     */
    private static ConfigDescription getCheckBoxListComboBoxConfigDescription(List<String> inputValues)
    {
        EditorProperty editorProperty = new EditorProperty(CheckBoxListComboBoxEditor.class.getName(), null, inputValues);
        ConfigDescription configDescription = ConfigDescriptionFactory.createCustomEditorConfigDescription("Check Box Combo with ValueProvider", editorProperty,List.class, null , "Combo", "Check Box", false);
        configDescription.setDisplayName("Check Box Combo with ValueProvider");
        configDescription.setAllowOnlyProviderValues(false);
        return configDescription;
    }
    
    /**
     * Returns the keys of the direct children of the "/Properties/Server" config, in child order:
     * children keyed a and b give [a, b]. A null ConfigUtil logs an error and returns the empty
     * list at once; an exception while loading logs an error and falls through to the null-config
     * notice, also returning an empty list.
     */
    public List<String> getServerConfigkeys(){

    	Config config = null;
    	List<String> configValues = new ArrayList<String>();
    	
    	try{
    		IConfigUtil configUtil = ConfigUtilFactory.getInstance();
    		
    		if(configUtil==null){
    			Log.error(DemoConfigDescriptor.class.getName(), "getServerConfigkeys", "Error getting ConfigUtil object using ConfigUtilFactory. ConfigUtil object is null");
    			return configValues;
    		}
    		
    		// Cast to Config because loadObject is used here through the IConfigUtil interface;
    		// the "GLOBAL" strings are passed as given.
    		config = (Config)configUtil.loadObject("GLOBAL", "/Properties/Server", "GLOBAL");
    		
    	}catch(Exception e){
    		Log.error(DemoConfigDescriptor.class.getName(), "getServerConfigkeys", "Error getting ConfigUtil object using ConfigUtilFactory");
    	}
    	
    	if(config!=null){
    		for(Config childConfig: config.getChildren()){
    			configValues.add(childConfig.getKey());
    		}
    	}else{
    		Log.notice(DemoConfigDescriptor.class.getName(), "getServerConfigkeys", "could not load server properties using ConfigUtilFactory.");
    	}
    	
    	return configValues;
    }
    
    /**
     * Joins all symbols with commas and attaches them as one text area under "Security Master".
     * With symbols AAA and BBB the loop builds "AAA,BBB," and the substring drops the final comma,
     * giving "AAA,BBB". getSymbolsFromDB returns null instead of an empty array, so past the null
     * check at least one symbol exists and the trim always has a comma to remove.
     */
    private void addSecurityMasterData(ConfigDescription demoCD) 
    {        
        String[] securities = getSymbolsFromDB();
        
        String symbols = "";
        if (securities == null)
        {
        	return;
        }
        for (int i = 0; i < securities.length; i++) 
        {
            symbols = symbols + securities[i] + ",";
        }
        symbols = symbols.substring(0, symbols.length() - 1);
        demoCD.addChild(ConfigDescriptionFactory.createTextAreaConfigDescription("Symbols in SMF table",
        		symbols, "Security Master", "", false));	
    }
    

    /**
     * Maps each Security to its symbol in array order; null or an empty array both become null,
     * which is what addSecurityMasterData checks for.
     */
    private String[] getSymbolsFromDB()
    {
        Security[] securitiesFromDB = getSecuritiesFromDB();
        if (securitiesFromDB == null || securitiesFromDB.length == 0)
        {
            return null;
        }
        List<String> symbols = new ArrayList<String>();
        for (Security security : securitiesFromDB)
        {
            symbols.add(security.getSymbol());
        }
        return symbols.toArray(new String[0]);
    }
    
    /**
     * Reads the table name from PropertyFile and queries every row of it; an exception is logged
     * and null is returned, which callers treat like an empty table.
     */
    private Security[] getSecuritiesFromDB()
    {
        String smfTable = PropertyFile.getInstance().getSmfTable();
        String dbQuery = "select * from " + smfTable;
        Security[] securitiesFromDB = null;
        try
        {
        	securitiesFromDB = SecurityMaster.getInstance().getData(dbQuery);
        }
        catch (Exception e)
        {
        	Log.error(DemoConfigDescriptor.class.getSimpleName(), "getSecuritiesFromDB", "Exception while getting securities from SMF table");
        }
        return securitiesFromDB;
    }
    
    /**
     * Builds the table's fourteen columns; list order is column order. Two column keys must stay
     * equal to primaryKey1 and primaryKey2, "Start Time" and "End Time" must stay as they are
     * because the validators look each other up by those keys, and "Simple combo Uneditable" is
     * what CustomTextAreaEditor.onConfigChange listens for.
     */
    private List<ConfigDescription> getTableColumns()
    {
    	List<ConfigDescription> tableColumns = new ArrayList<ConfigDescription>();
        /************   Time Unit Editor ****************/
        ConfigDescription composite = ConfigDescriptionFactory.createCustomEditorConfigDescription("Time Unit Editor", 
        		TimeUnitEditor.class.getName(), TimeUnitEditor.TimeUnit.class, Collections.EMPTY_MAP, 
				"General", "Time Unit Editor: Number Spinner cum Combo Box", false);
        composite.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);
        tableColumns.add(composite);
        /************   Time Unit Editor ****************/

		/************   Time Editor ****************/
        Date currentDate = new Date();
	    String format = "HH:mm:ss";
	    SimpleDateFormat formatter = new SimpleDateFormat(format);
	    String defaultValue = formatter.format(currentDate);
		// One EditorProperty instance is shared by the start and end time columns.
		EditorProperty timeEditorProperty = new EditorProperty("com.aldavio.configuration.ui.editor.TimeEditor");
        // The default is formatted HH:mm:ss while the validators parse HH:mm;
        // DateFormat.parse(String) ignores trailing text, so "14:05:09" is compared as 14:05.
        ConfigDescription timeCd = ConfigDescriptionFactory.createCustomEditorConfigDescription("Start Time", timeEditorProperty, String.class, defaultValue, "", "Time column is dependent on Simple Combo column. Selecting ABC value in simple combo will enable this column. Selecting any other value in simple combo will disable this", false, false, false);
        // Each time column gets its own validator instance, and each validator holds its own
        // SimpleDateFormat, which is not thread-safe to share.
        timeCd.setPropertyValidator(new StartTimeValidator());
        tableColumns.add(timeCd);
        
        ConfigDescription endtimeCd = ConfigDescriptionFactory.createCustomEditorConfigDescription("End Time", timeEditorProperty, String.class, defaultValue, "", "Time column is dependent on Simple Combo column. Selecting ABC value in simple combo will enable this column. Selecting any other value in simple combo will disable this", false, false, false);
        endtimeCd.setPropertyValidator(new EndTimeValidator());
        tableColumns.add(endtimeCd);
		/***********   Time Editor Ends ****************/

        /************   Combo Box Config Description******************/
        ValueProvider comboValueProvider = new ValueProvider() {
        	public List<?> getValue() {
        		List<String> values = new ArrayList<String>();
        		try {
        			values.add("ABC");
        			values.add("DEF");
        			values.add("PQR");
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
                return values;
        	}
			public boolean isSortable() {
				return true;
			}
        };
        
        // The last argument is true for the editable combo and false for the uneditable one;
        // "Simple combo Editable" is also primaryKey1.
        ConfigDescription comboCd = ConfigDescriptionFactory.createComboBoxConfigDescription("Simple combo Editable", String.class, comboValueProvider, "", "Simple combo Editable", false, true);
        tableColumns.add(comboCd);
        ConfigDescription comboCd1 = ConfigDescriptionFactory.createComboBoxConfigDescription("Simple combo Uneditable", String.class, comboValueProvider, "", "Simple combo Uneditable", false, false);
        tableColumns.add(comboCd1);
        /***********   Combo Box Config Description Ends******************/

        /********************Dependency between  combo and time*************/
        Map<String, List<ConfigDescription>> comboDepMap = new HashMap<String, List<ConfigDescription>>();
        List<ConfigDescription> comboABCValueDependentCds = new ArrayList<ConfigDescription>();
        comboABCValueDependentCds.add(timeCd);
		comboDepMap.put("ABC", comboABCValueDependentCds);
		comboDepMap.put("DEF", null);
		comboCd.setDependencies(comboDepMap);
        /***********   Dependency between  combo and time Ends *******************/
        
        /************   Combo Chechbox list Component****************/
        List<String> inputValues = Arrays.asList("ABC","DEF","PQR");
        
        Map<String, Object> checkComboproperties = new HashMap<String, Object>();
        // Editor property "editable" set to false for the multi-select column, passed with the
        // same three input values.
        checkComboproperties.put("editable", false);        
        EditorProperty checkComboEditorProperty = new EditorProperty("com.aldavio.configuration.ui.editor.CheckBoxListComboBoxEditor", checkComboproperties, inputValues);
        // Key "Multi Select combo" is primaryKey2.
        ConfigDescription checkBoxComboCd = ConfigDescriptionFactory.createCustomEditorConfigDescription("Multi Select combo", checkComboEditorProperty, List.class, "", "", "Multi Select combo box", false, false, false);
        tableColumns.add(checkBoxComboCd);
        
        // The helper bakes in the same three input values, but the value provider set below
        // supplies config ids instead.
        ConfigDescription childCd = getCheckBoxListComboBoxConfigDescription(inputValues);
        ValueProvider valueProvider1 = new ValueProvider() {
			
			// Loads the configs under "/Users" on each call and returns their ids; an exception
			// prints a stack trace and returns the ids gathered so far, possibly none.
			public List<?> getValue() {

				List<String> groups = new ArrayList<String>();
        		try {
        			Set<Config> groupConfigs = ConfigManagerFactory.getInstance().getConfigManager().loadConfigs("/Users");
        			for (Config config : groupConfigs) 
        			{
        				groups.add(config.getId());
        			}
        			
				} catch (Exception e) {
					e.printStackTrace();
				}

        		return groups;
			}

			public boolean isSortable() {
				return true;
			}
		};
        childCd.setValueProvider(valueProvider1);
        tableColumns.add(childCd);
        
		/********   Dual List Component****************/
        List<String> dualListInput = Arrays.asList("A","B","C");
        // Three-letter fixed list offered by the dual list column.
        EditorProperty dualListEditorProperty = new EditorProperty("com.aldavio.configuration.ui.editor.DualListEditor", null, dualListInput);
        ConfigDescription dualCd = ConfigDescriptionFactory.createCustomEditorConfigDescription("Dual List", dualListEditorProperty,List.class, "", "", "Dual list editor", false, true, false);
        tableColumns.add(dualCd);
	     /**************   Dual List Component for Config Description Ends ****************/
	     
		/************   File Chooser Component *************/
        Map<String, String> fileFilterExtensions = new HashMap<String, String>();
        fileFilterExtensions.put("JPEG file","jpg");
        FileChooserEditor.FileChooserSpec fileChooserSpec = new FileChooserEditor.FileChooserSpec(fileFilterExtensions);
        fileChooserSpec.setCurrentDirectory("C:\\Aldavio");
        fileChooserSpec.setAllowOnlyProvidedFilters(false);
        // The same spec goes into the properties under "ConstructorParams", with
        // "ConstructorParamClasses" naming its class, and is also passed as the EditorProperty's
        // third argument.
        Map<String, Object> filechooserProperties = new HashMap<String, Object>();
        filechooserProperties.put("title", "File Chooser");
        filechooserProperties.put("ConstructorParamClasses",  FileChooserEditor.FileChooserSpec.class );
        filechooserProperties.put("ConstructorParams", fileChooserSpec);        
        EditorProperty filechooserEditorProperty = new EditorProperty(ConfigConstants.EditorProperties.FILE_CHOOSER.getEditorClass(), filechooserProperties, fileChooserSpec);
        ConfigDescription fileCd = ConfigDescriptionFactory.createCustomEditorConfigDescription("File Chooser", filechooserEditorProperty, String.class, "", "", "Current directory set to C:\\Aldavio", false, false, false);
        tableColumns.add(fileCd);
	     /***************   File Chooser Component for Config Description Ends ****************/
	     
        /***************   Text Area Editor   *************/
        ConfigDescription textAreaCd = ConfigDescriptionFactory.createCustomEditorConfigDescription("Text Area", "com.aldavio.configuration.test.configdescriptor.DemoConfigDescriptor$CustomTextAreaEditor", String.class, "This is a Multi Line \n Text Area Editor ", "", "Text Area column is listening for changes on Simple Combo column.This column modifies its value dynamically based on the value change on simple combo column" , false, true, false);
        tableColumns.add(textAreaCd);
        /***************   Text Area Editor Ends*************/

        /***************    Simple List   *************/
        ConfigDescription listCd = ConfigDescriptionFactory.createOrderableListConfigDescription("Simple List", null, "", "Simple list editor", false, true, null);
        listCd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);
        tableColumns.add(listCd);
        
        // Returns a new fixed-size list of three values on every call and is not sortable.
        ValueProvider listValueProvider = new ValueProvider() {
			private static final long serialVersionUID = 1L;

			public List<?> getValue() {
				return Arrays.asList("ABC", "DEF", "PQR");
			}
			public boolean isSortable() {
				return false;
			}
		};
		ConfigDescription listValueProviderCd = ConfigDescriptionFactory.createOrderableListConfigDescription("List with value provider", listValueProvider, "List Fields", "List editor With uneditable value provider", false, true, null);        
        listValueProviderCd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);
        // Only the three provider values are accepted in this column.
        listValueProviderCd.setAllowOnlyProviderValues(true);
		tableColumns.add(listValueProviderCd);
        /***************    Simple List Ends *************/

        /**************  password field *****************/
        ConfigDescription pwdCd = ConfigDescriptionFactory.createPassWordFieldConfigDescription("Password", String.class, "", "", "", false);
        tableColumns.add(pwdCd);
        /**************  password field Ends*****************/

        /**************  Boolean Field ***************************/
        ConfigDescription booleanCd = ConfigDescriptionFactory.createBooleanConfigDescription("Boolean", "", "", "Boolean config description", false);
        tableColumns.add(booleanCd);
        /***********   Boolean Config Description Ends******************/
      
        return tableColumns;
    }

    /**
     * Text-area editor that can veto its pop-up: preOkHook returns false on blank text or a failed
     * read, and cancel is always allowed. Messages go to a status bar handed in through
     * setStatusBar; onConfigChange rewrites the text when the "Simple combo Uneditable" column
     * changes.
     */
    public static class CustomTextAreaEditor extends TextAreaEditor implements OperationListenerEditor, CustomCellEditorCustomizer, IConfigEditor
    {
    	/**
    	 * Null until setStatusBar is called, and every message is guarded by a null check, so the
    	 * hooks also work without a status bar.
    	 */
    	private IStatusBar statusBar;
		public void postCancelHook()
		{
		}
		public void postOkHook()
		{
		}

		/**
		 * Cancel is never vetoed.
		 */
		public boolean preCancelHook()
		{
			return true;
		}

		/**
		 * Any failure ends in false: if get() throws while a status bar is set, its message is
		 * shown and false returned at once; without a status bar value stays null and the blank
		 * check returns false. An empty string, e.g. after clearing the area, shows "Text cannot
		 * be blank" and returns false.
		 */
		public boolean preOkHook()
		{
			String value = null;
			try
			{
				// A null from get() makes toString throw, which lands in the catch above like any
				// other read failure.
				value = get().toString();
			}
			catch (Exception e)
			{
				if (statusBar != null)
				{
					statusBar.setMessage("Failed retreiving text, reason : "+e.getMessage(), StatusMessageType.ERROR_MESSAGE);
					return false;
				}
			}
			if (StringUtils.isNullOrEmpty(value))
			{
				if (statusBar != null)
				{
					statusBar.setMessage("Text cannot be blank", StatusMessageType.ERROR_MESSAGE);
				}
				return false;
			}
			return true;
		}
		/**
		 * Asks for a multi-line status bar.
		 */
		public IStatusBar.StatusBarType needStatusBar()
		{
			return IStatusBar.StatusBarType.MULTI_LINE;
		}
		/**
		 * Shows the default hint as soon as the bar is handed in.
		 */
		public void setStatusBar(IStatusBar statusBar)
		{
			this.statusBar = statusBar;
			setDefaultStatusMessage();
		}

		private void setDefaultStatusMessage() 
		{
			if (statusBar != null) 
			{
				statusBar.setMessage("Errors and warnings are shown here.");
			}
		}

		/**
		 * Reacts only to the "Simple combo Uneditable" column: ABC, DEF and PQR set the text to
		 * "Selected ABC", "Selected DEF" or "Selected PQR"; any other path or value leaves the
		 * text unchanged.
		 */
		public void onConfigChange(String configPath, Object newValue)
		{
			if (configPath.equals("Simple combo Uneditable"))
			{
				if (newValue.equals("ABC"))
				{
					set("Selected ABC");
				}
				else if (newValue.equals("DEF"))
				{
					set("Selected DEF");
				}
				else if (newValue.equals("PQR"))
				{
					set("Selected PQR");
				}
			}
		}
    }

    /**
     * Returns startTimeAfterEndTimeError when this config's time is later than its sibling "End
     * Time", and null otherwise. Start 10:30 with end 09:15 returns the error; equal times pass
     * because after is strict. A missing parent, missing sibling, null value or text that fails to
     * parse also returns null.
     */
    public static class StartTimeValidator implements IPropertyValidator
    {
		public SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        public static String startTimeAfterEndTimeError = "Start Time cannot be later than End Time";
    	public String validate(Config config)
	    {
	        // The value checked is this config's own string; the sibling is found through the
	        // parent, so the validator only works on columns sharing a parent row.
	        String startTime = config.getStringValue();
	        Config parent = config.getParent();
			if (startTime != null && parent != null)
			{
				Config endTime = parent.getChild("End Time");
				if (endTime != null && endTime.getValue() != null)
				{
					String endTimeStr = endTime.getStringValue();
					try 
					{
						Date startTimeDate =  formatter.parse(startTime);
						Date endTimeDate =  formatter.parse(endTimeStr);
						if (startTimeDate.after(endTimeDate))
						{
							return startTimeAfterEndTimeError;
						}
					} 
					catch (ParseException e)
					{
					}
				}
			}
			return null;		
	    }    
    }

    /**
     * Mirror of StartTimeValidator from the end column's side: returns endTimeBeforeStartTimeError
     * when this config's time is earlier than sibling "Start Time". End 09:15 with start 10:30
     * returns the error; equal times pass, and missing or unparsable values return null.
     */
    public static class EndTimeValidator implements IPropertyValidator
    {
		private static final long serialVersionUID = 1L;
		public SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        public static String endTimeBeforeStartTimeError = "End Time cannot be before Start Time";
    	public String validate(Config config)
	    {
	        String endTime = config.getStringValue();
	        Config parent = config.getParent();
			if (endTime != null && parent != null)
			{
				Config startTime = parent.getChild("Start Time");
				if (startTime != null && startTime.getValue() != null)
				{
					String startTimeStr = startTime.getStringValue();
					try 
					{
						Date startTimeDate =  formatter.parse(startTimeStr);
						Date endTimeDate =  formatter.parse(endTime);
						if (endTimeDate.before(startTimeDate))
						{
							return endTimeBeforeStartTimeError;
						}
					} 
					catch (ParseException e)
					{
					}
				}
			}
			return null;		
	    }    
    }

	/**
	 * Editor whose component is a two-column panel of five labelled text fields; get builds an
	 * Employee from the fields and set fills them from one.
	 */
	public static class EmployeeEditor extends AbstractPropertyEditor
	{
		JPanel panel;
		JTextField empId;
		JTextField name;
		JTextField deptId;
		JTextField managerId;
		JTextField subordinateIds;
		
		public EmployeeEditor()
		{
			init();
		}

		/**
		 * Builds the panel once from the constructor; get and set rely on all five fields
		 * existing.
		 */
		private void init()
		{
			panel = new JPanel();
			GridBagLayout gbl_panel = new GridBagLayout();
			// Column 1 has weight 1.0, so the text fields take all extra width; the trailing zero
			// sizes and Double.MIN_VALUE weights are the usual GridBagLayout filler entries.
			gbl_panel.columnWidths = new int[]{58, 55, 0};
			gbl_panel.rowHeights = new int[]{30, 0, 0, 0, 0, 0};
			gbl_panel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
			gbl_panel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
			panel.setLayout(gbl_panel);
			
			JLabel label = new JLabel("Id: ");
			GridBagConstraints gbc_label = new GridBagConstraints();
			gbc_label.anchor = GridBagConstraints.WEST;
			// Labels keep 5 pixels below and to the right; the last row drops the bottom inset.
			gbc_label.insets = new Insets(0, 0, 5, 5);
			gbc_label.gridx = 0;
			gbc_label.gridy = 0;
			panel.add(label, gbc_label);
			
			empId = new JTextField();
			GridBagConstraints gbc_textField = new GridBagConstraints();
			gbc_textField.insets = new Insets(0, 0, 5, 0);
			gbc_textField.fill = GridBagConstraints.HORIZONTAL;
			gbc_textField.gridx = 1;
			gbc_textField.gridy = 0;
			panel.add(empId, gbc_textField);
			
			JLabel label_1 = new JLabel("Name: ");
			GridBagConstraints gbc_label_1 = new GridBagConstraints();
			gbc_label_1.anchor = GridBagConstraints.WEST;
			gbc_label_1.insets = new Insets(0, 0, 5, 5);
			gbc_label_1.gridx = 0;
			gbc_label_1.gridy = 1;
			panel.add(label_1, gbc_label_1);
			
			name = new JTextField();
			GridBagConstraints gbc_name = new GridBagConstraints();
			gbc_name.fill = GridBagConstraints.HORIZONTAL;
			gbc_name.insets = new Insets(0, 0, 5, 0);
			gbc_name.gridx = 1;
			gbc_name.gridy = 1;
			panel.add(name, gbc_name);
			
			JLabel label_2 = new JLabel("DeptId: ");
			GridBagConstraints gbc_label_2 = new GridBagConstraints();
			gbc_label_2.anchor = GridBagConstraints.WEST;
			gbc_label_2.insets = new Insets(0, 0, 5, 5);
			gbc_label_2.gridx = 0;
			gbc_label_2.gridy = 2;
			panel.add(label_2, gbc_label_2);
			
			deptId = new JTextField();
			GridBagConstraints gbc_deptId = new GridBagConstraints();
			gbc_deptId.fill = GridBagConstraints.HORIZONTAL;
			gbc_deptId.insets = new Insets(0, 0, 5, 0);
			gbc_deptId.gridx = 1;
			gbc_deptId.gridy = 2;
			panel.add(deptId, gbc_deptId);
			
			JLabel label_3 = new JLabel("ManagerId: ");
			GridBagConstraints gbc_label_3 = new GridBagConstraints();
			gbc_label_3.anchor = GridBagConstraints.WEST;
			gbc_label_3.insets = new Insets(0, 0, 5, 5);
			gbc_label_3.gridx = 0;
			gbc_label_3.gridy = 3;
			panel.add(label_3, gbc_label_3);
			
			managerId = new JTextField();
			GridBagConstraints gbc_managerId = new GridBagConstraints();
			gbc_managerId.fill = GridBagConstraints.HORIZONTAL;
			gbc_managerId.insets = new Insets(0, 0, 5, 0);
			gbc_managerId.gridx = 1;
			gbc_managerId.gridy = 3;
			panel.add(managerId, gbc_managerId);
			
			JLabel label_4 = new JLabel("SubOrdinateIds: ");
			GridBagConstraints gbc_label_4 = new GridBagConstraints();
			gbc_label_4.anchor = GridBagConstraints.WEST;
			gbc_label_4.insets = new Insets(0, 0, 0, 5);
			gbc_label_4.gridx = 0;
			gbc_label_4.gridy = 4;
			panel.add(label_4, gbc_label_4);
			
			subordinateIds = new JTextField();
			GridBagConstraints gbc_subordinateIds = new GridBagConstraints();
			gbc_subordinateIds.fill = GridBagConstraints.HORIZONTAL;
			gbc_subordinateIds.gridx = 1;
			gbc_subordinateIds.gridy = 4;
			panel.add(subordinateIds, gbc_subordinateIds);
		}
		
		@Override
		public void clear()
		{
		}

		@Override
		public Object get() throws Exception
		{
			Employee emp = new Employee();
			String empIdStr = empId.getText();
			if (empIdStr != null && !empIdStr.isEmpty())
			{
				Integer id = Integer.parseInt(empIdStr);
				emp.setId(id);
			}
			emp.setName(name.getText());
			String deptIdStr = deptId.getText();
			if (deptIdStr != null && !deptIdStr.isEmpty())
			{
				Integer did = Integer.parseInt(deptIdStr);
				emp.setDeptId(did);
			}
			
			String managerIdStr = managerId.getText();
			if (managerIdStr != null && !managerIdStr.isEmpty())
			{
				Integer mid = Integer.parseInt(managerIdStr);
				emp.setManagerId(mid);
			}
			
			String subs = subordinateIds.getText();
			if (subs != null && !subs.isEmpty())
			{
				String[] sids = subs.split(",");
				List<Integer> subIds = new ArrayList<Integer>();
				for (String subid : sids)
				{
					subIds.add(Integer.parseInt(subid));
				}
				emp.setSubOrdinates(subIds);
			}
			return emp;
		}

		@Override
		public JComponent getEditorComponent()
		{
			return panel;
		}

		@Override
		public void set(Object value)
		{
			if (value instanceof Employee)
			{
				Employee emp = (Employee)value;
				empId.setText(emp.getId()+"");
				name.setText(emp.getName());
				deptId.setText(emp.getDeptId()+"");
				managerId.setText(emp.getManagerId()+"");
				List<Integer> sids = emp.getSubOrdinates();
				StringBuffer sidsStr = new StringBuffer();
				// With no subordinates the subordinateIds field is cleared and the method returns.
				if (sids == null || sids.isEmpty())
				{
					subordinateIds.setText("");
					return;
				}
				for (Integer sid : sids)
				{
					sidsStr.append(sid).append(",");
				}
				int index = sidsStr.lastIndexOf(",");
				subordinateIds.setText(sidsStr.toString().substring(0, index));
			}
		}
	}
	
	@SuppressWarnings("unused")
	public static class Employee implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private String name;
		private int id;
		private int deptId;
		private int managerId;
		private List<Integer> subOrdinates;
		
		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public int getDeptId()
		{
			return deptId;
		}

		public void setDeptId(int deptId)
		{
			this.deptId = deptId;
		}

		public int getManagerId()
		{
			return managerId;
		}

		public void setManagerId(int managerId)
		{
			this.managerId = managerId;
		}

		public List<Integer> getSubOrdinates()
		{
			return subOrdinates;
		}

		public void setSubOrdinates(List<Integer> subOrdinates)
		{
			this.subOrdinates = subOrdinates;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + deptId;
			result = prime * result + id;
			result = prime * result + managerId;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((subOrdinates == null) ? 0 : subOrdinates.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Employee other = (Employee) obj;
			if (deptId != other.deptId)
				return false;
			if (id != other.id)
				return false;
			if (managerId != other.managerId)
				return false;
			if (name == null)
			{
				if (other.name != null)
					return false;
			}
			else if (!name.equals(other.name))
				return false;
			if (subOrdinates == null)
			{
				if (other.subOrdinates != null)
					return false;
			}
			else if (!subOrdinates.equals(other.subOrdinates))
				return false;
			return true;
		}

		@Override
		public String toString()
		{
			// Only name and id are printed; two unequal employees can therefore print the same
			// text.
			return "Employee [name=" + name + ", id=" + id + "]";
		}		
	}
}
