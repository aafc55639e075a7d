/*
 * Describes one node in a tree of configuration settings: its key, value type, default value,
 * validation, editor, permissions and a map of free-form custom properties. Children are linked
 * back to it through a parent pointer. The add*ConfigDescription builders create a child, mostly
 * through ConfigDescriptionFactory, set its display name and attach it with addChild, so a whole
 * settings tree can be built from a root. Parent links feed inherited lookups: getVersion and
 * getPermissions walk upward, and setDependencies flags the parent. Many settings live in the
 * per-instance custom property map, which starts from the CUSTOM_PROPERTY defaults and is read
 * back by typed getters, while equality and hashing depend on the key alone.
 */
package com.aldavio.configuration;

import com.indigo.utils.Log;
import com.indigo.utils.properties.PropertyFile;
import com.aldavio.configuration.Permissions.PERMISSION;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.ConfigDescriptionCategoryInfo;
import com.aldavio.configuration.data.Link;
import com.aldavio.configuration.data.LinkInfo;
import com.aldavio.configuration.data.ProductProperties;
import com.aldavio.configuration.reference.ILinkBehaviour;
import com.aldavio.configuration.reference.IReferenceHolder;
import com.aldavio.configuration.reference.ReferenceBasedValueProvider;
import com.aldavio.configuration.ui.editor.FileChooserEditor;
import com.aldavio.configuration.ui.editor.NumberSpinnerEditor;
import com.aldavio.configuration.ui.table.ConfigTableEditorPanel;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.IConfigImporter;
import com.aldavio.library.object.property.Property;

import java.awt.Color;
import java.awt.Dimension;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Serializable, so every non-null value held here must itself be serializable for a tree to be
 * written out, including custom property values, validators, value providers and actions. Fields
 * are initialised in declaration order, so the overridable createList and createDefaultValues run
 * during construction, before a subclass's own fields are set.
 */
public class ConfigDescription implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The identity of the description: getDisplayName falls back to it, getChild(String) matches
     * on it, and equals and hashCode use nothing else. Changing it while the description sits in a
     * hash-based set or map makes it unreachable there.
     */
    private String key;
    private String displayName;
    private String version;
    private String description;
    /**
     * Built through the overridable createList during field initialisation; getChildren recreates
     * it through the same factory method if it is ever null.
     */
    private List<ConfigDescription> children = createList();
    /**
     * Set only through setParent, which addChild calls. getVersion, getPermissions and
     * setDependencies read it, and removeChild leaves it as it was.
     */
    private ConfigDescription parent;
    private boolean obfuscate;
    private String category;

    private boolean required;

    @Deprecated
    private boolean scriptable;

    private Class< ? > type;
    /**
     * setGlobal and setMultiInstanceGlobal also write this flag, so whichever of them is called
     * last decides its value.
     */
    private boolean multipleInstances;

    private boolean selectMultiple;
    /**
     * Starts true; createLink switches it off for both direct and indirect links.
     */
    private boolean editableValues = true;
    private boolean allowOnlyProviderValues;

    private Object defaultValue;
    private IPropertyValidator propertyValidator;
    private Class< ? extends IConfigImporter> configImporerClass;

    @Deprecated
    private String[] possibleValues;

    private String[] defaultSelection;

    @Deprecated
    private CalendarFormat calendarFormat;
    private boolean global;

    /**
     * Stays UN_ASSIGNABLE until setAssignability is called.
     */
    private USER_ASSINABILITY assignability = USER_ASSINABILITY.UN_ASSIGNABLE;

    public static enum USER_ASSINABILITY implements Serializable {
        UN_ASSIGNABLE,
        SINGLE_ASSIGNABLE,
        MULTI_ASSIGNABLE;
    }

    /**
     * Filled by the overridable createDefaultValues while this class's fields are set up. This
     * initial value bypasses setValueProvider, so a reference-based provider returned here does
     * not have its reference holder registered.
     */
    private ValueProvider valueProvider = createDefaultValues();
    @Deprecated
    private String editorClassName;

    private boolean page;

    private boolean supportUDFs;

    /**
     * Stays null until setPermissions or one of the add*Permissions methods creates one.
     * getPermissions treats null as "no explicit entries on this node" and still runs the admin,
     * ADMIN-group and parent steps.
     */
    private Permissions permissions;

    private String variableName;

    private EditorProperty editorProperty;

    /**
     * Created lazily by addCustomAction. setCustomActionMap stores the caller's map reference, so
     * later additions through addCustomAction land in that same map.
     */
    private Map<String, IConfigAction> customActionMap;

    /**
     * Every description starts with one entry per CUSTOM_PROPERTY, holding that constant's
     * default. The defaults are taken from the enum constants themselves, so the ProductProperties
     * object is one instance shared by every description that has not set its own. Each
     * description gets its own empty category map.
     */
    private Map<String, Object> customPropertyMap = createDefaultMap();

    /**
     * Set by createLink for both direct and indirect links; it stays null when no link was
     * created.
     */
    private LinkInfo linkInfo;

    /**
     * Each constant pairs a string key with a default value that createDefaultMap copies into
     * every new description's custom property map. The default types are mixed: some flags default
     * to the Strings "true" and "false", others to Boolean objects. getBooleanCustomProperty
     * accepts both forms. A getter that checks instanceof Boolean treats a String "true" as false,
     * and a direct cast to Boolean fails on a String.
     */
    public static enum CUSTOM_PROPERTY {
        // If TRUE then on selecting such config element the classification of config element will be reset to its default value.
        RESTORE_TO_DEFAULT( "RESTORE_TO_DEFAULT", "true" ),
        // Class implementing IDefaultValueProvider, used to create the default config.
        DEFAULT_CONFIG_PROVIDER_IMPL( "DEFAULT_CONFIG_PROVIDER_IMPL" ),

        //
        // ---- Predefined custom properties for specific properties -----------
        //

        DISPLAY_CUSTOM_EDITOR_AS_POP_UP( "DISPLAY_CUSTOM_EDITOR_AS_POP_UP", "false" ),
        DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG( "DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG", "false" ),
        CUSTOM_EDITOR_POP_UP_DIMENSION( "CUSTOM_EDITOR_POP_UP_DIMENSION" ),
        PREFERENCES_BASED_CONFIG_DESCRIPTION( "PREFERENCES_BASED_CONFIG_DESCRIPTION", "false" ),
        /**
         * getDefaultValue on this constant always returns the one map created with the enum. Only
         * code that reads a description's own custom property map gets a per-description map.
         */
        CATEGORY_NAME_TO_CATEGORY_INFO_MAP( "CATEGORY_NAME_TO_CATEGORY_INFO_MAP", new HashMap< String, ConfigDescriptionCategoryInfo>() ),
        PRODUCT_PROPERTIES( "PRODUCT_PROPERTIES", new ProductProperties() ),
        ADD_ONLY_REQUIRED_PROPERTIES_IN_DEFAULT_CONFIG( "ADD_ONLY_REQUIRED_PROPERTIES_IN_DEFAULT_CONFIG", false ),
        TOOLTIP("TOOLTIP"),
        IS_TABLE_CONFIG_DESCRIPTION("IS_TABLE_CONFIG_DESCRIPTION", false),
        DISPLAY_INLINE_CUSTOM_EDITOR("DISPLAY_INLINE_CUSTOM_EDITOR", false),
        VARIABLE_ROWS("VARIABLE_ROWS", false),
        CONFIG_IMPORT_HANDLER_IMPL("CONFIG_IMPORT_HANDLER_IMPL"),
        DEFAULT_INSTANCE_NAME_PROVIDER_IMPL("DEFAULT_INSTANCE_NAME_PROVIDER_IMPL"),
        IS_LIST_EXPORTABLE("IS_LIST_EXPORTABLE", true ),

        /**
         * Support for a global config on a multi-instance config description
         */
        SUPPORT_GLOBAL_ON_MULTI_INSTANCE("SUPPORT_GLOBAL_ON_MULTI_INSTANCE", false),

        DONT_ENCRYPT_PASSWORD("DONT_ENCRYPT_PASSWORD", false),
        INTELLIGENT_MASKING_PATTERN("INTELLIGENT_MASKING_PATTERN", null),
        
        CHILDREN_HAS_DEPENDENCIES("CHILDREN_HAS_DEPENDENCIES", false),

        ENABLE_EXPORT_IMPORT_CSV("ENABLE_EXPORT_IMPORT_CSV", true),
        /*
         * Custom formatter used by the config table cell renderer.
         */
        CUSTOM_FORMATTER("CUSTOM_FORMATTER"),
        
        OVERRIDABLE("OVERRIDABLE", true),

        TABLE_PROPERTIES("TABLE_PROPERTIES", null);
        
        
        
        /**
         * The one-argument form leaves the default null. createDefaultMap still stores the key, so
         * the map contains the entry while getCustomProperty returns null for it.
         */
        CUSTOM_PROPERTY( String key ) {
            this(key, null);
        }

        CUSTOM_PROPERTY( String key, Object value ) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getDefaultValue() {
            return value;
        }

        private String key;
        private Object value;
    }

    public boolean isEditableValues() {
        return editableValues;
    }

    /*
     * Creates the default ValueProvider. Subclasses may override it; by default no value provider is set.
     */
    public ValueProvider createDefaultValues() {
        return null;
    }

    /**
     * Called by the children field initialiser and again by getChildren whenever children is null.
     * An override decides the list type for every child list of that subclass, and it runs before
     * the subclass's own fields are initialised.
     */
    protected List< ConfigDescription> createList() {
        return new LinkedList< ConfigDescription>();
    }

    /**
     * Set whether combo box values is editable or not.
     * @param editableValues True if combo box values can be edited.
     */
    public void setEditableValues( boolean editableValues ) {
        this.editableValues = editableValues;
    }

    public String getKey() {
        return key;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public String getDisplayName() {
        // Falls back to the key. The builder overloads pass a null display name when none is
        // given, so those children show their key; isDisplayNameAvailable tells the two cases
        // apart.
        if( displayName != null ) {
            return displayName;
        }
        return key;
    }

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    public boolean isDisplayNameAvailable() {
        return displayName != null;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal( boolean global ) {
        this.global = global;
        // Multiple instances are switched on whatever the argument, so setGlobal(false) still
        // leaves the description multi-instance.
        setMultipleInstances( true ); // Global only applies to the multi-instance config description
    }

    public String getVersion() {
        // Inherits from the nearest ancestor that has a version by recursing up the parent chain.
        // Example: the root has version "2" and the child and grandchild have none;
        // grandchild.getVersion() asks the child, which asks the root, and returns "2". A root
        // without a version returns null.
        if( version == null && parent != null ) {
            return parent.getVersion();
        }
        return version;
    }

    public void setVersion( String version ) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public boolean hasChildren() {
        // Both counts are null-safe, so a createList override that returns null reports zero
        // children.
        return children != null && children.size() > 0;
    }

    public int getChildCount() {
        if( children == null ) {
            return 0;
        }
        return children.size();
    }

    public List< ConfigDescription> getChildren() {
        if( children == null ) {
            children = createList();
        }
        return children;
    }

    public void addChild( ConfigDescription config ) {
        // The parent is set before the child is added, so inherited lookups work as soon as the
        // child is reachable. There is no duplicate check. Because equals compares keys only, two
        // children with the same key can coexist, but getChild(String) and removeChild reach only
        // the first of them.
        config.setParent( this );
        getChildren().add( config );
    }

    public void removeChild( ConfigDescription config ) {
        // List.remove uses equals, so this removes the first child whose key equals config's key,
        // which need not be the same instance. The removed child keeps its parent pointer.
        getChildren().remove( config );
    }

    public ConfigDescription getChild( int index ) {
        // Throws IndexOutOfBoundsException outside 0..getChildCount()-1, as List.get does. With
        // the default LinkedList, index access walks the list.
        return getChildren().get( index );
    }

    public ConfigDescription getChild( String key ) {
        // Linear scan that returns the first child with an equal key. It returns null when no
        // child matches or the list is null.
        if( children != null ) {
            for( ConfigDescription child : children ) {
                if( child.getKey().equals( key ) ) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns category of config description.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Set category of config description.
     */
    public void setCategory( String category ) {
        this.category = category;
    }

    /**
     * Returns whether config description value is required or not.
     * @return True if required
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired( boolean required ) {
        this.required = required;
    }

    public boolean isScriptable() {
        return scriptable;
    }

    public void setScriptable( boolean scriptable ) {
        this.scriptable = scriptable;
    }

    /**
     * Returns type of config description value.
     *
     * @return Value type.
     */
    public Class< ? > getType() {
        return type;
    }

    public void setType( Class< ? > type ) {
        this.type = type;
    }

    /**
     * Returns whether this config description allow multiple instance.
     *
     * @return True if multiple instances allows.
     */
    public boolean hasMultipleInstances() {
        return multipleInstances;
    }

    public void setMultipleInstances( boolean multipleInstances ) {
        this.multipleInstances = multipleInstances;
    }

    public ConfigDescription getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public void setParent( ConfigDescription parent ) {
        // Links upward only. It does not add this description to the parent's child list; addChild
        // does both.
        this.parent = parent;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue( Object defaultValue ) {
        this.defaultValue = defaultValue;
    }

    public IPropertyValidator getPropertyValidator() {
        return propertyValidator;
    }

    public void setPropertyValidator( IPropertyValidator propertyValidator ) {
        this.propertyValidator = propertyValidator;
    }

    public Class< ? extends IConfigImporter> getConfigImporerClass() {
        return configImporerClass;
    }

    public void setConfigImporerClass( Class< ? extends IConfigImporter> configImporerClass ) {
        this.configImporerClass = configImporerClass;
    }

    public Map< String, List< ConfigDescription>> getDependencies() {
        return dependencies;
    }

    public void setDependencies( Map< String, List< ConfigDescription>> dependencies ) {
        this.dependencies = dependencies;
        // The parent is flagged with CHILDREN_HAS_DEPENDENCIES only when the map is non-empty and
        // the parent is already set, so the child must be attached with addChild first. This
        // method never clears the flag: setting an empty or null map later leaves the parent's
        // flag true.
        if( !MapUtils.isEmpty( this.dependencies ) && parent != null ) {
            parent.addCustomProperty( CUSTOM_PROPERTY.CHILDREN_HAS_DEPENDENCIES.getKey(), true );
        }
    }

    public boolean hasDependencies() {
        return !MapUtils.isEmpty( dependencies );
    }

    private Map< String, List< ConfigDescription>> dependencies;

    public String[] getPossibleValues() {
        // Returns a copy, so callers cannot change the stored array. ArrayUtils.clone returns null
        // for a null array, so callers must still handle null.
        return (String[]) ArrayUtils.clone( possibleValues );
    }

    public void setPossibleValues( String... possibleValues ) {
        // Stores the caller's varargs array as given; only the getter copies it.
        this.possibleValues = possibleValues;
    }

    public String[] getDefaultSelection() {
        // The array stored by setDefaultSelect is copied on each read, and a null array comes back
        // as null.
        return (String[]) ArrayUtils.clone( defaultSelection );
    }

    public void setDefaultSelect( String... defaultSelection ) {
        this.defaultSelection = defaultSelection;
    }

    /**
     * Returns whether this config description allow multiple selection for combo box.
     *
     * @return True if multiple selection allows.
     */
    public boolean isSelectMultiple() {
        return selectMultiple;
    }

    public void setSelectMultiple( boolean selectMultiple ) {
        this.selectMultiple = selectMultiple;
    }

    public CalendarFormat getCalendarFormat() {
        return calendarFormat;
    }

    public void setCalendarFormat( CalendarFormat calendarFormat ) {
        this.calendarFormat = calendarFormat;
    }

    public boolean isObfuscate() {
        return obfuscate;
    }

    public void setObfuscate( boolean obfuscate ) {
        this.obfuscate = obfuscate;
    }

    public USER_ASSINABILITY getAssignability() {
        return assignability;
    }

    public void setAssignability( USER_ASSINABILITY assignability ) {
        this.assignability = assignability;
    }

    public static Property PROPERTY_KEY = new Property( "Key", ConfigDescription.class );

    public ValueProvider getValueProvider() {
        return valueProvider;
    }

    public void setValueProvider( ValueProvider valueProvider ) {
        // A ReferenceBasedValueProvider has its reference holder registered in this description's
        // reference-holder map, keyed by reference path, before the provider is stored. Other
        // providers, and null, are stored without that step.
        if( valueProvider instanceof ReferenceBasedValueProvider<?> ) {
            registerReferenceHolder( ( (ReferenceBasedValueProvider< ? >) valueProvider ).getReferenceHolder() );
        }
        this.valueProvider = valueProvider;
    }

    /**
     * @return the editorClassName
     */
    public String getEditorClassName() {
        return editorClassName;
    }

    /**
     * @param editorClassName the editorClassName to set
     */
    public void setEditorClassName( String editorClassName ) {
        this.editorClassName = editorClassName;
    }

    public boolean isPage() {
        return page;
    }

    public void setPage( boolean page ) {
        this.page = page;
    }

    @Override
    public String toString() {
        // Returns the key, possibly null, rather than the display name. Any list or combo box that
        // renders descriptions through toString therefore shows keys.
        return getKey();
    }

    public boolean isSupportUDFs() {
        return supportUDFs;
    }

    public void setSupportUDFs( boolean supportUDFs ) {
        this.supportUDFs = supportUDFs;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions( Permissions permissions ) {
        this.permissions = permissions;
    }

    // --------------------------------------------------------- Permission APIs

    public void addRolesPermissions( String roles, Set< PERMISSION> rolesPermissions ) {
        // A blank role or a null set does nothing. The new set is merged into an existing
        // non-empty set for the role. Otherwise the caller's set object itself is stored, so its
        // later changes, and later merges into it, show in both places. An existing empty set is
        // replaced rather than merged. Example: role R holds {a}; adding {b} mutates that set to
        // {a, b}.
        if( StringUtils.isBlank( roles ) || rolesPermissions == null ) {
            return;
        }
        if( permissions == null ) {
            permissions = new Permissions();
        }
        Set< PERMISSION> existingPermissions = permissions.getRolesPermissions().get( roles );
        if( existingPermissions != null && !existingPermissions.isEmpty() ) {
            existingPermissions.addAll( rolesPermissions );
            permissions.getRolesPermissions().put( roles, existingPermissions );
        } else {
            permissions.getRolesPermissions().put( roles, rolesPermissions );
        }
    }

    public void addRolesPermissions( String role, PERMISSION... rolesInputPermissions ) {
        if( StringUtils.isBlank( role ) || rolesInputPermissions == null ) {
            return;
        }
        // Copies the varargs into a new HashSet before delegating, so repeated constants collapse
        // and the stored set belongs to this description. A call with no constants stores an empty
        // set for the role.
        Set< PERMISSION> rolesPermissions = new HashSet< PERMISSION>();
        for( PERMISSION per : rolesInputPermissions ) {
            rolesPermissions.add( per );
        }
        addRolesPermissions( role, rolesPermissions );
    }

    public void addUserPermissions( String user, Set< PERMISSION> userPermissions ) {
        if( StringUtils.isBlank( user ) || userPermissions == null ) {
            return;
        }
        if( permissions == null ) {
            permissions = new Permissions();
        }
        // Same merge rules as the role version, applied to the per-user map: the new set is merged
        // into a non-empty existing set, and otherwise the given set is stored as is.
        Set< PERMISSION> existingPermissions = permissions.getUserPermissions().get( user );
        if( existingPermissions != null && !existingPermissions.isEmpty() ) {
            existingPermissions.addAll( userPermissions );
            permissions.getUserPermissions().put( user, existingPermissions );
        } else {
            permissions.getUserPermissions().put( user, userPermissions );
        }
    }

    public void addUserPermissions( String user, PERMISSION... userInputPermissions ) {
        if( StringUtils.isBlank( user ) || userInputPermissions == null ) {
            return;
        }
        // Same copy-then-delegate step as the role version. A call with no constants stores an
        // empty set, which getPermissions then returns as the user's entire grant on this node.
        Set< PERMISSION> userPermissions = new HashSet< PERMISSION>();
        for( PERMISSION per : userInputPermissions ) {
            userPermissions.add( per );
        }
        addUserPermissions( user, userPermissions );
    }

    public void addGroupPermissions( String group, Set< PERMISSION> groupPermissions ) {
        if( StringUtils.isBlank( group ) || groupPermissions == null ) {
            return;
        }
        if( permissions == null ) {
            permissions = new Permissions();
        }
        // Same merge rules on the group map. In getPermissions, group entries are matched against
        // the group name read from the property file and against the special GLOBAL key.
        Set< PERMISSION> existingPermissions = permissions.getGroupPermissions().get( group );
        if( existingPermissions != null && !existingPermissions.isEmpty() ) {
            existingPermissions.addAll( groupPermissions );
            permissions.getGroupPermissions().put( group, existingPermissions );
        } else {
            permissions.getGroupPermissions().put( group, groupPermissions );
        }
    }

    public void addGroupPermissions( String group, PERMISSION... inputPermissions ) {
        if( StringUtils.isBlank( group ) || inputPermissions == null ) {
            return;
        }
        // Copies the varargs into a fresh HashSet, as the other varargs overloads do, before
        // delegating.
        Set< PERMISSION> groupPermissions = new HashSet< PERMISSION>();
        for( PERMISSION per : inputPermissions ) {
            groupPermissions.add( per );
        }
        addGroupPermissions( group, groupPermissions );
    }

    /**
     * Resolves in a fixed order and returns at the first hit: the user's own entry, the union of
     * entries for the current roles, the admin bypass, the configured group's entry, a configured
     * group named ADMIN, the GLOBAL group entry, and then, if asked, the parent's result. Null
     * means no step applied. Example: with no user entry and roles X and Y mapped to {a} and {b},
     * the result is {a, b}, whatever the group entries say.
     */
    public Set< PERMISSION> getPermissions( String user, boolean checkParentPermissions ) {
        // 1st Check if user have explicit permissions set on this config description
        Set< PERMISSION> currentUserPermissions = null;
        Permissions permissions = getPermissions();
        if( permissions != null ) {
            currentUserPermissions = permissions.getUserPermissions().get( user );
        }
        // Any user entry ends the search, even an empty set. An empty set here therefore grants
        // nothing, despite role or group entries on this node.
        if( currentUserPermissions != null ) {
            return currentUserPermissions;
        }

        // 2nd Check if user have roles permissions set on this config description
        List< String> userRoles = ConfigHelper.getUserRoles();
        // Roles come from ConfigHelper.getUserRoles(), not from the user argument. Only the first
        // step depends on that parameter. A fresh set collects the union, so the stored role sets
        // are not mutated, and an empty union falls through to the next step.
        Set< PERMISSION> rolesPermissions = new HashSet< PERMISSION>();
        if( permissions != null ) {
            for( String r : userRoles ) {
                if( permissions.getRolesPermissions().get( r ) != null ) {
                    rolesPermissions.addAll( permissions.getRolesPermissions().get( r ) );
                }
            }
        }
        if( !rolesPermissions.isEmpty() ) {
            return rolesPermissions;
        }

        // Runs even when this node has no permissions object. It returns full access before group,
        // GLOBAL or parent entries are looked at; only a user or role entry on this node takes
        // precedence over it.
        if( ConfigHelper.isAldavioAdmin() )// bypass all the checks of group permissions and give complete ACCESS
        {
            return ConfigHelper.allAccessPermissions;
        }
        // 3rd Check if user have group permissions set on this config description
        String group = PropertyFile.getInstance().getProperty( ConfigConstants.CONFIGURABLE_PROPERTY.CONFIG_PERMISSION_GROUP.getValue(), "CLIENT" );
        Set< PERMISSION> groupPermissions = null;
        if( permissions != null ) {
            groupPermissions = permissions.getGroupPermissions().get( group );
        }
        if( groupPermissions != null ) {
            return groupPermissions;
        }

        // Checked after the group entry, so an explicit entry for the configured group on this
        // node is returned instead of full access. The comparison ignores case.
        if( "ADMIN".equalsIgnoreCase( group ) )// bypass all the checks of group permissions and give complete ACCESS
        {
            return ConfigHelper.allAccessPermissions;
        }

        // 4th Check if user have global permissions set on this config description
        Set< PERMISSION> globalPermissions = null;
        if( permissions != null ) {
            // GLOBAL is looked up in the group map. addGroupPermissions("GLOBAL", ...) therefore
            // sets the fallback for any configured group that has no entry of its own on this
            // node.
            globalPermissions = permissions.getGroupPermissions().get( "GLOBAL" );
        }
        if( globalPermissions != null ) {
            return globalPermissions;
        }

        // 5th Lets check the permissions in the parent - RECURSIVELY.
        if( checkParentPermissions ) {
            // The parent is asked with the same flag, so the search can continue to the root.
            // Every step, including the role, admin and group steps, runs again at each ancestor;
            // at the root the parent is null and the method returns null.
            ConfigDescription parent = getParent();
            if( parent != null ) {
                Set< PERMISSION> parentPermissions = parent.getPermissions( user, checkParentPermissions );
                if( parentPermissions != null ) {
                    return parentPermissions;
                }
            }
        }

        return null; // Fall back to the default ACL.
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName( String variableName ) {
        this.variableName = variableName;
    }

    public boolean isAllowOnlyProviderValues() {
        return allowOnlyProviderValues;
    }

    public void setAllowOnlyProviderValues( boolean allowOnlyProviderValues ) {
        this.allowOnlyProviderValues = allowOnlyProviderValues;
    }

    public EditorProperty getEditorProperty() {
        return editorProperty;
    }

    public void setEditorProperty( EditorProperty editorProperty ) {
        this.editorProperty = editorProperty;
    }

    public IConfigAction getCustomAction( String name ) {
        // Returns null both when no action map exists and when the name is unknown.
        if( customActionMap == null ) {
            return null;
        }
        return customActionMap.get( name );
    }

    /**
     * API to set custom action map on config description.
     *
     * @param customActionMap Map with key as action name and value as action
     */
    public void setCustomActionMap( Map< String, IConfigAction> customActionMap ) {
        this.customActionMap = customActionMap;
    }

    public void addCustomAction( IConfigAction action, String name ) {
        // The asserts only run when assertions are enabled. Without them, null names or actions go
        // into the HashMap, which accepts them. A second action under the same name replaces the
        // first.
        assert action != null;
        assert name != null;
        if( customActionMap == null ) {
            customActionMap = new HashMap< String, IConfigAction>();
        }
        customActionMap.put( name, action );
    }

    public Map< String, IConfigAction> getCustomActionMap() {
        return customActionMap;
    }

    public boolean hasCustomActions() {
        return customActionMap != null && customActionMap.size() > 0;
    }

    public Set< String> getCustomActionNames() {
        return customActionMap.keySet();
    }

    //
    // ----------------------- Custom Properties ------------------------
    //
    public Map< String, Object> getCustomPropertyMap() {
        // A read-only view over the live map. Later changes made through addCustomProperty show
        // through it, and mutable values such as the category map can still be changed through
        // their own references.
        return Collections.unmodifiableMap( customPropertyMap );
    }

    /**
     * API to add the given custom properties to the custom properties of this config description.
     *
     * @param customPropertyMap Map with key as property name and value as property value
     */
    public void setCustomPropertyMap( Map< String, Object> customPropertyMap ) {
        assert customPropertyMap != null;
        // Merges entry by entry: equal keys are overwritten and other defaults stay in place. It
        // writes straight into the map, so unlike addCustomProperty it does not force
        // DONT_ENCRYPT_PASSWORD when the masking pattern key is present.
        for( Entry< String, Object> entry : customPropertyMap.entrySet() ) {
            this.customPropertyMap.put( entry.getKey(), entry.getValue() );
        }
    }

    /**
     * Add custom properties using this api.
     */
    public void addCustomProperty( String key, Object value ) {
        customPropertyMap.put( key, value );
        // Storing any value under the masking pattern key, null included, also sets
        // DONT_ENCRYPT_PASSWORD to true, and nothing here resets it. key must not be null, since
        // key.equals is called on it.
        if( key.equals( CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey() ) ) {
            customPropertyMap.put( CUSTOM_PROPERTY.DONT_ENCRYPT_PASSWORD.getKey(), true );
        }
    }

    /**
     * Get the custom properties using this api.
     */
    public Object getCustomProperty( String key ) {
        return customPropertyMap.get( key );
    }

    public boolean getBooleanCustomProperty( String key ) {
        // Parses the value's toString with Boolean.valueOf, which yields true only for "true" in
        // any case. Both Boolean.TRUE and string defaults such as RESTORE_TO_DEFAULT's "true" read
        // as true, while "yes" or 1 read as false. A missing key or a null value reads as false.
        Object value = getCustomProperty( key );
        if( value == null ) {
            return false;
        }
        return Boolean.valueOf( value.toString() );
    }

    public boolean hasDefaultValueProvider() {
        // True whenever any value is stored under the key, normally the Class set by
        // setDefaultConfigProviderImpl. It does not check that the value can be instantiated.
        return getCustomProperty( CUSTOM_PROPERTY.DEFAULT_CONFIG_PROVIDER_IMPL.getKey() ) != null;
    }

    //
    // ---------------------------------- Default Map
    // ---------------------------------------------------------
    private Map< String, Object> createDefaultMap() {
        // Afterwards every CUSTOM_PROPERTY key is present, and those without a default hold null.
        Map< String, Object> propertyMap = new HashMap< String, Object>();
        for( CUSTOM_PROPERTY customProperty : CUSTOM_PROPERTY.values() ) {
            propertyMap.put( customProperty.getKey(), customProperty.getDefaultValue() );
        }
        // Put after the loop so that it overwrites the value the loop copied from the enum
        // constant.
        propertyMap.put( CUSTOM_PROPERTY.CATEGORY_NAME_TO_CATEGORY_INFO_MAP.getKey(), new HashMap< String, ConfigDescriptionCategoryInfo>() );
        return propertyMap;
    }

    // --------------------------------------------- Add child property methods
    // -----------------------

    public ConfigDescription addBooleanConfigDescription( String key ) {
        // Each shorter overload fills in defaults and delegates to the next longer one: false, an
        // empty description, a null category, not required and a null display name. Only the
        // longest overload creates and attaches the child.
        return addBooleanConfigDescription( key, false );
    }

    public ConfigDescription addBooleanConfigDescription( String key, boolean defaultValue ) {
        return addBooleanConfigDescription( key, defaultValue, "", null, false );
    }

    public ConfigDescription addBooleanConfigDescription( String key, boolean defaultValue, String description, String category, boolean isRequired ) {
        return addBooleanConfigDescription( key, null, defaultValue, description, category, isRequired );
    }

    public ConfigDescription addBooleanConfigDescription( String key, String displayName, boolean defaultValue, String description, String category,
            boolean isRequired ) {
        // The factory builds the child. The display name is then set even when it is null, and
        // addChild attaches the child, which is returned for further setup.
        ConfigDescription childCd = ConfigDescriptionFactory.createBooleanConfigDescription( key, category, defaultValue, description, isRequired );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- Password Field
    // ---------------------------------------------------

    public ConfigDescription addPasswordFieldConfigDescription( String key ) {
        // Delegates with a null category, default, description and display name. The longest
        // overload passes String.class to the factory as the value type.
        return addPasswordFieldConfigDescription( key, null, null, null, false );
    }

    public ConfigDescription addPasswordFieldConfigDescription( String key, String category, Object defaultValue, String description, boolean isRequired ) {
        return addPasswordFieldConfigDescription( key, null, category, defaultValue, description, isRequired );
    }

    // --------------------------------------------- Number Spinner Field
    // ---------------------------------------------------

    public ConfigDescription addNumberSpinnerConfigDescription(
            String key, String category, String cdDescription, boolean isRequired,
            double defaultValue, double minimum, double maximum, double stepSize, int fractionDigits ) {

        // The two arrays are positional: ConstructorParamClasses[i] is the declared type of
        // ConstructorParams[i], so minimum, maximum, stepSize and fractionDigits must stay in the
        // same order in both.
        Map< String, Object> numberEditorPropsMap = new HashMap< String, Object>();

        numberEditorPropsMap.put( "ConstructorParamClasses", new Class< ? >[]{ double.class,
                double.class, double.class, int.class } );

        // The primitives are autoboxed into Double and Integer objects inside the Object array,
        // while the class array keeps the primitive types.
        numberEditorPropsMap.put( "ConstructorParams", new Object[]{ minimum, maximum, stepSize,
                fractionDigits } );

        EditorProperty numberEditorProperty = new EditorProperty( NumberSpinnerEditor.class.getName(), numberEditorPropsMap );

        // Goes through the non-deprecated overload with display option NONE. The default value is
        // autoboxed to a Double while the declared type is double.class.
        return addCustomEditorConfigDescription( key, numberEditorProperty, double.class
                , defaultValue, category, cdDescription, isRequired );

    }

    public ConfigDescription addPasswordFieldConfigDescription( String key, String displayName, String category, Object defaultValue, String description,
            boolean isRequired ) {
        ConfigDescription childCd = ConfigDescriptionFactory.createPassWordFieldConfigDescription( key, String.class, category, defaultValue, description, isRequired );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- Combo Box Field
    // ---------------------------------------------------

    public ConfigDescription addComboBoxFieldDescription( String key, ValueProvider valueProvider, Class< ? > type ) {
        // The short form gives no category or description, not required, editable and no default
        // value.
        return addComboBoxFieldDescription( key, valueProvider, type, null, null, false, true );
    }

    public ConfigDescription addComboBoxFieldDescription( String key, ValueProvider valueProvider, Class< ? > type, String category, String description,
            boolean isRequired, boolean editable ) {
        return addComboBoxFieldDescription( key, valueProvider, type, category, description, isRequired, editable, null );
    }

    public ConfigDescription addComboBoxFieldDescription( String key, ValueProvider valueProvider, Class< ? > type, String category, String description,
            boolean isRequired, boolean editable, Object defaultValue ) {
        return addComboBoxFieldDescription( key, null, valueProvider, type, category, description, isRequired, editable, defaultValue );
    }

    public ConfigDescription addComboBoxFieldDescription( String key, String displayName, ValueProvider valueProvider, Class< ? > type, String category,
            String description, boolean isRequired, boolean editable, Object defaultValue ) {
        ConfigDescription childCd = ConfigDescriptionFactory.createComboBoxConfigDescription( key, type, valueProvider, category, description, isRequired,
                editable );
        childCd.setDisplayName( displayName );
        // A null default leaves the child without one. An editable combo box keeps any non-null
        // default.
        if( defaultValue != null ) {
            if( !editable ) {
                // A non-editable combo box keeps the default only if the provider's current list
                // contains it by equals; otherwise the default is dropped silently. valueProvider
                // must therefore be non-null in this branch. Example: the provider returns [A, B];
                // default C is dropped and default A is kept.
                if( valueProvider.getValue().contains( defaultValue ) ) {
                    childCd.setDefaultValue( defaultValue );
                }
            } else {
                childCd.setDefaultValue( defaultValue );
            }
        }
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- Ordered List (Dual list box Field)
    // ---------------------------------------------------

    public ConfigDescription addOrderableListConfigDescription( String key ) {
        return addOrderableListConfigDescription( key, (ValueProvider) null );
    }

    public ConfigDescription addOrderableListConfigDescription( String key, ValueProvider valueProvider ) {
        // Defaults: no category, an empty description, not required, editable values and no
        // default selection.
        return addOrderableListConfigDescription( key, valueProvider, null, "", false, true, null );
    }

    public ConfigDescription addOrderableListConfigDescription( String key, ValueProvider valueProvider, String category, String description,
            boolean isRequired, boolean editableValues, String[] defaultSelection ) {
        return addOrderableListConfigDescription( key, null, valueProvider, category, description, isRequired, editableValues, defaultSelection );
    }

    public ConfigDescription addOrderableListConfigDescription( String key, String displayName, ValueProvider valueProvider, String category,
            String description, boolean isRequired, boolean editableValues, String[] defaultSelection ) {
        // The default selection goes to the factory unchanged; unlike the combo box builder,
        // nothing here checks it against the provider's values.
        ConfigDescription childCd = ConfigDescriptionFactory.createOrderableListConfigDescription( key, valueProvider, category, description, isRequired,
                editableValues, defaultSelection );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- String Field
    // ---------------------------------------------------

    public ConfigDescription addStringFieldConfigDescription( String key ) {
        return addStringFieldConfigDescription( key, (String) null );
    }

    public ConfigDescription addStringFieldConfigDescription( String key, String defaultValue ) {
        // Defaults: a null category, an empty description, not required, no validator and a single
        // instance.
        return addStringFieldConfigDescription( key, null, defaultValue, "", false, null, false );
    }

    public ConfigDescription addStringFieldConfigDescription( String key, String category, String defaultValue, String description, boolean isRequired,
            IPropertyValidator propertyValidator, boolean multipleInstance ) {
        return addStringFieldConfigDescription( key, null, category, defaultValue, description, isRequired, propertyValidator, multipleInstance );
    }

    public ConfigDescription addStringFieldConfigDescription( String key, String displayName, String category, String defaultValue, String description,
            boolean isRequired, IPropertyValidator propertyValidator, boolean multipleInstance ) {
        // The value type is fixed to String.class here. The Integer, Double and Long builders
        // below differ only in that class and in the default's type.
        ConfigDescription childCd = ConfigDescriptionFactory.createConfigDescription( key, String.class, category, defaultValue, description, isRequired,
                propertyValidator, multipleInstance, false );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- Integer Field
    // ---------------------------------------------------

    public ConfigDescription addIntegerFieldConfigDescription( String key ) {
        return addIntegerFieldConfigDescription( key, (Integer) null );
    }

    public ConfigDescription addIntegerFieldConfigDescription( String key, Integer defaultValue ) {
        return addIntegerFieldConfigDescription( key, null, defaultValue, "", false, null, false );
    }

    public ConfigDescription addIntegerFieldConfigDescription( String key, String category, Integer defaultValue, String description, boolean isRequired,
            IPropertyValidator propertyValidator, boolean multipleInstance ) {
        return addIntegerFieldConfigDescription( key, null, category, defaultValue, description, isRequired, propertyValidator, multipleInstance );
    }

    public ConfigDescription addIntegerFieldConfigDescription( String key, String displayName, String category, Integer defaultValue, String description,
            boolean isRequired, IPropertyValidator propertyValidator, boolean multipleInstance ) {
        ConfigDescription childCd = ConfigDescriptionFactory.createConfigDescription( key, Integer.class, category, defaultValue, description, isRequired,
                propertyValidator, multipleInstance, false );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- Double Field
    // ---------------------------------------------------

    public ConfigDescription addDoubleFieldConfigDescription( String key ) {
        return addDoubleFieldConfigDescription( key, (Double) null );
    }

    public ConfigDescription addDoubleFieldConfigDescription( String key, Double defaultValue ) {
        return addDoubleFieldConfigDescription( key, null, defaultValue, "", false, null, false );
    }

    public ConfigDescription addDoubleFieldConfigDescription( String key, String category, Double defaultValue, String description, boolean isRequired,
            IPropertyValidator propertyValidator, boolean multipleInstance ) {
        return addDoubleFieldConfigDescription( key, null, category, defaultValue, description, isRequired, propertyValidator, multipleInstance );
    }

    public ConfigDescription addDoubleFieldConfigDescription( String key, String displayName, String category, Double defaultValue, String description,
            boolean isRequired, IPropertyValidator propertyValidator, boolean multipleInstance ) {
        ConfigDescription childCd = ConfigDescriptionFactory.createConfigDescription( key, Double.class, category, defaultValue, description, isRequired,
                propertyValidator, multipleInstance, false );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- Long Field
    // ---------------------------------------------------

    public ConfigDescription addLongFieldConfigDescription( String key ) {
        return addLongFieldConfigDescription( key, (Long) null );
    }

    public ConfigDescription addLongFieldConfigDescription( String key, Long defaultValue ) {
        return addLongFieldConfigDescription( key, null, defaultValue, "", false, null, false );
    }

    public ConfigDescription addLongFieldConfigDescription( String key, String category, Long defaultValue, String description, boolean isRequired,
            IPropertyValidator propertyValidator, boolean multipleInstance ) {
        return addLongFieldConfigDescription( key, null, category, defaultValue, description, isRequired, propertyValidator, multipleInstance );
    }

    public ConfigDescription addLongFieldConfigDescription( String key, String displayName, String category, Long defaultValue, String description,
            boolean isRequired, IPropertyValidator propertyValidator, boolean multipleInstance ) {
        ConfigDescription childCd = ConfigDescriptionFactory.createConfigDescription( key, Long.class, category, defaultValue, description, isRequired,
                propertyValidator, multipleInstance, false );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------------------- Color
    // ---------------------------------------------------
    public ConfigDescription addColorFieldConfigDescription( String key ) {
        return addColorFieldConfigDescription( key, (Color) null );
    }

    public ConfigDescription addColorFieldConfigDescription( String key, Color defaultValue ) {
        return addColorFieldConfigDescription( key, null, defaultValue, "", false, null );
    }

    public ConfigDescription addColorFieldConfigDescription( String key, String category, Color defaultColor, String description, boolean isRequired,
            IPropertyValidator propertyValidator ) {
        return addColorFieldConfigDescription( key, null, category, defaultColor, description, isRequired, propertyValidator );
    }

    public ConfigDescription addColorFieldConfigDescription( String key, String displayName, String category, Color defaultColor, String description,
            boolean isRequired, IPropertyValidator propertyValidator ) {
        // Unlike the numeric builders there is no multiple-instance argument; this factory call
        // takes only the validator after isRequired.
        ConfigDescription childCd = ConfigDescriptionFactory.createConfigDescription( key, Color.class, category, defaultColor, description, isRequired,
                propertyValidator );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------- Config description support for $$***$$ pattern
    public boolean hasEnvironmentSupportPattern() {
        Object value = getDefaultValue();
        if( value != null ) {
            String str = value.toString();
            // matches needs the whole string to fit, so the leading and trailing .* allow text
            // around two $$ markers. '.' does not match line breaks, so a default containing a
            // newline does not match. Example: "dir/$$HOME$$/x" matches and "$$HOME" does not.
            return str.matches( ".*\\$\\$.*\\$\\$.*" );
        }
        return false;
    }

    public String[] getEnvironmentSupportKeys() {
        if( hasEnvironmentSupportPattern() ) {
            String strValue = getDefaultValue().toString();
            // Returns the text between each non-overlapping pair of $$ markers: "$$A$$-$$B$$"
            // gives [A, B]. The method returns null when the default has no pattern.
            return StringUtils.substringsBetween( strValue, "$$", "$$" );
        }
        return null;
    }

    @Deprecated
    public ConfigDescription addCustomEditorConfigDescription( String key, String editorClassName, Class< ? > type, Object defaultValue, String category,
            String cdDescription, boolean isRequired ) {
        // Delegates with both popup flags false.
        return addCustomEditorConfigDescription( key, editorClassName, type, defaultValue, category, cdDescription, isRequired, false, false );
    }

    /**
     * Creates a {@link ConfigDescription} to set custom editor.
     *
     * @param editorClassName Class name of the editor.
     * @param type Type of object expected from the editor.
     */
    @Deprecated
    public ConfigDescription addCustomEditorConfigDescription( String key, String editorClassName, Class< ? > type, Object defaultValue, String category,
            String cdDescription, boolean isRequired, boolean displayCustomEditorAsPopup, boolean displayCustomEditorPopupAsDialog ) {
        return addCustomEditorConfigDescription( key, editorClassName, type, defaultValue, category, cdDescription, isRequired, displayCustomEditorAsPopup,
                displayCustomEditorPopupAsDialog, null );
    }

    @Deprecated
    public ConfigDescription addCustomEditorConfigDescription( String key, String editorClassName, Class< ? > type, Object defaultValue, String category,
            String cdDescription, boolean isRequired, boolean displayCustomEditorAsPopup, boolean displayCustomEditorPopupAsDialog, Dimension popupSize ) {
        // This editor-class-name variant never sets a display name, so the child shows its key.
        ConfigDescription childCd = ConfigDescriptionFactory.createCustomEditorConfigDescription( key, editorClassName, type, defaultValue, category,
                cdDescription, isRequired, displayCustomEditorAsPopup, displayCustomEditorPopupAsDialog );
        // The popup size is stored even when null; with null it just keeps the enum default of
        // null.
        childCd.addCustomProperty( CUSTOM_PROPERTY.CUSTOM_EDITOR_POP_UP_DIMENSION.getKey(), popupSize );
        addChild( childCd );
        return childCd;
    }

    public ConfigDescription addCustomEditorConfigDescription( String key, EditorProperty editorProperty, Class< ? > type, Object defaultValue,
            String category, String cdDescription, boolean isRequired ) {
        // The non-deprecated short path, with display option NONE and no popup size.
        return addCustomEditorConfigDescription( key, editorProperty, type, defaultValue, category, cdDescription, isRequired,
                ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.NONE );
    }

    @Deprecated
    public ConfigDescription addCustomEditorConfigDescription( String key, EditorProperty editorProperty, Class< ? > type, Object defaultValue,
            String category, String cdDescription, boolean isRequired, boolean displayCustomEditorAsPopup, boolean displayCustomEditorPopupAsDialog ) {
        return addCustomEditorConfigDescription( key, editorProperty, type, defaultValue, category, cdDescription, isRequired, displayCustomEditorAsPopup,
                displayCustomEditorPopupAsDialog, null );
    }

    public ConfigDescription addCustomEditorConfigDescription( String key, EditorProperty editorProperty, Class< ? > type, Object defaultValue,
            String category, String cdDescription, boolean isRequired, ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS editorDisplayOption ) {
        return addCustomEditorConfigDescription( key, editorProperty, type, defaultValue, category, cdDescription, isRequired, editorDisplayOption, null );
    }

    /**
     * Creates a {@link ConfigDescription} to set custom editor.
     *
     * @param editorProperty Property defining the editor to be used for this descriptor.
     * @param type Type of object expected from the editor.
     * @param popupSize The size of the dialog
     */

    @Deprecated
    public ConfigDescription addCustomEditorConfigDescription( String key, EditorProperty editorProperty, Class< ? > type, Object defaultValue,
            String category, String cdDescription, boolean isRequired, boolean displayCustomEditorAsPopup, boolean displayCustomEditorPopupAsDialog,
            Dimension popupSize ) {
        // Fills in a null display name and delegates to the deprecated boolean-flag builder.
        return addCustomEditorConfigDescription( key, null, editorProperty, type, defaultValue, category, cdDescription, isRequired, displayCustomEditorAsPopup,
                displayCustomEditorPopupAsDialog, popupSize );
    }

    public ConfigDescription addCustomEditorConfigDescription( String key, EditorProperty editorProperty, Class< ? > type, Object defaultValue,
            String category, String cdDescription, boolean isRequired, ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS editorDisplayOption, Dimension popupSize ) {
        // Fills in a null display name and delegates to the option-based builder.
        return addCustomEditorConfigDescription( key, null, editorProperty, type, defaultValue, category, cdDescription, isRequired, editorDisplayOption, popupSize );
    }

    @Deprecated
    public ConfigDescription addCustomEditorConfigDescription( String key, String displayName, EditorProperty editorProperty, Class< ? > type,
            Object defaultValue, String category, String cdDescription, boolean isRequired, boolean displayCustomEditorAsPopup,
            boolean displayCustomEditorPopupAsDialog, Dimension popupSize ) {
        ConfigDescription childCd = ConfigDescriptionFactory.createCustomEditorConfigDescription( key, editorProperty, type, defaultValue, category,
                cdDescription, isRequired, displayCustomEditorAsPopup, displayCustomEditorPopupAsDialog );
        // The popup size is written after the factory call, so it overwrites any value the factory
        // may have put under the same key.
        childCd.addCustomProperty( CUSTOM_PROPERTY.CUSTOM_EDITOR_POP_UP_DIMENSION.getKey(), popupSize );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    /**
     * Creates a {@link ConfigDescription} to set custom editor.
     *
     * @param editorProperty Property defining the editor to be used for this descriptor.
     * @param type Type of object expected from the editor.
     * @param editorDisplayOption How the custom editor is displayed.
     * @param popupSize The size of the dialog
     */

    public ConfigDescription addCustomEditorConfigDescription( String key, String displayName, EditorProperty editorProperty, Class< ? > type,
            Object defaultValue, String category, String cdDescription, boolean isRequired, ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS editorDisplayOption,
            Dimension popupSize ) {
        // Same steps as the boolean-flag builder above, but the display-option enum goes to the
        // factory instead of two booleans.
        ConfigDescription childCd = ConfigDescriptionFactory.createCustomEditorConfigDescription( key, editorProperty, type, defaultValue, category,
                cdDescription, isRequired, editorDisplayOption );
        childCd.addCustomProperty( CUSTOM_PROPERTY.CUSTOM_EDITOR_POP_UP_DIMENSION.getKey(), popupSize );
        childCd.setDisplayName( displayName );
        addChild( childCd );
        return childCd;
    }

    // --------------------------------- Creates Dual list config description
    // ------------------------------------------------
    /**
     * Creates a {@link ConfigDescription} with with dual list editor.
     *
     * @param inputValues values in the dual list.
     * @param dualListSize dimension used for the popup dialog which holds this editor.
     */
    public ConfigDescription addDualListConfigDescription( String key, List< ? > inputValues, List< ? > defaultValues, String category, String cdDescription,
            boolean isRequired, boolean displayDualListPopupAsDialog, Dimension dualListSize ) {
        // The input values travel inside the EditorProperty. The child is built through the
        // deprecated boolean overload with the popup always on; only the dialog flag and size come
        // from the caller.
        EditorProperty editorProperty = new EditorProperty( ConfigConstants.EditorProperties.DUAL_LIST_EDITOR.getEditorClass(), null, inputValues );
        return addCustomEditorConfigDescription( key, editorProperty, List.class, defaultValues, category, cdDescription, isRequired, true,
                displayDualListPopupAsDialog, dualListSize );
    }

    /**
     * Creates a {@link ConfigDescription} with checkbox list combobox editor.
     *
     * @param inputValues values offered by the editor.
     */
    public ConfigDescription addCheckBoxListComboBoxConfigDescription( String key, List< ? > inputValues, Object defaultValue, String category,
            String cdDescription, boolean isRequired ) {
        return addCheckBoxListComboBoxConfigDescription( key, inputValues, defaultValue, category, cdDescription, isRequired, false );
    }

    /**
     * Creates a {@link ConfigDescription} with checkbox list combobox editor.
     *
     * @param inputValues values offered by the editor.
     * @param defaultValue default value; a single value is wrapped into a list.
     * @param isEditable whether the combobox is editable.
     */
    public ConfigDescription addCheckBoxListComboBoxConfigDescription( String key, List< ? > inputValues, Object defaultValue, String category,
            String cdDescription, boolean isRequired, boolean isEditable ) {
        Map< String, Object> properties = new HashMap< String, Object>();
        // The editable flag reaches the editor as a property entry; setEditableValues is not
        // called.
        properties.put( "editable", isEditable );
        EditorProperty editorProperty = new EditorProperty( ConfigConstants.EditorProperties.CHECKBOX_LIST_COMBOBOX_EDITOR.getEditorClass(), properties,
                inputValues );
        // A single non-list default is wrapped in a mutable one-element list to match the
        // List.class type, so "A" becomes [A]. A List passes through unchanged, and null stays
        // null.
        if( defaultValue != null && !( defaultValue instanceof List< ? > ) ) {
            defaultValue = new ArrayList< Object>( Arrays.asList( defaultValue ) );
        }
        return addCustomEditorConfigDescription( key, editorProperty, List.class, defaultValue, category, cdDescription, isRequired );
    }

    public ConfigDescription addFileChooserConfigDescription( String key, String defaultValue, String category, String cdDescription, boolean isRequired,
            FileChooserEditor.FileChooserSpec fileChooserSpec ) {
        Map< String, Object> properties = new HashMap< String, Object>();
        // The key doubles as the chooser title, and both popup flags are off.
        properties.put( "title", key );
        EditorProperty editorProperty = new EditorProperty( ConfigConstants.EditorProperties.FILE_CHOOSER.getEditorClass(), properties, fileChooserSpec );
        return addCustomEditorConfigDescription( key, editorProperty, String.class, defaultValue, category, cdDescription, isRequired, false, false );
    }

    public ConfigDescription addDateChooserConfigDescription( String key, Date defaultValue, String category, String cdDescription, boolean isRequired,
            boolean displayTime, DateFormat dateFormat ) {
        Map< String, Object> properties = new HashMap< String, Object>();
        properties.put( "timeDisplayed", displayTime );
        // Editor options are passed by name in a property map, and the DateFormat instance is
        // stored as given.
        properties.put( "dateFormat", dateFormat );
        EditorProperty editorProperty = new EditorProperty( ConfigConstants.EditorProperties.DATE_EDITOR.getEditorClass(), properties );
        return addCustomEditorConfigDescription( key, editorProperty, Date.class, defaultValue, category, cdDescription, isRequired );
    }
    

    /**
     * 
     * method to add the table configuration in the Omniscience Configuration
     * 
     * @param key Name of the table config description
     * @param tableColumns List of Config Description to be displayed as table column
     * @param primaryKey Key column 
     */
    public ConfigDescription addTableConfigDescription(String key, List<ConfigDescription> tableColumns, String primaryKey) {
    	// Wraps the single key in a one-element array for the varargs overload.
    	return addTableConfigDescription(key, tableColumns, new String[]{primaryKey});
    }
    
    /**
     * 
     * method to add the table configuration in the Omniscience Configuration
     * 
     * @param key Name of the table config description
     * @param tableColumns List of Config Description to be displayed as table column
     * @param primaryKey Key columns
     */
    public ConfigDescription addTableConfigDescription(String key,
			List<ConfigDescription> tableColumns, String... primaryKey) {
    	// Creates a plain ConfigDescription even when called on a subclass, so the subclass's
    	// overrides of createList or createDefaultValues do not apply to the table node.
    	ConfigDescription mainConfigDesc = new ConfigDescription();
    	mainConfigDesc.setKey(key);
    	List <String> primaryKeyList = Arrays.asList(primaryKey);
    	for(ConfigDescription column: tableColumns) {
    		// Column keys are compared by equals with the primary key list. Matching columns get
    		// isKeyColumn=true merged into their custom properties; the other columns keep their
    		// maps. Example: with primary key {id} and columns id and name, only id is flagged.
    		if(primaryKeyList.contains(column.getKey())) {
    			Map<String, Object> customPropertyMap = new HashMap<String, Object>();
    			customPropertyMap.put("isKeyColumn", true);
    			column.setCustomPropertyMap(customPropertyMap);
    		}
    		// addChild re-parents each column to the table node, so a column that already had a
    		// parent now points here.
    		mainConfigDesc.addChild(column);
    	}
    	mainConfigDesc.setType(com.aldavio.configuration.Config.class);
		// The popup, dialog and table flags are stored as Boolean values. isTableConfigDescription
		// unboxes its flag directly, so it requires the Boolean form.
		mainConfigDesc.addCustomProperty(CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);
		mainConfigDesc.addCustomProperty(CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey(), true);
		mainConfigDesc.addCustomProperty(CUSTOM_PROPERTY.IS_TABLE_CONFIG_DESCRIPTION.getKey(), true);
		
		String editorClassName = ConfigTableEditorPanel.class.getName();
		Map<String, Object> map = new HashMap<String, Object>();
		// The editor map holds the table node itself, which forms a reference cycle from the node
		// through its editor property back to the node.
		map.put("configDescriptor", mainConfigDesc);
		EditorProperty prop = new EditorProperty(editorClassName, map);
		mainConfigDesc.setEditorProperty(prop);
		// Returns the table node, not this description, so callers configure the table through the
		// result.
		addChild(mainConfigDesc);
    	return mainConfigDesc;
	}

    public final Config getDefaultConfig() {
        // Declared final, so subclasses cannot change it. It passes null and this description to
        // ConfigHelper.
        return ConfigHelper.getDefaultConfig( null, this );
    }

    public void setDefaultConfigProviderImpl( Class< ? extends IDefaultValueProvider> impl ) {
        // Stores the Class, not an instance; getDefaultConfigProviderImpl creates a new instance
        // on each call.
        addCustomProperty( CUSTOM_PROPERTY.DEFAULT_CONFIG_PROVIDER_IMPL.getKey(), impl );
    }

    public IDefaultValueProvider getDefaultConfigProviderImpl() {
        try {
            Object obj = getCustomProperty( CUSTOM_PROPERTY.DEFAULT_CONFIG_PROVIDER_IMPL.getKey() );
            // A stored value that is not a Class yields null. newInstance needs an accessible
            // no-argument constructor.
            if( obj != null && obj instanceof Class< ? > ) {
                Class< ? extends IDefaultValueProvider> defaultValueProviderClass = (Class< ? extends IDefaultValueProvider>) obj;
                return defaultValueProviderClass.newInstance();
            }
        } catch( Exception e ) {
            // Any failure, including an exception thrown by the constructor, is logged at level 5,
            // and the method then returns null.
            Log.logException( 5, e );
        }
        return null;
    }

    public void setCategoryNameToDescMap( Map< String, String> categoryMap ) {
        Map< String, ConfigDescriptionCategoryInfo> categoryInfoMap = new HashMap< String, ConfigDescriptionCategoryInfo>();
        for( Entry< String, String> entry : categoryMap.entrySet() ) {
            // The same string is passed as both constructor arguments of
            // ConfigDescriptionCategoryInfo.
            categoryInfoMap.put( entry.getKey(), new ConfigDescriptionCategoryInfo( entry.getValue(), entry.getValue() ) );
        }
        // Replaces the whole category map, so entries added earlier by setCategoryDescription or
        // setCategoryToolTip are discarded.
        setCategoryNameToCategoryInfoMap( categoryInfoMap );
    }

    public void setCategoryNameToCategoryInfoMap( Map< String, ConfigDescriptionCategoryInfo> categoryMap ) {
        // Stores the caller's map itself, so later setCategoryDescription or setCategoryToolTip
        // calls add entries to that map.
        addCustomProperty( CUSTOM_PROPERTY.CATEGORY_NAME_TO_CATEGORY_INFO_MAP.getKey(), categoryMap );
    }

    public Map< String, ConfigDescriptionCategoryInfo> getCategoryNameToDescMap() {
        Object categoryObj = getCustomProperty( CUSTOM_PROPERTY.CATEGORY_NAME_TO_CATEGORY_INFO_MAP.getKey() );
        // Returns the stored map itself when there is one, so puts by callers persist. A value
        // that is not a map yields a fresh map that is never stored.
        if( categoryObj instanceof Map< ?, ? > ) {
            return (Map< String, ConfigDescriptionCategoryInfo>) categoryObj;
        } else {
            return new HashMap< String, ConfigDescriptionCategoryInfo>();
        }
    }

    /**
     * Until setCategoryNameToCategoryInfoMap or setCategoryNameToDescMap has been called on this
     * description, the new entry goes into the default map, which belongs to this description. If
     * the stored value is not a Map, the getter returns a fresh map each time and the entry is
     * lost.
     */
    public void setCategoryDescription( String categoryName, String categoryDescription ) {
        ConfigDescriptionCategoryInfo categoryInfo = getCategoryNameToDescMap().get( categoryName );
        if( categoryInfo == null ) {
            categoryInfo = new ConfigDescriptionCategoryInfo();
            getCategoryNameToDescMap().put( categoryName, categoryInfo );
        }
        categoryInfo.setCategoryDescription( categoryDescription );
    }

    public String getCategoryDescription( String categoryName ) {
        final ConfigDescriptionCategoryInfo categoryInfo = getCategoryNameToDescMap().get( categoryName );
        if( categoryInfo != null ) {
            return categoryInfo.getCategoryDescription();
        }
        return null;
    }

    public void setCategoryToolTip( String categoryName, String categoryToolTip ) {
        // Same create-if-absent steps as setCategoryDescription, so one info object per category
        // holds both its description and its tooltip.
        ConfigDescriptionCategoryInfo categoryInfo = getCategoryNameToDescMap().get( categoryName );
        if( categoryInfo == null ) {
            categoryInfo = new ConfigDescriptionCategoryInfo();
            getCategoryNameToDescMap().put( categoryName, categoryInfo );
        }
        categoryInfo.setCategoryToolTip( categoryToolTip );
    }

    public String getCategoryToolTip( String categoryName ) {
        final ConfigDescriptionCategoryInfo categoryInfo = getCategoryNameToDescMap().get( categoryName );
        if( categoryInfo != null ) {
            return categoryInfo.getCategoryToolTip();
        }
        return null;
    }

    public ProductProperties getProductProperties() {
        // Reads the map directly. A value of another type stored under this key through the
        // generic custom property setters makes the cast throw ClassCastException.
        return (ProductProperties) customPropertyMap.get( CUSTOM_PROPERTY.PRODUCT_PROPERTIES.getKey() );
    }

    /**
     * Sets the product properties; null is ignored.
     *
     * @param productProperties
     */
    public void setProductProperties( ProductProperties productProperties ) {
        if( productProperties != null ) {
            // Because null is skipped, the product properties cannot be cleared through this
            // method once set.
            customPropertyMap.put( CUSTOM_PROPERTY.PRODUCT_PROPERTIES.getKey(), productProperties );
        }
    }

    /**
     * Sets whether you want create default configuration with only required properties or not.
     */
    public void setAddOnlyRequiredPropertiesInDefaultConfig( boolean addOnlyRequiredProperties ) {
        // Written straight into the map as a Boolean, which the getter's instanceof check accepts.
        customPropertyMap.put( CUSTOM_PROPERTY.ADD_ONLY_REQUIRED_PROPERTIES_IN_DEFAULT_CONFIG.getKey(), addOnlyRequiredProperties );
    }

    /**
     * Returns whether you want create default configuration with only required properties or not.
     */
    public boolean addOnlyRequiredPropertiesInDefaultConfig() {
        Object categoryObj = getCustomProperty( CUSTOM_PROPERTY.ADD_ONLY_REQUIRED_PROPERTIES_IN_DEFAULT_CONFIG.getKey() );
        // Only a Boolean counts; a String "true" stored through the generic custom property
        // methods reads as false.
        if( categoryObj instanceof Boolean ) {
            return (Boolean) categoryObj;
        } else {
            return false;
        }
    }

    /**
     * Sets the tool tip name of property.
     *
     * @param toolTip
     */
    public void setToolTip( String toolTip ) {
        customPropertyMap.put( CUSTOM_PROPERTY.TOOLTIP.getKey(), toolTip );
    }

    /**
     * Returns the tool tip name of property.
     * @return toolTip
     */
    public String getToolTip() {
        Object toolTipObj = getCustomProperty( CUSTOM_PROPERTY.TOOLTIP.getKey() );
        // Any value that is not a String, null included, reads as null.
        if( toolTipObj instanceof String ) {
            return (String) toolTipObj;
        } else {
            return null;
        }
    }
    
    public boolean isTableConfigDescription() {
    	// Unboxes the stored value directly, so it must be a Boolean. The default false and the
    	// true written by addTableConfigDescription both are.
    	return (Boolean) getCustomProperty(CUSTOM_PROPERTY.IS_TABLE_CONFIG_DESCRIPTION.getKey());
    }

    /**
     * Is used for populating editor property directly into a common panel. Eg like managing multiple objects in one panel.
     *
     * @param isInlineComponent
     */
    public void setIsInlineComponent( boolean isInlineComponent ) {
        customPropertyMap.put( CUSTOM_PROPERTY.DISPLAY_INLINE_CUSTOM_EDITOR.getKey(), isInlineComponent );
    }

    /**
     * Returns true if editor property is attached directly to property.
     */
    public boolean isInlineComponent() {
        Object isInlineComponent = getCustomProperty( CUSTOM_PROPERTY.DISPLAY_INLINE_CUSTOM_EDITOR.getKey() );
        // Same Boolean-only rule as addOnlyRequiredPropertiesInDefaultConfig; the default false
        // passes it.
        if( isInlineComponent instanceof Boolean ) {
            return (Boolean) isInlineComponent;
        } else {
            return false;
        }
    }

    /**
     * Method to check whether value provider is present or not.
     */
    public boolean isValueProviderAvailable() {
        List< ? > possibleValues = getPossibleValues() != null ? new ArrayList< Object>( Arrays.asList( getPossibleValues() ) ) : Collections.emptyList();
        ValueProvider valueProvider = getValueProvider();
        // The deprecated possible values count as well. For List and String types, any provider
        // that returns a non-null list is enough, even an empty one; for other types the
        // provider's list must hold something. Example: no possible values and a provider
        // returning [] give false for type Integer but true for type String.
        if( List.class.equals( getType() ) || String.class.equals( getType() ) ) {
            List< ? > valueList = valueProvider == null ? null : valueProvider.getValue();
            return CollectionUtils.isNotEmpty( possibleValues ) || valueList != null;
        }
        List< ? > valueList = valueProvider == null ? new ArrayList< Object>() : valueProvider.getValue();
        return CollectionUtils.isNotEmpty( possibleValues ) || CollectionUtils.isNotEmpty( valueList );
    }

    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the key feeds the hash, matching equals. A null key hashes to 31, and key "a" to 31
        // + "a".hashCode() = 31 + 97 = 128.
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( !( obj instanceof ConfigDescription ) )
            return false;
        ConfigDescription other = (ConfigDescription) obj;
        // Two descriptions are equal when their keys are equal or both null, whatever their type,
        // parent or other settings. A subclass instance can therefore equal a plain
        // ConfigDescription.
        if( key == null ) {
            if( other.key != null )
                return false;
        } else if( !key.equals( other.key ) )
            return false;
        return true;
    }

    public void setLinkInfo( LinkInfo linkInfo ) {
        this.linkInfo = linkInfo;
    }

    public void registerReferenceHolder( IReferenceHolder refHolder ) {
        // Public entry point to the protected addReferenceHolder, which a subclass may override.
        addReferenceHolder( refHolder );
    }

    public Map< String, IReferenceHolder> getReferenceHolders() {
        String customPropsKey = ConfigConstants.CONFIGURABLE_PROPERTY.REFERENCE_HOLDERS.getValue();
        Object refHolderValue = customPropertyMap.get( customPropsKey );
        // Creates and stores an empty map on the first call. Even a read therefore adds the
        // REFERENCE_HOLDERS key to the custom properties, and the map returned is the live one.
        if( refHolderValue == null ) {
            refHolderValue = new HashMap< String, IReferenceHolder>();
            customPropertyMap.put( customPropsKey, refHolderValue );
        }
        return (Map< String, IReferenceHolder>) refHolderValue;
    }

    protected void addReferenceHolder( IReferenceHolder refHolder ) {
        String customPropsKey = ConfigConstants.CONFIGURABLE_PROPERTY.REFERENCE_HOLDERS.getValue();
        Object refHolderValue = customPropertyMap.get( customPropsKey );
        if( refHolderValue == null ) {
            refHolderValue = new HashMap< String, IReferenceHolder>();
            customPropertyMap.put( customPropsKey, refHolderValue );
        }
        Map< String, IReferenceHolder> refHolderMap = (Map< String, IReferenceHolder>) refHolderValue;
        // Keyed by reference path, so a second holder with the same path replaces the first.
        refHolderMap.put( refHolder.getReferencePath(), refHolder );
    }

    public void createLink( String linkPath, String linkProperty, boolean isDirectLink, ILinkBehaviour linkBehaviour ) {
        // Makes the combo box non-editable for both direct and indirect links.
        setEditableValues( false ); // Undeletable combo box

        if( isDirectLink ) {
            // Direct link is redirected to another config description
            setType( Link.class );
            EditorProperty editorProperty = new EditorProperty( ConfigConstants.EditorProperties.LINK_EDITOR.getEditorClass() );
            setEditorProperty( editorProperty );
            // ConfigHelper derives the instance name from linkPath, and the name goes with the
            // path into the ConfigPath of the default Link. Together with linkProperty, that Link
            // becomes the default value.
            String instanceName = ConfigHelper.getConfigDescriptionLastPath( linkPath );
            Link defaultLink = new Link( new ConfigPath( linkPath, instanceName ), linkProperty );
            setDefaultValue( defaultLink );
        }
        // LinkInfo is set for indirect links too; apart from the editable flag, it is the only
        // change this method makes for them.
        setLinkInfo( new LinkInfo( linkPath, linkProperty, isDirectLink, linkBehaviour ) );
    }

    public void createLink( String linkPath, String linkProperty ) {
        // Creates a direct link with no link behaviour.
        createLink( linkPath, linkProperty, true, null );
    }

    /**
     * This api can be used to set support of global config on multi-instance config description
     */
    public void setMultiInstanceGlobal( boolean isMultiInstanceGlobal ) {
        // Both the flag and multiple instances follow the argument. Passing false turns multiple
        // instances off, which setGlobal never does.
        addCustomProperty( CUSTOM_PROPERTY.SUPPORT_GLOBAL_ON_MULTI_INSTANCE.getKey(), isMultiInstanceGlobal );
        setMultipleInstances( isMultiInstanceGlobal );
    }

    /**
     * Return whether multi instance config description also supports global instance.
     */
    public boolean isMultiInstanceGlobal() {
        return getBooleanCustomProperty( CUSTOM_PROPERTY.SUPPORT_GLOBAL_ON_MULTI_INSTANCE.getKey() );
    }
    
    /**
     * This api check whether the children config description have dependencies or not.
     */
    public boolean doChildrenHaveDependencies() {
        // Set by a child's setDependencies when it receives a non-empty map; otherwise it reads
        // false from the enum default.
        return getBooleanCustomProperty( CUSTOM_PROPERTY.CHILDREN_HAS_DEPENDENCIES.getKey() );
    }
    
    public void setOverridable(boolean isOverridable) {
        addCustomProperty( CUSTOM_PROPERTY.OVERRIDABLE.getKey(), isOverridable );
    }

    public boolean isOverridable() {
        // Reads true until setOverridable(false) is called, because the enum default is Boolean
        // true.
        return getBooleanCustomProperty( CUSTOM_PROPERTY.OVERRIDABLE.getKey() );
    }
}
