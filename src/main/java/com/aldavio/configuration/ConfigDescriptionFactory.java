package com.aldavio.configuration;

import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.data.Link;
import com.aldavio.configuration.data.LinkInfo;
import com.aldavio.configuration.reference.ILinkBehaviour;
import com.aldavio.configuration.ui.table.ConfigTableEditorPanel;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ConfigDescription property instance creation factory.
 */
public class ConfigDescriptionFactory {

    /**
     * @see #createConfigDescription(java.lang.String, java.lang.Class, java.lang.String, java.lang.Object, java.lang.String, boolean,
     * com.aldavio.configuration.IPropertyValidator)
     */
    public static ConfigDescription createConfigDescription(
            String key, Class<?> type, Object defaultValue) {
        // Defaults: no category, description or validator, not required, single instance and not
        // scriptable.
        return createConfigDescription(key, type,
                        null,
                        defaultValue, null, false, null);
    }
    
    public static ConfigDescription createConfigDescription(
            String key, Class<?> type, String category,
            Object defaultValue, String cdDescripiton, 
            boolean isRequired, IPropertyValidator propertyValidator) {
        // Delegates with multipleInstance and scriptable both false.
        return createConfigDescription(key, type, category,
                defaultValue, cdDescripiton, isRequired, propertyValidator, false, false);
    }

    public static ConfigDescription createConfigDescription(
            String key, Class<?> type, String category,
            Object defaultValue, String cdDescripiton, 
            boolean isRequired, IPropertyValidator propertyValidator,
            boolean multipleInstance, boolean scriptable) {
        // Assertions run only when enabled with -ea. Without them a null key or type is stored
        // unchecked.
        assert (key != null);
        assert (type != null);
        
        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setType(type);
        cd.setCategory(category);
        cd.setDefaultValue(defaultValue);
        cd.setDescription(cdDescripiton);
        cd.setRequired(isRequired);
        cd.setScriptable(scriptable);
        cd.setMultipleInstances(multipleInstance);
        cd.setPropertyValidator(propertyValidator);
        
        return cd;
    }
    
    /**
     * Create config description whose type is <code>java.lang.Boolean</code>
     * @see #createConfigDescription(java.lang.String, java.lang.Class, java.lang.String, java.lang.Object, java.lang.String, boolean,
     * com.aldavio.configuration.IPropertyValidator)
     */
    public static ConfigDescription createBooleanConfigDescription(
            String key, String category,
            Object defaultValue, String cdDescripiton, 
            boolean isRequired) {
        
        // Boolean descriptions never get a property validator.
        return createConfigDescription(key, Boolean.class, category, 
                defaultValue, cdDescripiton, isRequired, null);
    }
    
    public static ConfigDescription createPassWordFieldConfigDescription(
            String key, Class<?> type, String category,
            Object defaultValue, String cdDescripiton, 
            boolean isRequired) {
        ConfigDescription cd = createConfigDescription(key, type, category, 
                defaultValue, cdDescripiton, isRequired, null);
        cd.setObfuscate(true);
        return cd;
    }
    
    /**
     * Options provided through valueProvider will be used as possible values for the generated 
     * configuration.
     */
    public static ConfigDescription createComboBoxConfigDescription(
            String key, Class<?> type, ValueProvider valueProvider,
            String category, String cdDescripiton, boolean isRequired, boolean editable) {
        // Only the key is asserted here. type may be null, and no default value is set; the
        // choices come from valueProvider.
        assert (key != null);
        
        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setType(type);
        cd.setValueProvider(valueProvider);
        cd.setCategory(category);
        cd.setDescription(cdDescripiton);
        cd.setRequired(isRequired);
        cd.setEditableValues(editable);
        return cd;
    }
    
    public static ConfigDescription createOrderableListConfigDescription(
            String key, 
            ValueProvider valueProvider,
            String category, String cdDescripiton, boolean isRequired,
            boolean editableValues, String[] defaultSelection) {
        
        assert (key != null);
        
        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setCategory(category);
        cd.setDescription(cdDescripiton);
        // Orderable lists are always typed as List with multiple selection enabled. The type
        // cannot be chosen by the caller.
        cd.setType(List.class);
        cd.setSelectMultiple(true);
        cd.setValueProvider(valueProvider);
        cd.setRequired(isRequired);
        cd.setEditableValues(editableValues);
        cd.setDefaultSelect(defaultSelection);
        return cd;
    }
    
    public static ConfigDescription createOrderableListConfigDescription(
            String key, String[] possibleValues, 
            ValueProvider valueProvider, String category,
            String cdDescripiton, boolean isRequired,
            boolean editableValues, String[] defaultSelection) {
        
        assert (key != null);
        
        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setCategory(category);
        cd.setDescription(cdDescripiton);
        cd.setType(List.class);
        cd.setSelectMultiple(true);
        // This is the same as the overload above, except that fixed possible values are stored
        // alongside the value provider.
        cd.setPossibleValues(possibleValues);
        cd.setValueProvider(valueProvider);
        cd.setRequired(isRequired);
        cd.setEditableValues(editableValues);
        cd.setDefaultSelect(defaultSelection);
        return cd;
    }
    
    /**
     * Create a default configuration description whose type is <code>java.lang.String</code> and
     * editor is text area.
     * @see #createTextAreaConfigDescription(java.lang.String, java.lang.String, java.lang.String, java.lang.String, boolean, int, int, int, boolean, boolean) 
     */
    public static ConfigDescription createTextAreaConfigDescription(
            String key, String defaultValue, String category,
            String cdDescription, boolean isRequired) {
        // Defaults are 3 rows, 3 columns, tab size 5, and both line wrap and word-style wrap
        // switched on.
        return createTextAreaConfigDescription(key, defaultValue, category, cdDescription, isRequired,
                3, 3, 5, true, true);
    }
    
    /**
     * Create a configuration description whose type is <code>java.lang.String</code>, edited in a
     * text area with the given rows, columns and wrapping settings.
     */
    public static ConfigDescription createTextAreaConfigDescription(
            String key, String defaultValue, String category,
            String cdDescription, boolean isRequired, int noOfRows, int noOfColumns, int tabSize,
            boolean isLineWrap, boolean isWrapStyleWord) {
        assert (key != null);
        
        String editorClassName = ConfigConstants.EditorProperties.TEXT_AREA.getEditorClass();        
        Map<String, Object> editorProperties = new HashMap<String, Object>();
        //set text area specific properties.
        editorProperties.put("Rows", noOfRows);
        editorProperties.put("Columns", noOfColumns);
        editorProperties.put("TabSize", tabSize);
        editorProperties.put("LineWrap", isLineWrap);
        editorProperties.put("WrapStyleWord", isWrapStyleWord);

        EditorProperty editorProperty = new EditorProperty(editorClassName, editorProperties);
        
        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setType(String.class);
        cd.setCategory(category);
        cd.setDefaultValue(defaultValue);
        cd.setDescription(cdDescription);
        cd.setRequired(isRequired);
        cd.setEditorProperty(editorProperty);
        
        return cd;
    }
    
    public static ConfigDescription createTableConfigDescription(String key,
            List<ConfigDescription> tableColumns,String... primaryKey) {
        ConfigDescription tableConfigDesc = new ConfigDescription();
        tableConfigDesc.setKey(key);

        List<String> primaryKeyList = new ArrayList<String>();
        // Calling with no varargs passes an empty array, not null. Only an explicit null reaches
        // the empty ArrayList. Either way no column is marked as a key. Arrays.asList is a
        // fixed-size view, so primaryKeyList must not be added to.
        if (primaryKey != null) {
            primaryKeyList = Arrays.asList(primaryKey);
        }

        // tableColumns must not be null, or the loop throws NullPointerException. An empty list
        // yields a table with no children. The caller's column objects are changed in place and
        // become children of this table.
        for (ConfigDescription column : tableColumns) {
            if (primaryKeyList.contains(column.getKey())) {
                // Key columns are given a new map holding only isKeyColumn. Columns whose key is
                // not in primaryKey are left as they are.
                Map<String, Object> customPropertyMap = new HashMap<String, Object>();
                customPropertyMap.put("isKeyColumn", true);
                column.setCustomPropertyMap(customPropertyMap);
            }
            tableConfigDesc.addChild(column);
        }

        tableConfigDesc.setType(Config.class);
        // Table editors are always shown as a pop up, and that pop up is always a dialog.
        tableConfigDesc.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);
        tableConfigDesc.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey(), true);
        String editorClassName = ConfigTableEditorPanel.class.getName();
        Map<String, Object> map = new HashMap<String, Object>();
        // The editor's property map holds the table description itself, so the object refers to
        // itself through its own editor property. Code that walks or copies these properties must
        // allow for that cycle.
        map.put("configDescriptor", tableConfigDesc);
        EditorProperty prop = new EditorProperty(editorClassName, map);
        tableConfigDesc.setEditorProperty(prop);
        tableConfigDesc.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.IS_TABLE_CONFIG_DESCRIPTION.getKey(), true);
        return tableConfigDesc;
    }
    
    /**
     * A wrapper for {@link #createCustomEditorConfigDescription(String, String, Class, Object, 
     * String, String, boolean, boolean, boolean)} with both popup flags set to false.
     */
    @Deprecated
    public static ConfigDescription createCustomEditorConfigDescription(
            String key, String editorClassName, Class<?> type, Object defaultValue, String category,
            String cdDescription, boolean isRequired) {
        // Both popup flags are passed as false, so the editor is shown without a pop up.
        return createCustomEditorConfigDescription(key, editorClassName, type,
                defaultValue, category, cdDescription, isRequired, false, false);
    }
    
    /**
     * Apply custom properties to ConfigDescription that decide whether the custom editor
     * is launched in a popup and whether that popup is a dialog.
     * @see #createCustomEditorConfigDescription(String, EditorProperty, Class, Object, String, String, boolean, 
     * boolean, boolean)
     */
    @Deprecated
    public static ConfigDescription createCustomEditorConfigDescription(
            String key, String editorClassName, Class<?> type, Object defaultValue, String category,
            String cdDescription, boolean isRequired, boolean displayCustomEditorAsPopup,
            boolean displayCustomEditorPopupAsDialog) {
        assert (key != null);

        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setType(type);
        cd.setCategory(category);
        cd.setDefaultValue(defaultValue);
        cd.setDescription(cdDescription);
        cd.setRequired(isRequired);
        cd.setEditorClassName(editorClassName);
        cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), displayCustomEditorAsPopup);
        cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey(), 
                displayCustomEditorPopupAsDialog);
        return cd;
    }
    
    /**
     * Applicable for Basic complex editors with no popup behavior.
     * A Wrapper method for {@link #createCustomEditorConfigDescription(String, EditorProperty, Class, Object, 
     * String, String, boolean, ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS)} with display option NONE.
     */
    public static ConfigDescription createCustomEditorConfigDescription(
            String key, EditorProperty editorProperty, Class<?> type, Object defaultValue, 
            String category, String cdDescription, boolean isRequired) {
        // NONE means no display custom property is added, so the editor is neither popped up nor
        // inline.
        return createCustomEditorConfigDescription(key, editorProperty, type, defaultValue, 
        category, cdDescription, isRequired, ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.NONE);
    }
    
    /**
     * Factory method for complex editors whose popup behavior is given by the two flags.
     */
    @Deprecated
    public static ConfigDescription createCustomEditorConfigDescription(
            String key, EditorProperty editorProperty, Class<?> type, Object defaultValue, 
            String category, String cdDescription, boolean isRequired, boolean displayCustomEditorAsPopup,
            boolean displayCustomEditorPopupAsDialog) {
        assert (key != null);

        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setType(type);
        cd.setCategory(category);
        cd.setDefaultValue(defaultValue);
        cd.setDescription(cdDescription);
        cd.setRequired(isRequired);
        cd.setEditorProperty(editorProperty);
        // Both popup flags are always written, even when false. This differs from the
        // display-option overload, which writes nothing for NONE.
        cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), displayCustomEditorAsPopup);
        cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey(), 
                displayCustomEditorPopupAsDialog);
        return cd;
    }
    
    /**
     * Factory method for creating ConfigDescription for complex editors
     * 
     * @param customEditorDisplayOption how the custom editor is shown: as dialog, popup or inline
     */
    public static ConfigDescription createCustomEditorConfigDescription(
            String key, EditorProperty editorProperty, Class<?> type, Object defaultValue, 
            String category, String cdDescription, boolean isRequired,
            ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS customEditorDisplayOption) {
        assert (key != null);

        ConfigDescription cd = new ConfigDescription();
        cd.setKey(key);
        cd.setType(type);
        cd.setCategory(category);
        cd.setDefaultValue(defaultValue);
        cd.setDescription(cdDescription);
        cd.setRequired(isRequired);
        cd.setEditorProperty(editorProperty);
        // At most one display property is written. NONE, or a null option, adds none, so the
        // description carries no popup or inline flags at all. INLINE uses its own property rather
        // than the two popup flags.
        if (customEditorDisplayOption == ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.DIALOG) {
            cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey(), true);
        }
        else if (customEditorDisplayOption == ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.POPUP) {
            cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);           
        }
        else if (customEditorDisplayOption == ConfigConstants.CUSTOM_EDITOR_DISPLAY_OPTIONS.INLINE) {
            cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_INLINE_CUSTOM_EDITOR.getKey(), true);
        }
        return cd;
    }

    /**
     * Create a ConfigDescription for a date without popup behavior.
     * 
     * @see #createDateChooserConfigDescription(java.lang.String, java.lang.Object, java.lang.String, java.lang.String, 
     * boolean, boolean, java.text.DateFormat, boolean, boolean, java.awt.Dimension) 
     */
    public static ConfigDescription createDateChooserConfigDescription(String key, Object defaultValue,
            String category, String cdDescription, boolean isRequired,
            boolean displayTime, DateFormat dateFormat) {
        // Both popup flags are false and no pop up size is given, so a null dimension is stored.
        return createDateChooserConfigDescription(key, defaultValue, category, cdDescription, 
                isRequired, displayTime, dateFormat, false, false, null);
    }
    
    /**
     * Create a ConfigDescription for representing Date.
     *
     * @param displayTime             whether the editor shows the time as well
     * @param dateFormat              format handed to the date editor
     * @param displayCustomEditorAsPopup shows the editor as pop up on editing
     * @param displayCustomEditorPopupAsDialog shows the pop up as a dialog
     * @param popupSize               size of the pop up
     */
    public static ConfigDescription createDateChooserConfigDescription(String key, 
        Object defaultValue, String category, String cdDescription, boolean isRequired, 
        boolean displayTime, DateFormat dateFormat, boolean displayCustomEditorAsPopup, 
        boolean displayCustomEditorPopupAsDialog, Dimension popupSize) {
        
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("timeDisplayed", displayTime);
        properties.put("dateFormat", dateFormat);
        
        final EditorProperty editorProperty = 
            new EditorProperty(ConfigConstants.EditorProperties.DATE_EDITOR.getEditorClass(), properties);
        // The date type is fixed to java.util.Date, whatever the type of defaultValue. The key is
        // checked by the assertion in the delegate.
        final ConfigDescription cd = createCustomEditorConfigDescription(key, editorProperty, 
            Date.class, defaultValue, category, cdDescription, isRequired, 
                displayCustomEditorAsPopup, displayCustomEditorPopupAsDialog);
        // The dimension is stored even when null. The non-popup date overload passes null here.
        cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CUSTOM_EDITOR_POP_UP_DIMENSION.getKey(), popupSize);
        return cd;
    }
   
    /**
     * Create a ConfigDescription for representing a dual list, always shown as a pop up.
     *
     * @param inputValues  values handed to the dual list editor.
     * @param defaultValue default value if any.
     * @param displayDualListPopupAsDialog   whether to display the pop up as dialog.
     * @param dualListSize                   stored as the custom editor pop up dimension
     */
    public static ConfigDescription createDualListConfigDescription(String key,
            List<?> inputValues, Object defaultValue, String category,
            String cdDescription, boolean isRequired, boolean displayDualListPopupAsDialog,
            Dimension dualListSize) {
        // The editor gets no property map; inputValues are handed over as the third argument
        // instead.
        final EditorProperty editorProperty =
            new EditorProperty(ConfigConstants.EditorProperties.DUAL_LIST_EDITOR.getEditorClass(), null, inputValues);
        // A dual list is always shown as a pop up. Only the dialog choice is left to the caller.
        final ConfigDescription cd = createCustomEditorConfigDescription(key, editorProperty, List.class, 
                defaultValue, category, cdDescription, isRequired, true, displayDualListPopupAsDialog);
        cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.CUSTOM_EDITOR_POP_UP_DIMENSION.getKey(), dualListSize);
        return cd;
    }
    
    /**
     * Wrapper for {@link #createLinkedConfigDescription(java.lang.String, java.lang.String, java.lang.String, boolean, ILinkBehaviour)}
     *
     * @see #createLinkedConfigDescription(java.lang.String, java.lang.String, java.lang.String, boolean, ILinkBehaviour)
     */
    public static ConfigDescription createLinkedConfigDescription(String key, String linkPath, 
            String property) {
        // Builds a direct value link with no link behaviour.
        return createLinkedConfigDescription(key, linkPath, property, true, null);
    }
    
    /**
     * Use this factory method to create {@link ConfigDescription} which represents <code>Link</code> between 2 configurables
     *
     * @param key              key of ConfigDescription
     * @param linkPath         is the path in the configuration descriptor path.
     * @param property         is the unique name of the destination property in the config descriptor path.
     * @param isDirectValueLink determines the type of link whether source config desription value would corresponds to the
     *                          destination ConfigDescription value
     * @param behaviour        is the interface instance which determines the link behaviour.
     * @return the desired configuration description instance, or null if key or linkPath is null.
     */
    public static ConfigDescription createLinkedConfigDescription(String key, 
            String linkPath, String property, 
            boolean isDirectValueLink, ILinkBehaviour behaviour) {
        // Returns null instead of asserting when key or linkPath is null, so callers must check
        // the result. A null property is still accepted and is stored in both the LinkInfo and the
        // default Link.
        if ((key != null) && (linkPath != null)) {
            ConfigDescription sourceConfigDesc = new ConfigDescription();
            sourceConfigDesc.setKey(key);
            sourceConfigDesc.setType(Link.class);
            // The link value itself cannot be edited, whether or not the link is direct.
            sourceConfigDesc.setEditableValues(false);

            // Only a direct value link gets the link editor and a default Link value. Any other
            // link gets no editor property and no default value, but it still receives its
            // LinkInfo below.
            if(isDirectValueLink) {
                EditorProperty editorProperty = 
                    new EditorProperty(ConfigConstants.EditorProperties.LINK_EDITOR.getEditorClass());
                sourceConfigDesc.setEditorProperty(editorProperty);

                // The instance name comes from the last segment of linkPath, so the default Link
                // points at that instance under the same path.
                String instanceName = ConfigHelper.getConfigDescriptionLastPath(linkPath);
                Link defaultLink = new Link(new ConfigPath(linkPath, instanceName), property);
                sourceConfigDesc.setDefaultValue(defaultLink);
            }
            
            // Link info is set for both direct and non-direct links and records the
            // isDirectValueLink flag.
            sourceConfigDesc.setLinkInfo(new LinkInfo(linkPath, property, isDirectValueLink, behaviour));
            return sourceConfigDesc;
        }
        return null;
    }
}
