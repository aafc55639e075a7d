/*
 * Holds the shared keys, paths and lookup tables used by the configuration code: config node names
 * and path prefixes, a marker and regex for variable keys, and enums that pair property names with
 * defaults, icons with resource paths, editors with class names and images, and toolbar actions
 * with their labels and icons. Several enums do real work when the class is initialised. ICON_NAME
 * asks ThemeFactory's theme manager for some icon file names. ACTION_METHODS loads an icon for
 * each constant through IconsFactory using ICON_NAME paths, so the first use of ACTION_METHODS
 * also initialises ICON_NAME. The nested interfaces hold plain string keys for XML import/export
 * tags, servlet paths, import options and exported object names.
 */
package com.aldavio.configuration.data;

import com.indigo.neuron.gui.preferences.menualgos.MenuAlgoGroupingEditor;
import com.jidesoft.icons.IconsFactory;
import com.aldavio.configuration.ui.editor.CheckBoxListComboBoxEditor;
import com.aldavio.configuration.ui.editor.DateEditor;
import com.aldavio.configuration.ui.editor.DualListEditor;
import com.aldavio.configuration.ui.editor.FileChooserEditor;
import com.aldavio.configuration.ui.editor.LinkEditor;
import com.aldavio.configuration.ui.editor.PasswordFieldEditor;
import com.aldavio.configuration.ui.editor.TextAreaEditor;
import com.aldavio.configuration.ui.editor.TimeEditor;
import com.aldavio.configuration.ui.editor.mapping.MappingEditor;
import com.aldavio.configuration.ui.table.ConfigTableEditorPanel;
import com.aldavio.configuration.ui.table.editor.CustomListComboBoxCellEditor;
import com.aldavio.library.ui.editor.ListEditor;
import com.aldavio.themes.ThemeFactory;
import com.aldavio.utils.role.ui.PluginAccessTableEditor;
import com.aldavio.utils.role.ui.RolesListEditor;

import java.util.HashMap;

/**
 * This class defines constants relating to use of the configuration.
 */
public class ConfigConstants {
	/**
	 * ************************************ 
	 * System wide config attributes 
	 *
	 ***************************************/
	public static final String CONFIG_DESC_PATH_SEPERATOR = "/";
	public static final String GLOBAL_CONFIG_ID = "GLOBAL";

	/**
	 * The prefix and key values below are literals equal to these node names wrapped in
	 * CONFIG_DESC_PATH_SEPERATOR ("/" + "Users" + "/"). Renaming a node or changing the separator
	 * means updating them by hand. USERS_CONFIG_KEY has no trailing separator, so it names the
	 * node itself rather than a child path.
	 */
	public static final String USERS_CONFIG_NODE = "Users";
	public static final String GROUPS_CONFIG_NODE = "Groups";
	public static final String USERS_CONFIG_PREFIX = "/Users/";
	public static final String GROUPS_CONFIG_PREFIX = "/Groups/";
	public static final String USERS_CONFIG_KEY = "/Users";	

	/**
	 * Each "\\$" matches a literal dollar sign, so the pattern accepts any string that contains
	 * "$$" at least twice. For example "a$$USER$$b" and INTELLIGENT_USER_VARIABLE match, while
	 * "$$USER" fails because it has only one marker.
	 */
	public static final String VARIABLE_SUPPORT_KEY_PATTERN = ".*\\$\\$.*\\$\\$.*"; //should contain two values lets say any of the tx type
	/**
	 * This is the plain marker, not a regex; "$" is an anchor in regex syntax, so use it with
	 * contains/indexOf rather than matches/replaceAll.
	 */
	public static final String VARIABLE_SUPPORT_KEY = "$$";  //any of the tx type name holding variable should be marked with this to indicate that its is variable

	/**
	 * The name is wrapped in VARIABLE_SUPPORT_KEY on both sides, which makes it satisfy
	 * VARIABLE_SUPPORT_KEY_PATTERN.
	 */
	public static final String INTELLIGENT_USER_VARIABLE = "$$USER$$";
	public static final String CONFIG_MIGRATION = "config_migration";
	
	public final static String GLOBAL_MULTI_INSTANCE_KEY_SEPARATOR = "!";

	public final static String REMOTE_SERVICES_PACKAGE = "com.aldavio.configuration.remote.services";
	public static final String NON_DB_CONFIGMANAGER_PROPERTY = "NON_DB_CONFIGMANAGER";

	/**
	 * Maps each constant to a property name, plus an optional default held as a String such as
	 * "true". Constants built with one argument get a null default.
	 */
	public enum SYSTEM_PROPERTY {
		DO_RMI_LOOKUP("DO_RMI_LOOKUP", "true"),
		SERVER_HOST("ServerHost"),
		SERVER_PORT("ServerPort"),
		DEBUG("debug"),
		JAVA_CLASS_PATH("java.class.path"),
		CONFIG_DB_ONLY("CONFIG_DB_ONLY"),
		CONFIG_CLASS_PATH("config.class.path"),
		LOGIN_PORT("LoginHttpsPort"),
		RMI_SSL("RMI_SSL"),
		CONFIG_USE_PROPERTY_PANE_EDITOR("CONFIG_USE_PROPERTY_PANE_EDITOR","true"),
		WEBMODE_FOR_WEBSTART("WEBMODE_FOR_WEBSTART"),
		LOAD_CONFIGDESCRIPTION_PROPERTIES("LOAD_CONFIGDESCRIPTION_PROPERTIES"),
		USE_INTELLIGENT_PROPERTY_MIGRATION("USE_INTELLIGENT_PROPERTY_MIGRATION","false"),
		IS_CONFIG_LAZY_LOADING("IS_CONFIG_LAZY_LOADING","false"),
		USE_DESIGNER_FEATURE("USE_DESIGNER_FEATURE","true");

	      private String property; 
	      private String defaultValue;
	      
	      SYSTEM_PROPERTY(String property){
	    	  this(property, null);
	      }
	      
	      SYSTEM_PROPERTY(String property , String defaultValue){
	    	  this.property = property;
	    	  this.defaultValue = defaultValue;
	      }

	      /**
	       * Returns the property name, not its value; for example JAVA_CLASS_PATH gives
	       * "java.class.path". Reading the property and applying getDefaultValue is up to the
	       * caller.
	       */
	      public String getValue(){
	          return property;
	      }
	      
	      public String getDefaultValue(){
	          return defaultValue;
	      }
	}


	/**
	 * Unlike SYSTEM_PROPERTY, defaults are typed as Object. The flags carry Boolean values,
	 * REFERENCE_HOLDERS carries a map, and the rest carry null.
	 */
	public enum CONFIGURABLE_PROPERTY {
		IS_APPLET("IS_APPLET"),
		IS_WEBSTART("IS_WEBSTART"),
		CONFIG_PERMISSION_GROUP("CONFIG_PERMISSION_GROUP"),
		CONFIG_APPLET_ARCHIVES("CONFIG_APPLET_ARCHIVES"),
		LOG_CLIENT_REQUESTS("LOG_CLIENT_REQUESTS"),
		CONFIG_USE_PROPERTY_PANE_EDITOR("CONFIG_USE_PROPERTY_PANE_EDITOR"), // To enable PropertyPanel based Editors,
		ENABLE_CACHED_CONFIG_MANAGER("ENABLE_CACHED_CONFIG_MANAGER", false),
		LOAD_CONFIG_CACHE_ON_START_UP("LOAD_CONFIG_CACHE_ON_START_UP", false),
		JAVA_NAMING_PROVIDER_URL("java.naming.provider.url"),
		DEFAULT_CONFIG_RMI_EXPORT("DEFAULT_CONFIG_RMI_EXPORT", true),
		HTTP_PROTOCOL("HTTP_PROTOCOL"),
		WEB_SERVER_HOST("WEB_SERVER_HOST"),
		WEB_SERVER_PORT("WEB_SERVER_PORT"),
		VALIDATE_SESSION_USER("VALIDATE_SESSION_USER"),
		PERFORM_CONFIG_AUTO_MIGRATION("PERFORM_CONFIG_AUTO_MIGRATION", true),
		/**
		 * getValue returns the key string exactly as written here, which differs from this
		 * constant's name(), so lookups must use getValue. The HashMap is created once during enum
		 * initialisation, so every caller of getDefaultValue gets the same instance and sees
		 * changes made through it.
		 */
		REFERENCE_HOLDERS("REFERNCE_HOLDERS", new HashMap());

              private String value; 
              private Object defaultValue;
              CONFIGURABLE_PROPERTY(String value){
            	  this(value, null);
              }
              CONFIGURABLE_PROPERTY(String value, Object defaultValue){
                  this.value = value;
                  this.defaultValue = defaultValue;
              }
              public String getValue(){
                  return value;
              }
              public Object getDefaultValue(){
                  return defaultValue;
              }
              /**
               * Resolves the default by its runtime type. Null yields false, so IS_APPLET gives
               * false. A Boolean is unboxed, so DEFAULT_CONFIG_RMI_EXPORT gives true. A String is
               * parsed with Boolean.valueOf, which is true only for "true" in any case. Any other
               * type throws; calling this on REFERENCE_HOLDERS, whose default is a HashMap, raises
               * the RuntimeException.
               */
              public boolean getDefaultBooleanValue(){
            	  if (defaultValue == null){
            		  return false;
            	  }
            	  if (defaultValue instanceof String){
            		  return Boolean.valueOf((String)defaultValue);
            	  }else if (defaultValue instanceof Boolean){
            		  return ((Boolean)defaultValue).booleanValue();
            	  }else{
            		  throw new RuntimeException("Invalid Default Value : " + defaultValue + ", CLass : " + defaultValue.getClass().getName());
            	  }
              }
	}

	/**
	 * toString is overridden to return the resource path, so a constant can be passed or
	 * concatenated wherever a path string is expected, as ACTION_METHODS does.
	 */
	public enum ICON_NAME {
		ERROR("/images/icons/view.critical_messages.gif"),
		DUPLICATE("/images/REPLACE_REQUEST.JPG"),
		CONFIRM("/images/icons/save.gif"),
		ADD_CUSTOM_CONFIG("/images/icons/16x16/add2.png"),
		SAVE_EXIT("/images/icons/16x16/gear_stop.png"),
		DELETE_OPTION("/images/icons/16x16/delete2.png"),
		REMOVE_NODE_CONFIRMATION("/images/icons/24x24/delete.png"),
		EXIT("/images/icons/16x16/exit.png"),
		FRAME_IMAGE("/images/icons/32x32/pw_eye_white-on-blue.png"),
		RENAME("/images/icons/16x16/folder_edit.png"),
		UN_COMMITED_CONFIG("/images/icons/replace.join_bid.png"),
		/**
		 * The icon key is fetched from the theme manager once, when ICON_NAME is first
		 * initialised, and stays fixed for the life of the class. A later theme change does not
		 * alter it. An exception thrown here makes the whole enum fail to initialise, and every
		 * later use of ICON_NAME then fails too.
		 */
		SINGLE_INSTANCE_ICON("/images/icons/16x16/"+ThemeFactory.getThemeManager().getIconKey("ticket_new", "gif")),
		READ_ONLY_CONFIG("/images/icons/16x16/lock.png"),
		REFRESH("/images/refresh.png"),
		RESTORE("/images/icons/restore.gif"),
		OVERRIDE("/images/icons/data.reports.customize.gif"),
		GLOBALCONFIG("/images/icons/16x16/bullet_ball_glass_blue.png"),
		EXPORT_CONFIG("/images/icons/export.gif"),
		IMPORT_CONFIG("/images/icons/file.import.positions.gif"),
		IMPORT_CSV_CONFIG("/images/"+ThemeFactory.getThemeManager().getIconKey("import_csv", "GIF")),
		EXPORT_CSV_CONFIG("/images/"+ThemeFactory.getThemeManager().getIconKey("export_csv", "GIF")),
		EXPORT_XML_CONFIG("/images/"+ThemeFactory.getThemeManager().getIconKey("export_xml", "GIF")),
		EXPORT_ALL_XML_CONFIG("/images/"+ThemeFactory.getThemeManager().getIconKey("export_allxml", "GIF")),
		IMPORT_XML_CONFIG("/images/"+ThemeFactory.getThemeManager().getIconKey("import_xml", "GIF")),
		IMPORT_ALL_XML_CONFIG("/images/"+ThemeFactory.getThemeManager().getIconKey("import_allxml", "GIF")),
		ASSIGN("/images/assign.png"),
		UNASSIGN("/images/unassign.png"),
		BATCH_UPDATE("/images/update.gif"),
		SHOW_ALL_VALIDATION_ERRORS("/images/update.gif"),
		REMOVE_PROPERTY("/images/icons/edit.delete.gif"),
		DEFAULT_VALUES("/images/icons/"+ThemeFactory.getThemeManager().getIconKey("file_nav", "gif")),
		PUSH_TO_GLOBAL("/images/icons/edit.filters.gif"),
                COLLAPSE_ALL("/images/collapseall.gif"),
                EXPAND_ALL("/images/expandall.gif"),
                PREFERENCES("/images/colors.png"),
                UN_LOAD("/images/icons/16x16/folder_closed.png"),
				REQUIRED("/images/required.png"),
				/**
				 * Unlike most entries, this path and the ones that follow up to BRANCH_VIEW have
				 * no leading "/". With Class.getResource-style lookup that makes them relative to
				 * the given class's package rather than the classpath root.
				 */
				DELETE("images/icons/delete.gif"),				
				CHECK("images/icons/16x16/check.png"),
				CLEAR("images/icons/clear.gif"),
				IMPORT("images/icons/file.import.positions.gif"),
				EXPORT("images/icons/export.gif"),
				ADD("images/icons/add.gif"),
				BROWSE("images/icons/file_nav.gif"),	
				LOAD("images/icons/16x16/folder_new.png"),
				BRANCH_VIEW("images/icons/16x16/branch_view.png"),
				HAVE_DEPENDENTS("/images/anchor.png"),
				REQUIRED_HAVE_DEPENDENTS("/images/anchor_required.png"),
				COMPARE_SELECTED_TO_GLOBAL("/images/edit-diff.png"),
				SHOW_ALL("/images/icons/all.gif"),
				HIDE_ALL("/images/icons/none.gif");


		private String iconName;
		ICON_NAME(String iconName){
			this.iconName = iconName;
		}

		/**
		 * Because of this override, string concatenation yields the path; use name() to get the
		 * constant identifier.
		 */
		public String toString() {
			return iconName;
		}
	}

	/**
	 * Stores each editor as a fully qualified class name obtained from Class.getName(), along with
	 * an optional image path and a displayValue flag. PASSWORD_EDITOR and the two combo-box
	 * editors have no image. TABLE_EDITOR, MAPPING_EDITOR, ROLES_LIST_EDITOR and
	 * MENU_ALGORITHM_EDITOR set displayValue to false; all other constants get true.
	 */
	public enum EditorProperties{
		LIST_EDITOR(ListEditor.class.getName(), "/images/list_editor.png"),
	    DUAL_LIST_EDITOR(DualListEditor.class.getName(), "/images/duallist.png"),
	    DATE_EDITOR(DateEditor.class.getName(), "/images/date.png"),
	    PASSWORD_EDITOR(PasswordFieldEditor.class.getName(), null),
	    TEXT_AREA(TextAreaEditor.class.getName(), "/images/textarea.png"),
	    FILE_CHOOSER(FileChooserEditor.class.getName(), "/images/filechooser.png"),
	    TIME_EDITOR(TimeEditor.class.getName(), "/images/time.png"),
	    TABLE_EDITOR(ConfigTableEditorPanel.class.getName(), "/images/table.png", false),
	    MAPPING_EDITOR(MappingEditor.class.getName(), "/images/table.png", false),
	    LIST_COMBOBOX_EDITOR(CustomListComboBoxCellEditor.class.getName(), null),
	    CHECKBOX_LIST_COMBOBOX_EDITOR(CheckBoxListComboBoxEditor.class.getName(), null),
	    /**
	     * Constant names and classes pair exactly as written: ROLES_PLUGIN_ACESS holds
	     * RolesListEditor's name and ROLES_LIST_EDITOR holds PluginAccessTableEditor's, so choose
	     * by the class rather than by the constant name.
	     */
	    ROLES_PLUGIN_ACESS(RolesListEditor.class.getName(), "/images/roles.png"),
	    ROLES_LIST_EDITOR(PluginAccessTableEditor.class.getName(), "/images/roles_access.png", false),
	    MENU_ALGORITHM_EDITOR(MenuAlgoGroupingEditor.class.getName(), "/images/menu_config.png", false),
	    LINK_EDITOR(LinkEditor.class.getName(), "/images/link.png", true);
	    
	    private String editorClass;
	    private String imagePath; 
	    /**
	     * The "= true" initialiser is always overwritten, because every constructor chain ends in
	     * the three-argument constructor, which assigns displayValue.
	     */
	    private boolean displayValue = true;

	    EditorProperties(String editorClass){
	    	this(editorClass, null);
	    }
	    
	    /**
	     * Two-argument form; it defaults displayValue to true, which is why most editors show
	     * their value.
	     */
	    EditorProperties(String editorClass , String imagePath){
	    	this(editorClass, imagePath, true);
	    }	    


	    EditorProperties(String editorClass , String imagePath, boolean displayValue){
	          this.editorClass = editorClass;
	          this.imagePath = imagePath;
	          this.displayValue = displayValue;
	    }

	    public String getEditorClass(){
	          return editorClass;
	    }

	   public String getImagePath(){
	          return imagePath;
	    }
	    
	    /**
	     * Returns the flag passed to the three-argument constructor, or true when the two-argument
	     * form was used.
	     */
	    public boolean isDisplayVlue(){
	      return displayValue ;
	    }
	}

	/**
	 * Each constant bundles what a toolbar action needs: display name, method name, icon, tooltip,
	 * accelerator and description. All fifteen constants use the six-argument constructor with a
	 * null accelerator, and their tooltip and description are the same string. Icons are loaded
	 * during enum initialisation, relative to ConfigConstants.class and using ICON_NAME paths.
	 */
	public enum ACTION_METHODS
	{

		addConfigAction("Add", "addConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString()), "Add config", null, "Add config"),
		refreshConfigAction("Refresh", "refreshConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.REFRESH.toString()), "Refresh", null, "Refresh"),
		deleteConfigAction("Delete", "deleteConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.DELETE_OPTION.toString()), "Delete Config", null, "Delete Config"),
		duplicateConfigAction("Duplicate", "duplicateConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.DUPLICATE.toString()), "Duplicate config", null, "Duplicate config"),
		renameConfigAction("Rename", "renameConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.RENAME.toString()), "Rename config", null, "Rename config"),
		batchUpdateAction("BatchUpdate", "batchUpdateAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.BATCH_UPDATE.toString()), "Batch Update", null, "Batch Update"),
		overrideConfigAction("Override", "overrideConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.OVERRIDE.toString()), "Override config", null, "Override config"),
		/**
		 * effectiveConfigAction and customConfigAction reuse the OVERRIDE icon; only their texts
		 * and method names set them apart.
		 */
		effectiveConfigAction("Effective Properties", "effectiveConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.OVERRIDE.toString()), "Effective Config", null, "Effective Config"),
		customConfigAction("Custom Config Action", "customConfigAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.OVERRIDE.toString()), "Custom Config Action", null, "Custom Config Action"),
		exportConfigsAction("ExportXML", "exportConfigsAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.EXPORT_CONFIG.toString()), "ExportXML", null, "ExportXML"),
		addOptionalPropertyAction("Add Properties", "addOptionalPropertyAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.ADD_CUSTOM_CONFIG.toString()), "AddProperty", null, "AddProperty"),
		removeOptionalPropertyAction("Remove Properties", "removeOptionalPropertyAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.DELETE_OPTION.toString()), "RemoveProperty", null, "RemoveProperty"),
		displayGlobalViewAction("Display Properties View", "displayGlobalViewAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.BATCH_UPDATE.toString()), "Display Global View", null, "Display Global View"),
		saveConfigsAction("Confirm", "saveConfigsAction", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.CONFIRM.toString()), "Confirm changes", null, "Confirm changes"),
		/**
		 * Here the method name "pushToGlobal" differs from the constant name. For the other
		 * fourteen constants getMethodName equals getName.
		 */
		pushToGlobalAction("Push To Global", "pushToGlobal", IconsFactory.getImageIcon(ConfigConstants.class, ConfigConstants.ICON_NAME.PUSH_TO_GLOBAL.toString()), "Push To Global", null, "Push To Global");

		private String actionDisplayName;
		private String methodName;
		private javax.swing.Icon icon;
		private String tooltip;
		private javax.swing.KeyStroke accelarator;
		private String description;
		
		ACTION_METHODS(String actionDisplayName){
			this(actionDisplayName, null, null);
		}
		
		ACTION_METHODS(String actionDisplayName, String methodName){
			this(actionDisplayName, methodName, null);
		}
		
		ACTION_METHODS(String actionDisplayName , String methodName, javax.swing.Icon icon){
			this(actionDisplayName, methodName, icon, null);
		}
		
		ACTION_METHODS(String actionDisplayName , String methodName,javax.swing.Icon icon, String tooltip){
			this(actionDisplayName, methodName, icon, tooltip, null);
		}
		
		ACTION_METHODS(String actionDisplayName , String methodName,javax.swing.Icon icon, String tooltip, javax.swing.KeyStroke accelarator){
			this(actionDisplayName, methodName, icon, tooltip, accelarator, null);
		}
		
		/**
		 * The shorter constructors above chain down to this one, filling the fields they do not
		 * take with null.
		 */
		ACTION_METHODS(String actionDisplayName , String methodName,javax.swing.Icon icon, String tooltip, javax.swing.KeyStroke accelarator, String description){
			this.actionDisplayName = actionDisplayName;
			this.methodName = methodName;
			this.icon = icon;
			this.tooltip = tooltip;
			this.accelarator = accelarator;
			this.description = description;
		}

		public String getDisplayName(){
            return actionDisplayName;
		}

		public String getMethodName(){
            return methodName;
		}

		public javax.swing.Icon getIcon(){
            return icon;
		}

		public String getTooltip(){
            return tooltip;
		}

		public javax.swing.KeyStroke getAccelarator(){
            return accelarator;
		}
		
		public String getDescription(){
			return description;
		}
	    /**
	     * Returns the enum identifier, for example "addConfigAction", which differs from
	     * getDisplayName ("Add").
	     */
	    public String getName() {
	        return name();
	    }

	}
	
	public enum APPLET_REGISTRY{
		CONFIG_MANAGER,
		SERVER_PROXY;
	}
	public enum Category {
		Required,
		Optional
	}

	/**
	 * Interface fields are implicitly public, static and final, so these compile-time constants
	 * are inlined into any class that reads them.
	 */
	public interface ConfigAttributes
	{
		static final String EFFECTIVE_CONFIG = "EFFECTIVE_CONFIG";
		/**
		 * The stored string is spelled differently from the field name; code that compares against
		 * stored data must use this value, not the field name.
		 */
		static final String USER_OVERRIDDEN_CONFIG = "USER_OVERRIDEN_CONFIG";
		static final String GROUP_OVERRIDDEN_CONFIG = "GROUP_OVERRIDDEN_CONFIG";
	}
	
	public enum CONFIGNODE_PROPERTIES{
        DESCRIPTION,
        TOOLTIP,
        DISPLAY_NAME,
	} 
	
	public enum CUSTOM_EDITOR_DISPLAY_OPTIONS{
        POPUP,DIALOG,NONE,INLINE;
	}
	
	public enum NEW_ADMIN_OPERATIONS
	{
		CONNECT_TO_BASKET_SERVER("Connect To BasketServer");
		private String opName;
		NEW_ADMIN_OPERATIONS(String opName){
			this.opName = opName;
		}

		public String getOpName() {
			return opName;
		}
	}


	public interface SERVLET_URLS{
		public static final String CONFIG_OPERATION_SERVLET_PATH="/aldavio/config/configmanager_operation/";
		public static final String SHARED_OBJECT_COLLECTION_SERVLET_PATH="/aldavio/config/loadSharedObjectCollection/";
	}
	
	public interface APPLET_SESSION_CREDENTIALS
	{
		public static final String SESSION_DB_URL = "SESSION_DB_URL";
		public static final String SESSION_DB_USER = "SESSION_DB_USER";
	}
	
	/**
	 * Nested interfaces inside an interface are implicitly public and static, so Tags and
	 * Attributes are reachable as ImportExportProperties.Tags and
	 * ImportExportProperties.Attributes.
	 */
	public interface ImportExportProperties
	{		
		interface Tags
		{
			public static final String CONFIG = "config";
			public static final String READ_ONLY = "readonly";
			public static final String USER_DEFINED = "userdefined";
			public static final String GLOBAL = "global";
			public static final String VALUE = "value";
			public static final String PERMISSIONS = "permissions";
			public static final String ASSIGNMENTS = "assignments";
			public static final String CONFIG_DESCRIPTION = "configdescription";
			public static final String CONFIG_TABLE = "configtable";
			public static final String CONFIG_ROW = "configrow";	
			public static final String CONFIG_COLUMN = "configcolumn";	
			public static final String CHILD = "child";
			public static final String ATTRIBUTE = "attribute";
		}
		interface Attributes
		{	
			public static final String KEY = "key";
			public static final String DISPLAY_NAME = "displayname";
			public static final String VALUE_TYPE = "type";
			public static final String ID = "id";
			public static final String ALL = "all";
			public static final String YES = "yes";
			public static final String PREFERENCES = "preferences";
		}
	}
	
	public interface CONFIG_IMPORT_OPTIONS{
		public static final String OVERRIDE_EXISTING_CONFIGS = "OVERRIDE_EXISTING_CONFIGS";
		public static final String REMOVE_EXISTING_CONFIGS_AND_ADD = "REMOVE_EXISTING_CONFIGS_AND_ADD";
	}

	public interface CONFIG_EXPORTED_OBJECTS{
		public static final String CONFIG_MANAGER = "CONFIG_MANAGER";
		public static final String CONFIG_MIGRATION_MANAGER = "CONFIG_MIGRATION_MANAGER";
		public static final String CONFIG_SERVICE = "CONFIG_SERVICE";
		public static final String SHARED_OBJECT_COLLECTION = "SHARED_OBJECT_COLLECTION";
		public static final String CONFIG_REMOTE_SERVICE = "CONFIG_REMOTE_SERVICE";
		
	}
	/**
	 * For each constant the key string equals name(), so getKey() and name() currently return the
	 * same text.
	 */
	public enum MigrationKeys
	{
		SYSTEMWIDE_PROPERTIES_MIGRATION("SYSTEMWIDE_PROPERTIES_MIGRATION"),
		STRATEGYSERVER_UDFPwds_MIGRATION("STRATEGYSERVER_UDFPwds_MIGRATION"),
		FIX_MSG_CACHE_MIGRATION("FIX_MSG_CACHE_MIGRATION");
		
		private String migrationKey;		
		MigrationKeys(String migrationKey){
			this.migrationKey = migrationKey;
		}
		public String getKey(){
			return migrationKey;
		}
	}
	
	/**
	 * Unlike the other constants this field is not final, so any code can reassign it and every
	 * reader sees the new value. Because it is not a compile-time constant, it is read at run time
	 * rather than inlined into other classes.
	 */
	static public String GUI_CLOSED="GUI Closed";
}
