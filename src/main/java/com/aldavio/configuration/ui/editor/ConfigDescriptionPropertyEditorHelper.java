/*
 * Registers a JIDE cell editor for one configuration property, under an EditorContext named by the
 * description's key, so the grid finds the editor by the property's context and type.
 * registerCellEditors takes the first route that fits: a custom editor built from the editor class
 * name or editor property, then the List type, then a value provider or possible values shown as a
 * combo box, then String, boolean or number types. Custom editors are wrapped in
 * ConfigPropertyCellEditor, which calls back addIconToEditorComponent. Icons and display flags
 * live in the shared ConfigEditorIconRegistry singleton, which setEditorIcon and
 * setEditorDisplayValue write into while a custom editor is configured.
 */
package com.aldavio.configuration.ui.editor;

import com.indigo.utils.Log;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Property;
import com.aldavio.configuration.AbstractValueProvider;
import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.EditorProperty;
import com.aldavio.configuration.ValueProvider;
import com.aldavio.configuration.data.ConfigConstants;
import com.aldavio.configuration.ui.ConfigEditorFactory;
import com.aldavio.configuration.ui.table.editor.CustomListComboBoxCellEditor;
import com.aldavio.configuration.ui.table.editor.CustomNumberCellEditor;
import com.aldavio.configuration.ui.table.editor.CustomStringCellEditor;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.configuration.util.ConfigNodeUtil;
import com.aldavio.library.ui.editor.Editor;
import com.aldavio.library.util.TwoWayMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Class for Helper methods used by ConfigDescriptionPropertyEditor.
 **/
public class ConfigDescriptionPropertyEditorHelper {

	/**
	 * Configures editor based on various parameters provided in config description such as editor class,
	 * editor property, and type.
	 */
	@SuppressWarnings("serial")
	public static void registerCellEditors(final ConfigDescription cd, final Config config, final Property property, 
			ConfigDescriptionPropertyEditor configDescriptionPropertyEditor) {

        property.setDisplayName(ConfigNodeUtil.getConfigNodeProperty(cd, ConfigConstants.CONFIGNODE_PROPERTIES.DISPLAY_NAME));
        // Every factory below is registered under this per-key context, except the boolean one,
        // which swaps the property to BooleanCheckBoxCellEditor.CONTEXT.
        final EditorContext editorContext = new EditorContext(cd.getKey());
        property.setEditorContext(editorContext);
        // A custom editor wins over every type-based route; getCustomEditor returns null when
        // neither a class name nor an editor property is set, or when creating the editor fails,
        // and control then falls through to the checks on the type.
        final Editor editor = getCustomEditor(cd);
        if (editor != null) {
            configureCustomEditors(editor, cd, config, property, editorContext, configDescriptionPropertyEditor);
            return ;
        }
        	final Class type = cd.getType();
            if (type == null) {
                throw new RuntimeException("Config Description Type not found, please set the type in config description : " + ConfigHelper.getUniqueConfigKey(config, null));
            }
            // List is tested before the value provider, so a List property with a value provider
            // still gets the list editor.
            if (List.class.equals(cd.getType())) {
                configEditorForTypeList(cd, editorContext);
                return;
            }

            //if a value provider is available, it takes precedence over the java type
            if (cd.isValueProviderAvailable()) {
                configureEditorForValueProvider(cd, editorContext, property);
                return;
            }
            // Only String, boolean and number types get an editor there; any other type gets no
            // registration on this path.
            configureEditorsForJavaTypes(cd, editorContext, property, config);
        
    }

    /**
     * Add icon to editor component, should return same component if no icon is added
     * @param editorClass class name of the editor whose registered icon is used
     * @param component
     */
    public static Component addIconToEditorComponent(String editorClass,Component component){
        // The key is the editor's class name; entries come from the EditorProperties constants and
        // from setEditorIcon, which may replace them.
        Icon icon=ConfigEditorIconRegistry.getInstance().getIcon(editorClass);
        if(icon!=null) {
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			JLabel iconLabel = new JLabel();
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			iconLabel.setOpaque(false);
			iconLabel.setIcon(icon);
			// The empty right border of 4 pixels keeps a gap between the icon and the editor
			// component in the centre.
			panel.add(iconLabel, BorderLayout.BEFORE_LINE_BEGINS); //put icon
			panel.add(component, BorderLayout.CENTER);
			return panel;
		} else {
        	// With no registered icon the caller gets back the very component it passed,
        	// unwrapped.
        	return component;
        }
    }
    
    /**
     * Creates the factory for left aligned boolean check box editors.
     */
    private static CellEditorFactory getBooleanEditorFactory() {
    	
    	 // Each create call builds a new check box editor whose configureCheckBox override runs
    	 // the default setup first and then sets left alignment, replacing whatever alignment the
    	 // parent set.
    	 CellEditorFactory cef=new CellEditorFactory()
    	    {
    	            public CellEditor create()
    	            {
    	                CellEditor result=new BooleanCheckBoxCellEditor() {
							private static final long serialVersionUID = 1L;

							protected void configureCheckBox()
    	                    {
    	                        super.configureCheckBox();
    	                        _checkBox.setHorizontalAlignment(SwingConstants.LEFT);
    	                    }
    	                };
    	                return result;
    	            }
    	     
    	        }; 
    return cef;
    }

    /**
     * To create the list of possible values for combo
     * @param objects the values spplied by value provider
     * @param isSortable if valuyes needs to be sorted
     * @param currentValue value of the property for prefilling.
     */
    private static List createComboValues(Collection<?> objects, boolean isSortable, Object currentValue,ConfigDescription cd) {
        // The choices are copied, so adding the current value and sorting never change the
        // caller's collection.
        List valueList = new ArrayList(objects);
        // The current value is added when it is not among the choices, so the combo can still
        // show it. It is added as its string unless the choices are not strings, in which case it
        // is added as is. For choices "A","B" and current value "C", the list becomes "A","B","C".
        if (currentValue != null && !valueList.contains(currentValue)) {
        	// With no choices at all, addAsIs is false and the current value is added as its
        	// string.
        	boolean addAsIs = !valueList.isEmpty() && !(valueList.get(0) instanceof String);
        	valueList.add(addAsIs ? currentValue : currentValue.toString());

        }

        if (isSortable) {
            // Collections.sort needs mutually comparable elements; a current value added as is
            // must compare with the choices, or sorting throws ClassCastException.
            Collections.sort(valueList);
        }
        return valueList;
    }

    /**
     * Set parent config to the editor. Custom editors will have access to parent config.
     */
    private static void setParentConfig(Editor editor, Config config) {
        // Only AbstractConfigEditor subclasses receive the parent config; other editors are left
        // as they are.
        if (editor instanceof AbstractConfigEditor) {
            AbstractConfigEditor configEditor = (AbstractConfigEditor) editor;
            configEditor.setParentConfig(config);
        }
    }

    /**
     * Set editor icon registry to get the icon of editor
     */
    private static void setEditorIcon(Editor editor){
        if (editor instanceof AbstractConfigEditor) {
            AbstractConfigEditor configEditor = (AbstractConfigEditor) editor;
            String iconPath=configEditor.getIconPath();
            if(iconPath!=null) {
            	
				// The icon is stored under the editor's runtime class name, the same key
				// ConfigPropertyCellEditor passes to addIconToEditorComponent, so it overrides any
				// icon taken from the constants.
				ConfigEditorIconRegistry.getInstance().setIcon(editor.getClass().getName(), iconPath);
			}
        }
    }
    
    /**
     * Records whether the cell value is shown with this editor; a null answer leaves the
     * registry's entry untouched, so the constant's flag, or the default true in isValueDisplay,
     * still applies.
     */
    private static void setEditorDisplayValue(Editor editor){
        if (editor instanceof AbstractConfigEditor) {
            AbstractConfigEditor configEditor = (AbstractConfigEditor) editor;
            Boolean displayValue=configEditor.shouldDisplayCellValue();
            if(displayValue!=null) {
				ConfigEditorIconRegistry.getInstance().setDisplayValue(editor.getClass().getName(), displayValue);
			}
        }
    }

    /**
     * Returns the custom editor based on the editor class or editor property.
     */
    private static Editor getCustomEditor(ConfigDescription cd) {
        Editor editor = null;
        String editorClassName;
        EditorProperty editorProperty;
        editorClassName = cd.getEditorClassName();
        editorProperty = cd.getEditorProperty();

        // The class name takes precedence over the editor property; the class needs an accessible
        // no-argument constructor and must implement Editor.
        if (editorClassName != null) {
            try {
                Class cls = Class.forName(editorClassName);
                editor = (Editor) cls.newInstance();
            } catch (Exception e) {
                // Failures are only logged at level 5, and the editor stays null, which makes
                // registerCellEditors fall back to the type-based routes.
                Log.logException(5, e);
            }
        } else if (editorProperty != null) {
            try {
                editor = ConfigEditorFactory.getModifiedEditor(editorProperty, cd);
            } catch (Exception e) {
                Log.logException(5, e);
            }
        }
		return editor;
	}
    
    @SuppressWarnings("serial")
    private static void configureCustomEditors(final Editor editor, final ConfigDescription cd, final Config config, final Property property,
			final EditorContext editorContext, ConfigDescriptionPropertyEditor configDescriptionPropertyEditor) {
		// One editor instance is configured here and shared by every cell editor the factory later
		// creates; it is seeded with the property's current value and given its parent config,
		// icon and display flag before registration.
		editor.set(property.getValue());
        setParentConfig(editor, config);
        setEditorIcon(editor);
        setEditorDisplayValue(editor);
        if(editor instanceof AbstractConfigEditor){
			final AbstractConfigEditor abstractConfigEditor = (AbstractConfigEditor) editor;
			abstractConfigEditor.setParentConfigDescriptionEditor(configDescriptionPropertyEditor);
			abstractConfigEditor.setConfigDescription(cd);
		}
        
		// Registered under the description's type in the per-key context; each create wraps the
		// same editor in a new ConfigPropertyCellEditor.
		CellEditorManager.registerEditor(cd.getType(), new CellEditorFactory() {
            public CellEditor create() {
            	return new ConfigPropertyCellEditor(editor, cd);
            }
        }, editorContext);
	}
    
    private static void configEditorForTypeList(final ConfigDescription cd, final EditorContext editorContext){
        CellEditorManager.registerEditor(List.class, new CellEditorFactory() {
            public CellEditor create() {
                // Setting popup to true and dialog to false on the description on every create
                // makes ConfigPropertyCellEditor take its popup route for the list editor.
                cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_AS_POP_UP.getKey(), true);
                cd.addCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DISPLAY_CUSTOM_EDITOR_POP_UP_AS_DIALOG.getKey(), false);
                return new ConfigPropertyCellEditor(ConfigEditorFactory.getListEditor(cd), cd);
            }
        }, editorContext);
    }

    private static void configureEditorForValueProvider(final ConfigDescription cd, final EditorContext editorContext, final Property property) {
    	final ValueProvider valueProvider = cd.getValueProvider();
        // A provider with no values falls to the else branch, which builds the combo from the
        // description's possible values instead.
        if (valueProvider != null && CollectionUtils.isNotEmpty(valueProvider.getValue())) {
            CellEditorManager.registerEditor(cd.getType(), new CellEditorFactory() {
                public CellEditor create() {
                	TwoWayMap<Serializable, String> valueMap = null;
                	// With a non-empty value map, the combo lists the map's display strings and
                	// the current value is translated to its display string. For map 1 to "One", 2
                	// to "Two" and value 3, there is no entry, 3 is kept, and since the choices
                	// are strings it is added as "3".
                	if (valueProvider instanceof AbstractValueProvider) {
                		valueMap = ((AbstractValueProvider) valueProvider).getValueMap(); 
                		if (valueMap != null && MapUtils.isNotEmpty(valueMap.getForwardMap())) {
                			Object displayValue = valueMap.getForwardMap().get(property.getValue()); 
                			if (displayValue == null) {
                				// Fall back to the raw value when the value map has no display value for it.
                				displayValue = property.getValue(); 
                			}
                    		List list =createComboValues(valueMap.getForwardMap().values(), valueProvider.isSortable(), displayValue,cd);
                            // The value map is handed to the combo editor along with the display
                            // strings.
                            return new CustomListComboBoxCellEditor(list.toArray(new Object[list.size()]), cd.isEditableValues(), cd.getType(), valueMap);
                		}
                	}
                	Collection<?> valueList;
                    if (valueProvider.getValue() != null) {
                    	valueList = valueProvider.getValue();
                	} else {
                		valueList = new ArrayList<Object>();
                	}
                    // Without a usable value map, the raw provider values are listed and the
                    // current property value is matched against them directly.
                    List list =createComboValues(valueList, valueProvider.isSortable(), property.getValue(),cd);
                    return new CustomListComboBoxCellEditor(list.toArray(new Object[list.size()]), cd.isEditableValues(), cd.getType());
                }
            }, editorContext);
        } else {
            // A null possible-values array becomes empty, so the combo then holds only the current
            // value as a string, or nothing when the value is null.
            final String[] possibleValues = cd.getPossibleValues() != null ? cd.getPossibleValues() : new String[0];
            // This branch registers under String.class whatever the description's type, so the
            // grid uses it only for String-typed properties.
            CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
                public CellEditor create() {
                    // Possible values are never sorted; they keep their declared order, with the
                    // current value appended when it is missing.
                    List list = createComboValues(Arrays.asList(possibleValues), false, property.getValue(),cd);
                    return new CustomListComboBoxCellEditor(list.toArray(new Object[list.size()]), cd.isEditableValues(), cd.getType());
                }
            }, editorContext);
        }

	}

    private static void configureEditorsForJavaTypes(final ConfigDescription cd, final EditorContext editorContext, final Property property, final Config config) {
		Class cdType = cd.getType();
		if (cdType == null) {
		    throw new RuntimeException("Config Description Type not found, please set the type in config description : " + ConfigHelper.getUniqueConfigKey(config, null));
		}
		if (String.class.equals(cdType)) {
		    if (cd.isObfuscate()) {
		        Object customProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.DONT_ENCRYPT_PASSWORD.getKey());
		        Object maskingCustomProperty = cd.getCustomProperty(ConfigDescription.CUSTOM_PROPERTY.INTELLIGENT_MASKING_PATTERN.getKey());
		        // Encryption is turned off only when DONT_ENCRYPT_PASSWORD reads as "true",
		        // ignoring case; any other value or no value keeps it on.
		        final boolean isEncryptionNotRequired = customProperty != null && Boolean.valueOf(customProperty.toString()).booleanValue();
		        // One password editor instance is shared by all cell editors the factory creates.
		        final PasswordFieldEditor pwdFieldEditor = new PasswordFieldEditor(!isEncryptionNotRequired);
		        // A masking pattern is applied only when the custom property is a String; other
		        // types are ignored.
		        if (maskingCustomProperty != null && maskingCustomProperty instanceof String) {
		        	pwdFieldEditor.setMaskingPattern((String) maskingCustomProperty);
		        }
		        
		        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
		            public CellEditor create() {
		                return new ConfigPropertyCellEditor(pwdFieldEditor, cd);
		            }
		        }, editorContext);
		        property.setEditorContext(editorContext);
		    } else {
		        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
		            public CellEditor create() {
		                // Plain strings get a new CustomStringCellEditor on each create.
		                return new CustomStringCellEditor();
		            }
		        }, editorContext);
		    }
		} else if (Boolean.class.isAssignableFrom(cdType) || boolean.class.isAssignableFrom(cdType)) {
		    // Both wrapper and primitive booleans use the shared BooleanCheckBoxCellEditor.CONTEXT
		    // instead of the per-key context, so every boolean property gets this left-aligned
		    // factory.
		    CellEditorManager.registerEditor(Boolean.class, getBooleanEditorFactory(), BooleanCheckBoxCellEditor.CONTEXT);
		    CellEditorManager.registerEditor(boolean.class, getBooleanEditorFactory(), BooleanCheckBoxCellEditor.CONTEXT);
		    property.setEditorContext(BooleanCheckBoxCellEditor.CONTEXT);
		} else if (ClassUtils.isAssignable(ClassUtils.primitiveToWrapper(cd.getType()), Number.class)) {
		    CellEditorManager.registerEditor(cd.getType(), new CellEditorFactory() {
		        public CellEditor create() {
                    return new CustomNumberCellEditor(cd, config);
		        }
		    }, editorContext);
		}
	}
}
